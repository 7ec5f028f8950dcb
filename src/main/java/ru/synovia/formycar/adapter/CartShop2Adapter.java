/*
 * Shows one shop's cart: a row for each ordered position, followed by one summary row with the
 * shop's totals, delivery price, order conditions and a next button. getItemCount adds one to the
 * position count, and getItemViewType sends the last index to the summary layout. When the shop or
 * any position has order conditions, the summary row keeps the button disabled until the agreement
 * checkbox is ticked. The button's click goes to the listener given by the caller.
 */
package ru.synovia.formycar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.synovia.formycar.R;
import ru.synovia.formycar.model.CartPositionModel;

public class CartShop2Adapter extends RecyclerView.Adapter {

    /**
     * View type values: ITEM_POSITION for cart positions and ITEM_MARKET for the single summary
     * row that follows them.
     */
    protected final int ITEM_POSITION = 0;
    protected final int ITEM_MARKET = 1;
    private final View.OnClickListener clickListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private CartPositionModel cart;

    public CartShop2Adapter( CartPositionModel cart, View.OnClickListener onClickListener) {
        this.cart = cart;
        this.clickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        // One row for each position plus the summary row. For example, 3 positions give 4 rows,
        // with the summary at index 3.
        if(cart==null) return 0;
        return cart.positionModelList.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Indices below the position count are positions, and the one index left is the summary.
        // RecyclerView asks only for indices below getItemCount, which is 0 when cart is null, so
        // cart is set whenever this runs.
        if (position < cart.positionModelList.size()) {
            return ITEM_POSITION;
        } else {
            return ITEM_MARKET;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_POSITION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_position_in_cart2, parent, false);
            return new PositionViewHolder(view);
        }
        if (viewType == ITEM_MARKET) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_market_order, parent, false);
            return new MarketViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderItem, int position) {
            if (holderItem instanceof PositionViewHolder) {
                PositionViewHolder holder = (PositionViewHolder) holderItem;
                CartPositionModel.PositionModel positionModel = cart.positionModelList.get(position);
                // The you_order header shows only above the first position. It is hidden on other
                // rows because holders are reused.
                if (position == 0) {
                    holder.you_order.setVisibility(View.VISIBLE);
                } else {
                    holder.you_order.setVisibility(View.GONE);
                }
                Glide.with(holder.img.getContext()).load(positionModel.images_preview).
                        placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(holder.img);
                holder.brand.setText(positionModel.brand + " " + positionModel.number);
                holder.desc.setText(positionModel.description);
                holder.desc.setText(positionModel.description);
                holder.txt_counter.setText("Количество: " + positionModel.quantity);
                // Fills the payment label from good_payType; see setPayType.
                setPayType(holder, positionModel);
                holder.price.setText(positionModel.humAmount);
                // Position conditions show only when non-empty. The field must not be null, since
                // length() is called on it.
                if(positionModel.orderConditions.length()>0){
                    holder.orderConditions.setText(positionModel.orderConditions);
                    holder.orderConditions.setVisibility(View.VISIBLE);
                } else {
                    holder.orderConditions.setVisibility(View.GONE);
                }
            }
            if (holderItem instanceof MarketViewHolder) {
                // Set when the shop or any position has conditions. It decides whether agreement
                // is required before going on.
                boolean conditions = false;
                final MarketViewHolder holder = (MarketViewHolder)holderItem;

                holder.name.setText(cart.name);
                holder.city.setText(cart.city);
                holder.count.setText(cart.count+" шт.");
                holder.amount.setText(cart.humAmount);

                // The delivery line shows only when the delivery price is non-zero, and it then
                // uses the formatted price.
                if(cart.deliveryPrice!=0) {
                    holder.deliveryPrice.setVisibility(View.VISIBLE);
                    holder.deliveryPrice.setText("+ доставка = "+cart.humDeliveryPrice);
                } else {
                    holder.deliveryPrice.setVisibility(View.GONE);
                }

                // The shop's own conditions can set the flag on their own, before any position is
                // checked.
                if(cart.orderConditions.length()>0){
                    holder.orderConditions.setVisibility(View.VISIBLE);
                    holder.orderConditions.setText(cart.orderConditions);
                    conditions = true;
                } else {
                    holder.orderConditions.setVisibility(View.GONE);
                }

                // Stops at the first position with non-empty conditions, because one is enough to
                // require agreement.
                for(CartPositionModel.PositionModel positionModel : cart.positionModelList){
                    if(positionModel.orderConditions.length()>0){
                        conditions = true;
                        break;
                    }
                }
                // With conditions, the button follows the agreement box: disabled and half
                // transparent until it is ticked, also when the row is bound again. Without them,
                // the checkbox and error text are hidden and the button is active.
                if(conditions){
                    holder.cb_agree.setVisibility(View.VISIBLE);
                    holder.error.setVisibility(View.VISIBLE);
                    holder.btn_next.setAlpha(holder.cb_agree.isChecked() ? 1.f : .5f);
                    holder.btn_next.setEnabled(holder.cb_agree.isChecked());
                } else {
                    holder.cb_agree.setVisibility(View.GONE);
                    holder.error.setVisibility(View.GONE);
                    holder.btn_next.setAlpha(1.f);
                    holder.btn_next.setEnabled(true);
                }

                // A new listener is set on every bind so it refers to this holder's button. It
                // then keeps the alpha and enabled state in step with the box after the initial
                // state set above. Nothing here calls setChecked, so setting the listener does not
                // fire it.
                holder.cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            holder.btn_next.setAlpha(1.f);
                            holder.btn_next.setEnabled(true);
                        } else {
                            holder.btn_next.setAlpha(.5f);
                            holder.btn_next.setEnabled(false);
                        }
                    }
                });

                // The caller's listener receives the button as the clicked view.
                holder.btn_next.setOnClickListener(clickListener);
            }
    }

    /**
     * Maps payment types 0..3 to label text, and 0 clears the label. Any other value leaves
     * whatever text the recycled holder last showed.
     */
    private void setPayType(PositionViewHolder holder, CartPositionModel.PositionModel model) {
        switch (model.good_payType) {
            case 0:
                holder.pay_type.setText("");
                break;
            case 1:
                holder.pay_type.setText("Предоплата");
                break;
            case 2:
                holder.pay_type.setText("Частичная предоплата");
                break;
            case 3:
                holder.pay_type.setText("Без предоплаты");
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Holds the views of one position row, looked up once for each inflated view.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final TextView brand;
        private final TextView desc;
        private final TextView price;
        private final TextView pay_type;
        private final TextView txt_counter;
        private final TextView orderConditions;
        private final View you_order;

        PositionViewHolder(View view) {
            super(view);
            you_order = view.findViewById(R.id.you_order);
            img = view.findViewById(R.id.img);
            brand = view.findViewById(R.id.brand);
            desc = view.findViewById(R.id.desc);
            price = view.findViewById(R.id.price);
            pay_type = view.findViewById(R.id.pay_type);
            txt_counter = view.findViewById(R.id.txt_counter);
            orderConditions = view.findViewById(R.id.orderConditions);
        }
    }

    /**
     * Holds the views of the summary row, including the agreement box and the next button.
     */
    public static class MarketViewHolder extends RecyclerView.ViewHolder {
        private final TextView name, orderConditions, error;
        private final TextView city;
        private final TextView count;
        private final TextView amount;
        private final TextView deliveryPrice;
        private final CheckBox cb_agree;
        private final View btn_next;

        MarketViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            city = view.findViewById(R.id.city);
            orderConditions = view.findViewById(R.id.orderConditions);
            error = view.findViewById(R.id.error);
            cb_agree = view.findViewById(R.id.cb_agree);
            count = view.findViewById(R.id.count);
            amount = view.findViewById(R.id.amount);
            deliveryPrice = view.findViewById(R.id.deliveryPrice);
            btn_next = view.findViewById(R.id.btn_next);
        }
    }
}
