/*
 * Shows push notification history as one list that mixes date headers with message rows, built on
 * InfinityRecycleAdapter, which holds dataList and the reload callback. An entry with a non-null
 * date becomes a header showing that date. Any other entry becomes a row with sender, message and
 * send time. Holders of any other type go to the base class's footer binding.
 */
package ru.synovia.formycar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.core.InfinityRecycleAdapter;
import ru.synovia.formycar.model.PushModel;

public class PushAdapter extends InfinityRecycleAdapter<PushModel> {

    private static final int TYPE_DATE = 0;
    private static final int TYPE_ITEM = 1;

    public PushAdapter(ArrayList<PushModel> mDataList, @NonNull BaseActivity mActivity, InfinityRecycleAdapter.Reload onReload) {
        super(mActivity, mDataList, onReload);
    }

    @Override
    public int getCustomItemViewType(int position) {
        if(dataList.get(position).date != null){
            return TYPE_DATE;
        }else {
            return TYPE_ITEM;
        }
    }


    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView date;

        DateViewHolder(View view) {
            super(view);
            this.date = (TextView) view.findViewById(R.id.date);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        TextView time;
        private final View rootView;
        ItemViewHolder(View rootView) {
            super(rootView);
            this.message = (TextView) rootView.findViewById(R.id.message);
            this.time = (TextView) rootView.findViewById(R.id.time);

            this.rootView = rootView;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateViewHolder) {
            ((DateViewHolder)holder).date.setText(dataList.get(position).date);
        }else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder)holder).message.setText(dataList.get(position).sender+": "+dataList.get(position).message);
            ((ItemViewHolder)holder).time.setText(dataList.get(position).sendTime);
        }else {
            // A holder that is neither a date row nor a message row is bound through the base
            // class's footer binding.
            onBindFooterViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent, int viewType) {
        if(viewType == TYPE_DATE){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_date, parent, false);
            return new DateViewHolder(v);
        }else if(viewType == TYPE_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_push_item, parent, false);
            return new ItemViewHolder(v);
        }
        return null;
    }
}
