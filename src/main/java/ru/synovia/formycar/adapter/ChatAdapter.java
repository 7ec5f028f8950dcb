/*
 * Lists chat messages. Each message gets the user layout when its userId matches the id stored in
 * shared preferences, and the market layout otherwise. The caller fills the list through setData
 * or addItem and must notify the adapter itself, since neither method sends a change notification.
 * Both holder types bind the same message and formatted time.
 */
package ru.synovia.formycar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.model.ChatModel;
import ru.synovia.formycar.utils.Utils;

public class ChatAdapter extends RecyclerView.Adapter {

    private static final int ITEM_USER = 0;
    private static final int ITEM_MARKET = 1;
    /**
     * Read once in the constructor. A missing value defaults to "0", while a stored value that is
     * not an integer makes Integer.valueOf throw NumberFormatException.
     */
    private int userId;
    private List<ChatModel> dataList = new ArrayList<>();
    /**
     * The pattern gives day, full month name, year and 24-hour time, formatted in the device's
     * default locale.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");

    public ChatAdapter(Context context){
        this.userId = Integer.valueOf(Utils.getSharedPreferences(context).getString(Utils.STORAGE_FIELD_USERID, "0"));
    }

    public void setData(List<ChatModel> dataList){
        // Keeps the given list itself rather than a copy, so later addItem calls append to the
        // caller's list.
        this.dataList = dataList;
    }

    /**
     * Returns the live list, so changes made through it affect what the adapter shows.
     */
    public List<ChatModel> getData(){
        return this.dataList;
    }

    public void addItem(ChatModel item){
        this.dataList.add(item);
    }

    @Override
    public int getItemViewType(int position) {

        // Messages whose sender id equals the stored id are the user's own and use the user
        // layout.
        if (dataList.get(position).userId == userId) {
            return ITEM_USER;
        } else {
            return ITEM_MARKET;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_MARKET) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_market, parent, false);
            return new MarketViewHolder(view);
        }

        if (viewType == ITEM_USER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_user, parent, false);
            return new UserViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderItem, int position) {
        // Both branches set the same two fields; only the inflated layout differs.
        if (holderItem instanceof UserViewHolder) {
            UserViewHolder holder = (UserViewHolder) holderItem;
            holder.message.setText(dataList.get(position).message);
            holder.time.setText(simpleDateFormat.format(dataList.get(position).time));
        }
        if (holderItem instanceof MarketViewHolder) {
            MarketViewHolder holder = (MarketViewHolder) holderItem;
            holder.message.setText(dataList.get(position).message);
            holder.time.setText(simpleDateFormat.format(dataList.get(position).time));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private final TextView message;
        private final TextView time;

        UserViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            time = view.findViewById(R.id.time);
        }
    }

    public static class MarketViewHolder extends RecyclerView.ViewHolder {
        private final TextView message;
        private final TextView time;

        MarketViewHolder(View view) {
            super(view);
            message = view.findViewById(R.id.message);
            time = view.findViewById(R.id.time);
        }
    }
}
