/*
 * Lists history entries under date headers. A model with a non-null date becomes a header row, and
 * every other model becomes an entry showing brand and number, description and time. The view type
 * chosen per position decides which layout is inflated and which holder is bound, so headers and
 * entries appear exactly in the order of the caller's list. Tapping an entry asks the hosting
 * BaseActivity to open MainFragment for that entry's brand and number.
 */
package ru.synovia.formycar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.model.HistoryModel;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list by reference, so its order is the display order and grouping under
     * dates depends on how the caller arranged it.
     */
    private final List<HistoryModel> dataList;
    private final BaseActivity mActivity;
    private static final int TYPE_DATE = 0;
    private static final int TYPE_ITEM = 1;

    public HistoryAdapter(ArrayList<HistoryModel> data, BaseActivity mActivity) {
        this.dataList = data;
        this.mActivity = mActivity;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the date field decides the row type; for example, a model with both date and brand
        // set renders as a header and its brand is not shown.
        if (dataList.get(position).date != null)
            return TYPE_DATE;
        else
            return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_DATE){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_date, parent, false);
            return new DateViewHolder(view);
        } else if (viewType == TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_item, parent, false);
            return new ItemViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder class matches the view type chosen above, so at most one of the two branches
        // binds data.
        if (holder instanceof DateViewHolder){
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            dateViewHolder.date.setText(dataList.get(position).date);
        }

        if (holder instanceof ItemViewHolder){
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.brand.setText(dataList.get(position).brand + " " + dataList.get(position).number);
            itemViewHolder.desc.setText(dataList.get(position).description);
            itemViewHolder.time.setText(dataList.get(position).time);

            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at bind time selects the model whose brand and number
                    // are passed to MainFragment.newInstance.
                    mActivity.newFragment(MainFragment.newInstance(dataList.get(position).brand, dataList.get(position).number), R.layout.fragment_main, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView date;

        DateViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView brand;
        TextView desc;
        TextView time;

        /**
         * Kept so the click listener covers the whole row, not one child view.
         */
        private final View rootView;

        ItemViewHolder(View itemView) {
            super(itemView);
            brand = (TextView) itemView.findViewById(R.id.brand_number);
            desc = (TextView) itemView.findViewById(R.id.description);
            time = (TextView) itemView.findViewById(R.id.time);
            rootView = itemView;
        }
    }
}
