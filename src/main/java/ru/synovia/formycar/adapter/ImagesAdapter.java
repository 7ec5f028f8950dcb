/*
 * Holds a growable list of image URI strings and shows them as thumbnails followed by one trailing
 * add cell. getItemCount reports one more than the list size and getItemViewType marks the last
 * position as the add cell, so positions 0 to size-1 map onto images. The add cell uses the
 * listener given to the constructor, and each thumbnail's remove button deletes its own entry and
 * redraws the whole list. Callers append paths with addImage and read the current list back with
 * getImages.
 */
package ru.synovia.formycar.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;

public class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<String> images = new ArrayList<>();
    private static final int VIEW_ADD = 0;
    private static final int VIEW_IMAGE = 1;
    private final View.OnClickListener clickListener;

    /**
     * Does not notify the adapter; the caller refreshes after adding.
     */
    public void addImage(String path){
        images.add(path);
    }

    /**
     * Returns the live list, so removals made by the adapter show up in it too.
     */
    public List<String> getImages(){
        return images;
    }

    public ImagesAdapter(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image, parent, false);
            return new ImageHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_add, parent, false);
            return new ImageAddHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageHolder) {
            ImageHolder imageHolder = (ImageHolder) holder;

            final String imagePath = images.get(position);

            // The stored string is parsed as a URI and set on the ImageView directly, without an
            // image-loading library.
            imageHolder.img.setImageURI(Uri.parse(imagePath));
            imageHolder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    images.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        if (holder instanceof ImageAddHolder) {
            ImageAddHolder imageAddHolder = (ImageAddHolder) holder;
            imageAddHolder.img.setOnClickListener(clickListener);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the add cell; with no images the count is 1 and position 0 is that
        // cell.
        return images.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 images positions 0–2 are thumbnails, and position 3 equals the size,
        // so it is the add cell.
        if (position == images.size())
            return VIEW_ADD;
        else
            return VIEW_IMAGE;
    }

    class ImageHolder extends RecyclerView.ViewHolder{
        private ImageView img;
        private ImageView remove;

        public ImageHolder(View itemView){
            super(itemView);
            img = itemView.findViewById(R.id.image);
            remove = itemView.findViewById(R.id.remove);
        }
    }

    class ImageAddHolder extends RecyclerView.ViewHolder{
        private ImageView img;

        public ImageAddHolder(View itemView){
            super(itemView);
            img = itemView.findViewById(R.id.image);
        }
    }
}
