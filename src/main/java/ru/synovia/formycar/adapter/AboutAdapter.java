/*
 * Builds the list for a market's about screen. Position 0 shows the conditions text and every
 * later position shows a row of up to three photos from marketModel.photos. At first the list
 * holds at most two photo rows. When there are more than six photos, the second row shows a more
 * button that recomputes itemCount to fit every photo and refreshes the list. Tapping a photo
 * opens GalleryFragment through the activity, at that photo's index in the full list.
 */
package ru.synovia.formycar.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.fragment.GalleryFragment;
import ru.synovia.formycar.model.MarketModel;

public class AboutAdapter extends RecyclerView.Adapter {

    private final MarketModel marketModel;
    private final BaseActivity mActivity;
    private static final int VIEW_TEXT = 0;
    private static final int VIEW_IMG = 1;
    /**
     * Row count, text row included. It is set from the photo count in the constructor and raised
     * by the more button, and it is read both by getItemCount and by the check that decides
     * whether the button appears.
     */
    private int itemCount = 3;

    public AboutAdapter(BaseActivity mActivity, MarketModel marketModel){
        this.mActivity = mActivity;
        this.marketModel = marketModel;
        // Maps photo count to rows: none gives 1 (text only), one to three give 2, and four or
        // more give 3, so at most six photos show at first. The checks run in this order so the
        // narrower ones further down override the earlier ones. For example, 5 photos give 3 rows:
        // row 1 holds photos 0..2 and row 2 holds photos 3 and 4.
        if (marketModel.photos.size() > 6){
            itemCount = 3;
        }
        if (marketModel.photos.size() <= 6){
            itemCount = 3;
        }
        if (marketModel.photos.size() <= 3){
            itemCount = 2;
        }
        if (marketModel.photos.size() == 0){
            itemCount = 1;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_about_text, parent, false);
            return new TextViewHolder(view);
        }
        if (viewType == VIEW_IMG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_about_images, parent, false);
            return new ImgViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextViewHolder){
            TextViewHolder textHolder = ((TextViewHolder)holder);
            // The conditions string is rendered as HTML markup, not plain text.
            textHolder.conditions.setText(Html.fromHtml(marketModel.conditions));
        }
        if (holder instanceof ImgViewHolder){
            final ImgViewHolder imgHolder = (ImgViewHolder)holder;
            // row 0 is the text block, each following row shows three photos
            final int pos = (position-1)*3;
            // No bounds check is needed for the first slot, because every row that itemCount
            // allows starts at a photo that exists. The last row starts at 3*(rows-2), which is
            // below the photo count for each value itemCount can take.
            Glide.with(imgHolder.imageView1.getContext()).load(marketModel.photos.get(pos).first).
                    placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(imgHolder.imageView1);
            // pos is final and captured, so each listener opens the gallery at the index of the
            // photo it was bound with.
            imgHolder.imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.newFragment(GalleryFragment.newInstance(marketModel.photos, pos), R.layout.fragment_image, true);
                }
            });

            // The second and third slots show only if those photos exist. Visibility is set in
            // both branches because holders are reused, and INVISIBLE rather than GONE keeps their
            // space in the row.
            if ((pos+1)<marketModel.photos.size()) {
                Glide.with(imgHolder.imageView2.getContext()).load(marketModel.photos.get(pos+1).first).
                        placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(imgHolder.imageView2);
                imgHolder.imageView2.setVisibility(View.VISIBLE);
                imgHolder.imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.newFragment(GalleryFragment.newInstance(marketModel.photos, pos+1), R.layout.fragment_image, true);
                    }
                });
            } else {
                imgHolder.imageView2.setVisibility(View.INVISIBLE);
            }

            if ((pos+2)<marketModel.photos.size()) {
                Glide.with(imgHolder.imageView3.getContext()).load(marketModel.photos.get(pos+2).first).
                        placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(imgHolder.imageView3);
                imgHolder.imageView3.setVisibility(View.VISIBLE);
                imgHolder.imageView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mActivity.newFragment(GalleryFragment.newInstance(marketModel.photos, pos+2), R.layout.fragment_image, true);
                    }
                });
            } else {
                imgHolder.imageView3.setVisibility(View.INVISIBLE);
            }
            // Reset first, since a recycled holder may have shown the button on another row.
            imgHolder.btn_more.setVisibility(View.GONE);
            // The button appears only on the second photo row (pos 3), only when there are photos
            // beyond the first six, and only while the list is still collapsed to three rows or
            // fewer.
            if ((pos == 3) && (marketModel.photos.size()>6) && (itemCount <= 3)) {
                imgHolder.btn_more.setVisibility(View.VISIBLE);
                imgHolder.btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dividing as double keeps the fraction for the ceiling. Example: 10
                        // photos give ceil(10/3) = 4 photo rows plus the text row, so itemCount
                        // becomes 5, and later binds of row 2 no longer show the button because
                        // itemCount exceeds 3.
                        double photoCount = Double.valueOf(marketModel.photos.size());
                        itemCount = (int)Math.ceil(photoCount/3)+1;
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the text block; all others are photo rows.
        if (position == 0){
            return VIEW_TEXT;
        }
        return VIEW_IMG;
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView conditions;
        TextViewHolder(View view) {
            super(view);
            conditions = view.findViewById(R.id.conditions);
        }
    }

    public static class ImgViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
        private final View btn_more;
        ImgViewHolder(View view) {
            super(view);
            imageView1 = view.findViewById(R.id.imageView1);
            imageView2 = view.findViewById(R.id.imageView2);
            imageView3 = view.findViewById(R.id.imageView3);
            btn_more = view.findViewById(R.id.btn_more);
        }
    }
}
