/*
 * Shows the user's orders, one row each with the order number, date, shop name, and amount with
 * its currency. It extends InfinityRecycleAdapter, which provides dataList, mActivity and footer
 * binding; this class only builds and binds item rows. Tapping a row opens that order's detail
 * screen by its id.
 */
package ru.synovia.formycar.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.core.InfinityRecycleAdapter;
import ru.synovia.formycar.fragment.MyOrderFragment;
import ru.synovia.formycar.model.MyOrdersModel;

public class MyOrdersAdapter extends InfinityRecycleAdapter<MyOrdersModel> {


    /**
     * Passes the activity, data list and reload callback to InfinityRecycleAdapter. They are read
     * back here as mActivity and dataList.
     */
    public MyOrdersAdapter(Activity activity, List<MyOrdersModel> dataList, Reload mOnReload) {
        super(activity, dataList, mOnReload);

    }


    @Override
    public RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent, int viewType) {
        // Every item row uses the same layout and holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_order, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.id.setText(dataList.get(position).id);
            // Same default-locale date pattern as the single-order header.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm");
            itemHolder.date.setText(format.format(dataList.get(position).datetime));
            itemHolder.marketName.setText(dataList.get(position).marketName);
            itemHolder.amount.setText(dataList.get(position).humAmount+" "+ dataList.get(position).currency_designation);

            // The listener reads dataList at tap time using the bound position. mActivity is cast
            // to BaseActivity on each tap, so this adapter must be created with a BaseActivity.
            itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity)mActivity).newFragment
                            (MyOrderFragment.newInstance(dataList.get(position).id),R.layout.fragment_my_order, true);
                }
            });
        } else {
            // Holders that are not item rows go to the base class's footer binding.
            onBindFooterViewHolder(holder, position);
        }
    }


    //  ____________________________________________________________________________________________
    //  VIEW HOLDERS
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView id;
        private final TextView date;
        private final TextView marketName;
        private final TextView amount;
        private final View rootView;


        /**
         * Views are looked up through itemView, which super has set to the same rootView.
         */
        public ItemViewHolder(final View rootView) {
            super(rootView);

            this.rootView = rootView;

            id = (TextView) itemView.findViewById(R.id.id);
            date = (TextView) itemView.findViewById(R.id.date);
            marketName = (TextView) itemView.findViewById(R.id.marketName);
            amount = (TextView) itemView.findViewById(R.id.amount);

        }
    }

}
