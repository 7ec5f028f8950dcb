/*
 * Shows search results in a RecyclerView, one row per model, with the brand and number, a
 * description, an optional price line starting with "от" and a preview image loaded through Glide.
 * The caller replaces the whole list with setFirstStepModels, together with a flag that decides
 * whether prices appear. The caller also supplies one click listener shared by all rows, and each
 * row's model is stored in the clicked view's tag so the listener can tell which result was
 * chosen.
 */
package ru.synovia.formycar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.model.FirstStepModel;

public class FirstStepSearchAdapter extends RecyclerView.Adapter<FirstStepSearchAdapter.ViewHolder> {

    private List<FirstStepModel> firstStepModels = new ArrayList<>();
    private boolean showPrice;
    private final View.OnClickListener clickListener;

    /**
     * Only swaps the list reference and the price flag and does not notify the adapter, so the
     * caller has to trigger a refresh afterwards for rows to change.
     */
    public void setFirstStepModels(List<FirstStepModel> firstStepModels, boolean showPrice){
        this.firstStepModels = firstStepModels;
        this.showPrice = showPrice;
                }

    public FirstStepSearchAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        }

    @Override
    public int getItemCount() {
        return firstStepModels.size();
        }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_first_step_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.article.setText(firstStepModels.get(position).brand + " " + firstStepModels.get(position).number);
        holder.desc.setText(firstStepModels.get(position).description);

        // The price appears only when the flag is on and the minimum-price text is non-empty;
        // otherwise it is set GONE, which also clears a visible price left on a recycled row.
        if (showPrice && firstStepModels.get(position).humMinPrice != null && firstStepModels.get(position).humMinPrice.length() > 0){
            holder.price.setText("от "+ firstStepModels.get(position).humMinPrice + " " + firstStepModels.get(position).designation);
            holder.price.setVisibility(View.VISIBLE);
        } else
            holder.price.setVisibility(View.GONE);

        // Without a preview URL the placeholder is set directly, so a recycled view does not keep
        // the previous row's picture.
        if (firstStepModels.get(position).preview != null && firstStepModels.get(position).preview.length() > 0){
            Glide.with(holder.img.getContext())
                    .load(firstStepModels.get(position).preview)
                    .placeholder(R.drawable.ic_placeholder_camera)
                    .dontAnimate()
                    .into(holder.img);
        } else
            holder.img.setImageResource(R.drawable.ic_placeholder_camera);

        // The shared listener reads the model back from this tag on the clicked view.
        holder.item_click.setTag(firstStepModels.get(position));
        holder.item_click.setOnClickListener(clickListener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView article;
        TextView desc;
        TextView price;
        ImageView img;
        View item_click;

        ViewHolder(View itemView) {
            super(itemView);
            item_click = itemView.findViewById(R.id.item_click);
            article = (TextView) itemView.findViewById(R.id.article);
            desc = (TextView) itemView.findViewById(R.id.desc);
            price = (TextView) itemView.findViewById(R.id.price);
            img = (ImageView) itemView.findViewById(R.id.img);
        }
    }
}
