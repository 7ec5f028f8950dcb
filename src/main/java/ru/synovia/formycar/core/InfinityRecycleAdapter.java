package ru.synovia.formycar.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.synovia.formycar.R;

/**
 * A list loaded page by page. While the server may hold more items, a footer row with a progress
 * bar and a retry button follows the items. An empty list has no rows, so the first page makes the
 * count grow as EndlessRecyclerOnScrollListener expects.
 */
public abstract class InfinityRecycleAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOOTER = -1;

    protected List<T> dataList;
    protected Activity mActivity;
    private final Reload mOnReload;
    /**
     * The number of items on the server; -1 while unknown.
     */
    private int serverListSize = -1;

    public interface Reload {
        void onReload();
    }

    public InfinityRecycleAdapter(Activity activity, List<T> dataList, Reload onReload) {
        this.mActivity = activity;
        this.dataList = dataList;
        this.mOnReload = onReload;
    }

    public abstract RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent, int viewType);

    public int getCustomItemViewType(int position) {
        return 0;
    }

    public void addItems(List<T> items) {
        dataList.addAll(items);
        notifyDataSetChanged();
    }

    public void setServerListSize(int size) {
        serverListSize = size;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList.isEmpty() ? 0 : dataList.size() + (serverListSize < 0 || dataList.size() < serverListSize ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == dataList.size() ? TYPE_FOOTER : getCustomItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER)
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false)) {
            };
        return getViewHolderItem(parent, viewType);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.findViewById(R.id.footer_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnReload.onReload();
            }
        });
    }
}
