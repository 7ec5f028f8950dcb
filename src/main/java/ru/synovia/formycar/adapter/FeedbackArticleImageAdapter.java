/*
 * Shows a list of images, each given as a pair of two address strings. The first string is loaded
 * when it is non-empty and the second otherwise, using the Glide request manager the caller passes
 * in. Tapping an image opens GalleryFragment through the activity's newFragment, with the whole
 * list and the tapped index.
 */
package ru.synovia.formycar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.fragment.GalleryFragment;

public class FeedbackArticleImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Each pair holds two image addresses. The first must not be null, since its length is read
     * when binding.
     */
    private List<Pair<String, String>> images = new ArrayList<>();
    /**
     * Loads go through the caller's request manager rather than Glide.with on each view.
     */
    private RequestManager glide;
    private final BaseActivity mActivity;

    public FeedbackArticleImageAdapter(BaseActivity mActivity, RequestManager glide, List<Pair<String, String>> images) {
        this.glide = glide;
        this.images = images;
        this.mActivity = mActivity;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feedback_article, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderItem, final int position) {
        ImageHolder holder = (ImageHolder) holderItem;
        Pair<String, String> imageItems = images.get(position);
        // An empty first string falls back to the second; for example, the pair ("", url) loads
        // url.
        if(imageItems.first.length()>0){
            glide.load(imageItems.first).into(holder.img);
        } else {
            glide.load(imageItems.second).into(holder.img);
        }
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery with the full list, starting at the position captured when
                // this row was bound.
                mActivity.newFragment(GalleryFragment.newInstance(images, position), R.layout.fragment_image, true);
            }
        });
    }


    @Override
    public int getItemCount() {
        return images.size();
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        private ImageView img;

        public ImageHolder(View view) {
            super(view);
            img = view.findViewById(R.id.image);
        }
    }
}
