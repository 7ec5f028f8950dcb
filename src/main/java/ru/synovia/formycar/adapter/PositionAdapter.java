/*
 * Shows the positions of one seller's cart as rows and lets the user change each row's quantity or
 * remove it. Binding fills a row from its position model and wires the plus, minus, delete and
 * open-shop actions. Quantity clicks update the shown counter at once and, after a one-second
 * pause on one shared handler, send the new total to the server. Deletes go through a confirmation
 * dialog. Server outcomes return through the host's OnUpdateCart callbacks, where updateCart
 * reloads the cart and the rows are bound again; until setData supplies a cart the list has no
 * rows.
 */
package ru.synovia.formycar.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.HandlerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.DeleteCartApi;
import ru.synovia.formycar.api.cart.UpdatePositionApi;
import ru.synovia.formycar.fragment.ShopFragment;
import ru.synovia.formycar.model.CartPositionModel;

public class PositionAdapter extends RecyclerView.Adapter<PositionAdapter.PositionViewHolder> {


    /**
     * Holds the views of one cart row, looked up once when the holder is created so that binding
     * does not search the layout again.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final TextView market_name;
        private final TextView brand;
        private final TextView desc;
        private final TextView is_availability_trust;
        private final TextView price_old;
        private final TextView price;
        private final TextView error_price;
        private final TextView pay_type;
        private final TextView txt_counter;
        private final TextView count;
        private final TextView error_count;
        private final TextView error;
        private final Button btn_minus;
        private final Button btn_plus;
        private final ImageButton btn_delete;
        private final Button btn_delete_big;
        private final View progress;
        private final View ll_info;
        private final View rootView;

        PositionViewHolder(View rootView) {
            super(rootView);
            this.img = (ImageView) rootView.findViewById(R.id.img);
            this.market_name = (TextView) rootView.findViewById(R.id.market_name);
            this.brand = (TextView) rootView.findViewById(R.id.brand);
            this.desc = (TextView) rootView.findViewById(R.id.desc);
            this.is_availability_trust = (TextView) rootView.findViewById(R.id.is_availability_trust);
            this.price_old = (TextView) rootView.findViewById(R.id.price_old);
            this.price = (TextView) rootView.findViewById(R.id.price);
            this.error_price = (TextView) rootView.findViewById(R.id.error_price);
            this.pay_type = (TextView) rootView.findViewById(R.id.pay_type);
            this.txt_counter = (TextView) rootView.findViewById(R.id.txt_counter);
            this.count = (TextView) rootView.findViewById(R.id.count);
            this.error_count = (TextView) rootView.findViewById(R.id.error_count);
            this.error = (TextView) rootView.findViewById(R.id.error);
            this.btn_minus = (Button) rootView.findViewById(R.id.btn_minus);
            this.btn_plus = (Button) rootView.findViewById(R.id.btn_plus);
            this.btn_delete = (ImageButton) rootView.findViewById(R.id.btn_delete);
            this.btn_delete_big = (Button) rootView.findViewById(R.id.btn_delete_big);
            this.progress = rootView.findViewById(R.id.progress);
            this.ll_info = rootView.findViewById(R.id.ll_info);

            this.rootView = rootView;



        }

    }

    /**
     * Cart being shown: positionModelList gives the rows, and the heading, reseller and minimal
     * cost come from the cart itself. It stays null until setData is called, and getItemCount then
     * reports zero rows.
     */
    CartPositionModel cart;
    /**
     * One handler serves every row. Each update is posted with its row's model as the token, so
     * scheduling from a row replaces only an update still pending from the same row.
     */
    Handler countHandler = new Handler();

    private final BaseActivity mActivity;
    private final OnUpdateCart onUpdateCart;

    public PositionAdapter(BaseActivity activity, OnUpdateCart listener){
        this.mActivity = activity;
        this.onUpdateCart = listener;
    }

    /**
     * Stores the cart only; nothing here tells the RecyclerView to redraw.
     */
    public void setData(CartPositionModel result) {
        this.cart = result;
    }

    @Override
    public int getItemCount() {
        if (cart == null) {
            return 0;
        }else {
            return cart.positionModelList.size();
        }
    }

