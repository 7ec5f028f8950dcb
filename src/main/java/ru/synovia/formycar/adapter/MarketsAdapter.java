/*
 * Shows the cart grouped by shop: each row gives shop name, item count, total and an order button,
 * and turns error codes on the model into a message line and a disabled or relabelled button. A
 * delete button asks for confirmation, calls DeleteCartApi for that reseller, and removes the row
 * when the call succeeds. The whole row and the order button both carry the reseller id as their
 * tag and share the open-shop listener passed to the constructor. Deletions are made on the
 * caller's own list, so the caller sees them as well.
 */
package ru.synovia.formycar.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.DeleteCartApi;
import ru.synovia.formycar.model.CartMarketModel;

public class MarketsAdapter extends RecyclerView.Adapter<MarketsAdapter.MarketViewHolder> {
    /**
     * The caller's list, held by reference; a successful delete removes entries from it directly.
     */
    List<CartMarketModel> dataList;
    private final View.OnClickListener onClickListenerOpenShop;

    public MarketsAdapter(List<CartMarketModel> dataList, View.OnClickListener onClickListenerOpenShop) {
        this.dataList = dataList;
        this.onClickListenerOpenShop = onClickListenerOpenShop;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public MarketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_market, parent, false);
        return new MarketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MarketViewHolder viewHolder, int position) {
        final CartMarketModel cartMarketModel = dataList.get(position);

        // Each bind first resets the row: progress hidden, button labelled "оформить заказ" and
        // enabled, errors hidden. This is needed because holders are recycled and the checks below
        // only disable, relabel or reveal.
        viewHolder.progress.setVisibility(View.GONE);
        viewHolder.market_name.setText(cartMarketModel.name);
        viewHolder.market_count.setText("Количество товаров: " + cartMarketModel.count);
        viewHolder.market_price.setText(cartMarketModel.humAmount);
        viewHolder.btn_order.setText("оформить заказ");
        viewHolder.btn_order.setEnabled(true);
        viewHolder.market_errors.setVisibility(View.GONE);

        String errorsText = "";

        // The error codes are checked independently, so several can apply. For example,
        // "market_inactive" plus "min_cost" gives the "МАГАЗИН НЕАКТИВЕН" label on a disabled
        // button and shows the minimum-cost message. Messages are appended without a separator.
        if (cartMarketModel.errors.contains("other_currency")){
            errorsText += "Цены в корзине в разной валюте";
            viewHolder.market_errors.setVisibility(View.VISIBLE);
        }

        if (cartMarketModel.errors.contains("market_not_found")){
            viewHolder.btn_order.setText("МАГАЗИН НЕ НАЙДЕН");
            viewHolder.btn_order.setEnabled(false);
        }

        if (cartMarketModel.errors.contains("market_inactive")){
            viewHolder.btn_order.setText("МАГАЗИН НЕАКТИВЕН");
            viewHolder.btn_order.setEnabled(false);
        }

        // The minimum-cost case disables ordering but keeps the current label, so the button still
        // reads "оформить заказ" unless a shop error relabelled it above.
        if (cartMarketModel.errors.contains("min_cost")){
            viewHolder.btn_order.setEnabled(false);
            errorsText += "Минимальная стоимость заказа " + cartMarketModel.humMinimalCost;
            viewHolder.market_errors.setVisibility(View.VISIBLE);
        }

        viewHolder.market_errors.setText(errorsText);

        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A delete starts only from the positive button; the negative one just dismisses
                // the dialog.
                AlertDialog dialog = new AlertDialog.Builder(view.getContext()).create();
                dialog.setMessage("Вы действительно хотите удалить все товары данного магазина из корзины?");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE,"да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Disabling the button and showing progress before the request stops a
                        // second tap from starting another delete while this one runs.
                        viewHolder.btn_delete.setEnabled(false);
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        DeleteCartApi deleteCartApi = new DeleteCartApi(viewHolder.btn_delete.getContext());
                        deleteCartApi.requesDeleteReseller(cartMarketModel.resellerId, new ICallBackTApi<String>() {
                            @Override
                            public void onComplete(String response) {
                                // Removes the model bound to this row by object rather than by
                                // position. The full refresh then rebinds the rows, and the reset
                                // at the start of binding hides the progress view again.
                                dataList.remove(cartMarketModel);
                                viewHolder.btn_delete.setEnabled(true);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onException(RequestException ex) {
                                // On failure the row stays, and the button is re-enabled with
                                // progress hidden so the user can retry.
                                viewHolder.btn_delete.setEnabled(true);
                                viewHolder.progress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // The shared listener learns which shop to open from this tag. The order button gets the
        // same tag because a clickable child handles its own taps rather than passing them to the
        // row.
        viewHolder.itemView.setTag(cartMarketModel.resellerId);
        viewHolder.itemView.setOnClickListener(onClickListenerOpenShop);

        viewHolder.btn_order.setTag(cartMarketModel.resellerId);
        viewHolder.btn_order.setOnClickListener(onClickListenerOpenShop);


    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class MarketViewHolder extends RecyclerView.ViewHolder {
        private final TextView market_name;
        private final TextView market_count;
        private final TextView market_price;
        private final TextView market_errors;
        private final Button btn_order;
        private final ImageButton btn_delete;
        private final View progress;
        private final View rootView;

        MarketViewHolder(View itemView) {
            super(itemView);
            market_name =  (TextView) itemView.findViewById(R.id.market_name);
            market_count = (TextView) itemView.findViewById(R.id.market_count);
            market_price = (TextView) itemView.findViewById(R.id.market_price);
            market_errors = (TextView) itemView.findViewById(R.id.market_errors);
            btn_order = (Button) itemView.findViewById(R.id.btn_order);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            progress = itemView.findViewById(R.id.progress);

            rootView = itemView;
        }
    }
}