    @Override
    public PositionAdapter.PositionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_position_in_cart, parent, false);
        return new PositionViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final PositionViewHolder holder, int position) {

        // Listeners are set anew on every bind, so a recycled holder always acts on the model at
        // its current position.
        CartPositionModel.PositionModel model = cart.positionModelList.get(position);

        // Only the first row carries the seller heading, built from the cart's name and city.
        if(position == 0){
            holder.market_name.setVisibility(View.VISIBLE);
            holder.market_name.setText(cart.name + " г." + cart.city);
        }else {
            holder.market_name.setVisibility(View.GONE);
        }

        Glide.with(holder.img.getContext()).load(model.images_preview).placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(holder.img);
        holder.brand.setText(model.brand + " " + model.number);
        holder.desc.setText(model.description);
        // The shown counter text, not model.quantity, is what the +/- handlers read back, and the
        // count a click shows is what is finally sent to the server.
        holder.txt_counter.setText(model.quantity+"");
        holder.txt_counter.setOnClickListener(v -> {
        });

        holder.count.setText("На складе: " +model.good_humAvailability);
        // The error, progress and stock views are reset here because a recycled row may still show
        // the state of another position.
        holder.error_count.setVisibility(View.GONE);
        holder.progress.setVisibility(View.GONE);
        // Reads the counter and lowers it by one, never below 1: at a shown 1 the click does
        // nothing. A negative availability skips the stock check. If the new count still exceeds
        // stock, for example a shown 8 with 5 available gives 7, any pending send for this row is
        // cancelled and nothing is sent. At 5 or less the error is hidden and a send is scheduled.
        holder.btn_minus.setOnClickListener(v -> {
            int count_ = Integer.valueOf(holder.txt_counter.getText().toString()) - 1;
            if (count_ > 0) {
                holder.txt_counter.setText(count_+"");
                if(model.good_availability < 0) {
                    onUpdateCart.hideError();
                }else {
                    if (count_ > model.good_availability) {
                        countHandler.removeCallbacksAndMessages(model);
                        return;
                    } else {
                        onUpdateCart.hideError();
                    }
                }
                // The UI is blocked before the delayed send. Removing this row's pending update
                // first means only the last click within a second reaches the server, so clicks
                // going 4, 3, 2 send just 2.
                onUpdateCart.blockUI(true);
                countHandler.removeCallbacksAndMessages(model);
                // Debounce: send the new quantity to the server one second after the last click
                HandlerCompat.postDelayed(countHandler, new Runnable() {
                    @Override
                    public void run() {
                        holder.progress.setVisibility(View.VISIBLE);
                        updatePostionOnServer(model.id, count_);
                    }
                }, model, 1000);
            }
        });

        // count_ is the value before the click, so the total sent is count_ + 1. Going past stock,
        // for example a shown 5 with 5 available, still shows 6. It also marks the model
        // not_available, raises model.quantity, redraws the error, cancels any pending send for
        // the row and reports the limit instead of contacting the server.
        holder.btn_plus.setOnClickListener(v -> {

            int count_ = Integer.valueOf(holder.txt_counter.getText().toString());
            if(model.good_availability < 0){
                holder.txt_counter.setText(String.valueOf(count_+1));
            }else {
                if (count_ >= model.good_availability) {
                    holder.txt_counter.setText(String.valueOf(count_ + 1));
                    model.quantity++;
                    model.errors.add("not_available");
                    setError(holder, model);
                    countHandler.removeCallbacksAndMessages(model);
                    onUpdateCart.showError("Количество товаров в корзине превышает допустимое на складе. Уменьшите заказанное количество или либо удалите товар");
                    return;
                }else {
                    holder.txt_counter.setText(String.valueOf(count_ + 1));
                }
            }
            // Within stock, or with no stock limit, the error is cleared and the new total is
            // scheduled the same way as in the minus handler.
            onUpdateCart.hideError();
            onUpdateCart.blockUI(true);
            countHandler.removeCallbacksAndMessages(model);
            HandlerCompat.postDelayed(countHandler, new Runnable() {
                @Override
                public void run() {
                    holder.progress.setVisibility(View.VISIBLE);
                    updatePostionOnServer(model.id, count_ + 1);
                }
            }, model, 1000);
        });


        // These are the default delete buttons; setError swaps in the big button when the position
        // can no longer be bought.
        holder.error.setVisibility(View.GONE);
        holder.btn_delete.setVisibility(View.VISIBLE);
        holder.btn_delete_big.setVisibility(View.GONE);
        holder.btn_delete.setOnClickListener(v ->
                deletePosition(model.id)
        );

        holder.btn_delete_big.setOnClickListener(v-> {
            deletePosition(model.id);
        });

        // Tapping the row opens the shop screen for this part's number and brand, within the
        // cart's reseller and the row's distributor route.
        holder.rootView.setOnClickListener(v ->
            mActivity.newFragment(ShopFragment.newInstance(model.number, model.brand, cart.resellerId, model.distributorRouteId, cart.humMinimalCost), R.layout.fragment_shop, true)
        );

        // setError runs after the count and error views above have been reset, and it may hide the
        // info block. setPrice resets its own labels before it applies any price change.
        setPayType(holder, model);
        setAvailible(holder, model);
        setError(holder, model);
        setPrice(holder, model);

    }

    /**
     * Trusted availability shows the in-stock label in green. Without trust, a zero deadline shows
     * the today label and a positive one shows the readable deadline, both in red. A negative
     * deadline without trust leaves the label as it was.
     */
    private void setAvailible(PositionViewHolder holder, CartPositionModel.PositionModel model){

        if(model.good_isAvailabilityTrust){
            holder.is_availability_trust.setText("наличие");
            holder.is_availability_trust.setBackgroundColor(Color.parseColor("#3eaa06"));
        }else if(!model.good_isAvailabilityTrust && model.good_deadline == 0){
            holder.is_availability_trust.setText("сегодня");
            holder.is_availability_trust.setBackgroundColor(Color.parseColor("#f26c4c"));
        }else if(!model.good_isAvailabilityTrust && model.good_deadline > 0){
            holder.is_availability_trust.setText(model.good_humDeadline);
            holder.is_availability_trust.setBackgroundColor(Color.parseColor("#f26c4c"));
        }

    }

    /**
     * Maps pay type codes 1 to 3 to their labels and 0 to empty text; any other code leaves the
     * text unchanged.
     */
    private void setPayType(PositionViewHolder holder, CartPositionModel.PositionModel model){
        switch (model.good_payType){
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

    private void setError(PositionViewHolder holder, CartPositionModel.PositionModel model){

        // The info block is made visible first, so a recycled row that an earlier position had
        // hidden shows it again.
        holder.ll_info.setVisibility(View.VISIBLE);
        // Any of these codes means the position can no longer be bought. The error text appears,
        // the big delete button replaces the small one, and the info block is hidden.
        if(model.errors.contains("good_not_found") || model.errors.contains("distributor_not_found") || model.errors.contains("route_not_found") ||
                model.errors.contains("currency_not_rated") || model.errors.contains("other_currency") || model.errors.contains("update_price_fault") ||
                model.errors.contains("currency_not_found")){
            holder.error.setText("Товара больше нет в наличии!");
            holder.error.setVisibility(View.VISIBLE);
            holder.btn_delete_big.setVisibility(View.VISIBLE);
            holder.btn_delete.setVisibility(View.GONE);
            holder.ll_info.setVisibility(View.GONE);
        }

        // not_available replaces the stock line with a limit message built from good_availability;
        // the plus handler adds this same code.
        if(model.errors.contains("not_available")){
            holder.error_count.setVisibility(View.VISIBLE);
            holder.error_count.setText("Доступно не более "+ model.good_availability + " штук!");
            holder.count.setVisibility(View.GONE);
        }else {
            holder.count.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both labels start hidden for recycled rows. When both price codes are present, the decreased
     * message is applied last and is the one shown.
     */
    private void setPrice(PositionViewHolder holder, CartPositionModel.PositionModel model){
        holder.error_price.setVisibility(View.GONE);
        holder.price_old.setVisibility(View.GONE);
        holder.price.setText(model.humAmount);
        if(model.errors.contains("price_increased")){
            holder.error_price.setTextColor(Color.parseColor("#bf0d2a"));
            holder.error_price.setText("Цена выросла!");
            holder.error_price.setVisibility(View.VISIBLE);

            holder.price_old.setVisibility(View.VISIBLE);
            holder.price_old.setText(model.humOldAmount);
        }
        if(model.errors.contains("price_decreased")){
            holder.error_price.setTextColor(Color.parseColor("#3eaa06"));
            holder.error_price.setText("Цена снижена!");
            holder.error_price.setVisibility(View.VISIBLE);

            holder.price_old.setVisibility(View.VISIBLE);
            holder.price_old.setText(model.humOldAmount);
        }


        // The strike-through flag is OR-ed in on each bind; setting it again has no further
        // effect.
        holder.price_old.setPaintFlags(holder.price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Asks for confirmation first. Only the positive button sends the delete for this position id,
     * and a successful delete makes the host reload the cart.
     */
    private void deletePosition(int id){
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage("Вы действительно хотите удалить товар из корзины?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "да", (dialog, which) ->
                new DeleteCartApi(mActivity).requesDeletePosition(id, new ICallBackTApi<String>() {
                    @Override
                    public void onComplete(String result) {
                        PositionAdapter.this.onUpdateCart.updateCart();
                    }

                    @Override
                    public void onException(RequestException e) {

                    }
                }));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Sends the absolute quantity, not a delta. On success the host reloads the cart, which
     * rebinds the rows. On failure the rows are bound again from the loaded cart, which hides the
     * progress and restores the counters, and the error is shown.
     */
    private void updatePostionOnServer(int positionId, int counter){
        new UpdatePositionApi(mActivity).request(positionId, counter, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String result) {
                PositionAdapter.this.onUpdateCart.updateCart();
            }

            @Override
            public void onException(RequestException e) {
                notifyDataSetChanged();
                PositionAdapter.this.onUpdateCart.showError(e.getMessage());
            }
        });
    }

    /**
     * Callbacks to the screen that hosts the list: reload the cart, show or hide a cart-wide error
     * message, and block or unblock input while a change is pending.
     */
    public interface OnUpdateCart {
        void updateCart();
        void showError(String error);
        void hideError();
        void blockUI(boolean isBlock);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
