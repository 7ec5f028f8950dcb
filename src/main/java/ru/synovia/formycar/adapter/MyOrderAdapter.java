/*
 * Renders one order as a vertical list: a header row with shop details and action buttons, one row
 * per ordered position, and a footer row with totals. getItemCount and getItemViewType map adapter
 * positions onto these three row kinds, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the shared order field. Taps navigate through
 * baseActivity.newFragment to the conditions, chat, search or review screens. The review button
 * first queries the review API in checkReview, and the answer decides which review screen opens.
 */
package ru.synovia.formycar.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.ReviewApi;
import ru.synovia.formycar.fragment.ChatFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.fragment.MyReviewFragment;
import ru.synovia.formycar.fragment.OrderConditionsFragment;
import ru.synovia.formycar.fragment.RewiesFragment;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.OrderModel;
import ru.synovia.formycar.model.ReviewModel;

import trikita.log.Log;

public class MyOrderAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder; the three
     * values must stay distinct.
     */
    protected final int ITEM_POSITION = 1;
    protected final int ITEM_FOOTER = 2;
    protected final int ITEM_HEADER = 0;
    private final BaseActivity baseActivity;



    //  Data
    private OrderModel order;

    /**
     * The order and activity are kept by reference. A null order is allowed and makes the list
     * empty.
     */
    public MyOrderAdapter(OrderModel order, BaseActivity baseActivity) {
        this.order = order;
        this.baseActivity = baseActivity;
    }


    @Override
    public int getItemCount() {
        // With a null order the count is zero, so RecyclerView does not ask for view types or
        // bindings that would read it.
        if (order == null)
            return 0;
        // Two extra rows wrap the positions. For example, 3 positions give 5 rows: header at 0,
        // positions at 1 to 3, footer at 4.
        return order.positionModels.size()+2;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0)
            return ITEM_HEADER;

        // The footer index is size + 1, so with 3 positions the footer sits at 4. Every index from
        // 1 to size falls through to a position row.
        if (position == order.positionModels.size()+1)
            return ITEM_FOOTER;

        return ITEM_POSITION;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each view type gets its own layout and holder class. onBindViewHolder later tells the
        // rows apart by holder class with instanceof, not by view type.
        if (viewType == ITEM_POSITION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_position, parent, false);
            return new PositionViewHolder(view);
        }

        if (viewType == ITEM_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_header, parent, false);
            return new HeaderViewHolder(view);
        }

        if (viewType == ITEM_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_footer, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.id.setText("№ " + order.id);
            // The pattern has no explicit locale, so month names follow the device default locale.
            // checkReview builds the same pattern for its order label.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm");
            viewHolder.datetime.setText(format.format(order.datetime));
            viewHolder.marketName.setText(order.marketName);
            // Tapping the shop name opens a web page built from the reseller id in any app that
            // handles ACTION_VIEW. If no app can handle it, ActivityNotFoundException is caught
            // and a long toast is shown instead of crashing.
            viewHolder.marketName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Uri uri = Uri.parse("https://shop-portal.example/shop/" + order.resellerId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        baseActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(baseActivity, "Нет приложения для открытия ссылки. Пожалуйста установите веб браузер или проверьте ссылку", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });
            viewHolder.city.setText(order.city);
            viewHolder.rating.setText(order.ratingInfo_totalCount + " отзывов");
            // With a positive average, all five stars are first reset to the empty drawable
            // because a reused holder may still show filled ones. Then the first round(avg) stars
            // are filled, so an average of 3.6 rounds to 4 and fills stars 1 to 4.
            if (order.ratingInfo_avgRating > 0) {
                for (ImageView star : viewHolder.stars) {
                    star.setImageResource(R.drawable.forma_1);
                }
                for (int i = 0; i < Math.round(order.ratingInfo_avgRating); i++) {
                    viewHolder.stars.get(i).setImageResource(R.drawable.ic_star);
                }

                ((View) (viewHolder.rating.getParent())).setVisibility(View.VISIBLE);
                // Once there is a rating, the rating row is shown and the new_magazin label is
                // hidden. Both visibilities are set on every bind because holders are reused.
                viewHolder.new_magazin.setVisibility(View.GONE);
                viewHolder.rating.setText(order.ratingInfo_totalCount + " отзывов");

            } else {
                ((View) (viewHolder.rating.getParent())).setVisibility(View.GONE);
                // With no positive average, the rating row's parent is hidden and new_magazin is
                // shown in its place.
                viewHolder.new_magazin.setVisibility(View.VISIBLE);

            }
            viewHolder.btn_conditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the conditions screen with the order's conditions and id. The third
                    // argument is true, as in every newFragment call in this adapter.
                    baseActivity.newFragment
                            (OrderConditionsFragment.newInstance(order.orderConditions, order.id),
                                    R.layout.fragment_order_conditions, true);
                }
            });
            viewHolder.btn_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.newFragment(ChatFragment.newInstance(order), R.layout.fragment_chat, true);
                }
            });
            viewHolder.btn_make_review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's own context is used for the API request; navigation happens
                    // later, inside checkReview's callback.
                    checkReview(viewHolder.btn_make_review.getContext(),order.resellerId);
                }
            });
        }

        if (holder instanceof PositionViewHolder) {
            final PositionViewHolder positionHolder = (PositionViewHolder) holder;
            // Adapter position 1 maps to list index 0 because the header takes position 0.
            final OrderModel.PositionModel positionModel = order.positionModels.get(position - 1);

            // Glide shows the camera placeholder until the preview loads and skips its fade
            // animation.
            Glide.with(positionHolder.img.getContext())
                    .load(positionModel.images_preview)
                    .placeholder(R.drawable.ic_placeholder_camera)
                    .dontAnimate()
                    .into(positionHolder.img);

            positionHolder.brand.setText(positionModel.brand + " " + positionModel.number);

            positionHolder.desc.setText(positionModel.description);

            positionHolder.quantity.setText(positionModel.quantity + " шт.");
            positionHolder.humPrice.setText(positionModel.humPrice+" / шт.");
            positionHolder.humAmount.setText(positionModel.humAmount);
            positionHolder.humDeadline.setText( "Срок отгрузки: "+ positionModel.humDeadline);
            positionHolder.payType.setText("Условия: "+  positionModel.payType);

            // Tapping anywhere in a position row opens the main screen for that brand and number.
            // positionModel is final, so each listener keeps its own row's item.
            positionHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.newFragment(MainFragment.newInstance(positionModel.brand, positionModel.number), R.layout.fragment_main, true);

                }
            });

            // Each known status code sets a background colour, and some codes share one colour:
            // accepted with processing; collected, ready_to_send and ready_to_ship; sended,
            // shipped and givedup.
            positionHolder.status.setText(positionModel.humStatus);
            if (positionModel.status.equals("new"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#969696"));
            if (positionModel.status.equals("accepted"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#1064a0"));
            if (positionModel.status.equals("processing"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#1064a0"));
            if (positionModel.status.equals("collected"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#f26c4c"));
            if (positionModel.status.equals("ready_to_send"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#f26c4c"));
            if (positionModel.status.equals("ready_to_ship"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#f26c4c"));
            if (positionModel.status.equals("sended"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#3eaa06"));
            if (positionModel.status.equals("shipped"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#3eaa06"));
            if (positionModel.status.equals("givedup"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#3eaa06"));
            if (positionModel.status.equals("canceled"))
                positionHolder.status.setBackgroundColor(Color.parseColor("#dc1818"));



        }

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // Footer totals come from order-level fields, not from summing the positions.
            footerHolder.count.setText(order.quantity + " шт.");
            footerHolder.amount.setText(order.humAmount);
            // The delivery line is shown only when deliveryPrice is non-zero and hidden otherwise.
            // Setting visibility both ways keeps a recycled footer from showing an old delivery
            // line.
            if (order.deliveryPrice != 0) {
                footerHolder.deliveryPrice.setText("+ доставка = "+ order.humDeliveryPrice);
                footerHolder.deliveryPrice.setVisibility(View.VISIBLE);

            } else {
                footerHolder.deliveryPrice.setVisibility(View.GONE);

            }
        }


    }
    /**
     * This asks the review API about the reseller and opens one of two screens once the answer
     * arrives. The callback reads order when it runs, not when the button was pressed.
     */
    private void checkReview(Context context, int resellerId){
        // A new ReviewApi is created on each tap, built with the context the caller passed in.
        ReviewApi<ReviewModel> api = new ReviewApi<>(context);
        api.requestGet(resellerId, new ICallBackTApi<ReviewModel>() {
            @Override
            public void onComplete(ReviewModel response) {
                // The shop summary that either review screen needs is copied from the order's
                // header fields.
                MarketModel marketModel = new MarketModel();
                marketModel.name = order.marketName;
                marketModel.avgRating = order.ratingInfo_avgRating;
                marketModel.totalCount = order.ratingInfo_totalCount;
                marketModel.logo = order.marketLogo;
                marketModel.resellerId = order.resellerId;
                // An empty error string opens the reviews list for the shop. Any other value opens
                // MyReviewFragment with the response and an order label such as "№ 15 " followed
                // by the formatted date.
                if (response.error.isEmpty()){
                    baseActivity.newFragment(RewiesFragment.newInstance(marketModel), R.layout.fragment_reviews, true);
                }else {
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy HH:mm");
                    String orederNumber = "№ " + order.id + " " + format.format(order.datetime);
                    Log.d("orederNumber",orederNumber);
                    baseActivity.newFragment(MyReviewFragment.newInstance(marketModel,response,orederNumber,true), R.layout.fragment_chat, true);
                }
            }

            @Override
            public void onException(RequestException e) {
                // On failure, the exception is logged and its message is shown in a short toast;
                // no screen is opened.
                Log.e(e);
                Toast.makeText(baseActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Holds the header row's views. stars keeps the five star images in order, so index i is star
     * i + 1, which the rating loop in onBindViewHolder relies on.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView id;
        private final TextView datetime;
        private final TextView marketName;

        private final TextView city;
        private final TextView rating;
        private final TextView new_magazin;
        private final TextView btn_conditions;
        private final TextView btn_chat;
        private final TextView btn_make_review;

        /**
         * Filled once in the constructor; the rating loop indexes into it and expects exactly five
         * entries in display order.
         */
        List<ImageView> stars = new ArrayList<>();


        HeaderViewHolder(View rootView) {
            super(rootView);
            id = rootView.findViewById(R.id.id);
            datetime = rootView.findViewById(R.id.datetime);
            marketName = rootView.findViewById(R.id.marketName);
            city = rootView.findViewById(R.id.city);
            rating = rootView.findViewById(R.id.rating);
            new_magazin = rootView.findViewById(R.id.new_magazin);
            btn_make_review = rootView.findViewById(R.id.btn_make_review);
            btn_conditions = rootView.findViewById(R.id.btn_conditions);
            btn_chat = rootView.findViewById(R.id.btn_chat);


            stars.add((ImageView) rootView.findViewById(R.id.star1));
            stars.add((ImageView) rootView.findViewById(R.id.star2));
            stars.add((ImageView) rootView.findViewById(R.id.star3));
            stars.add((ImageView) rootView.findViewById(R.id.star4));
            stars.add((ImageView) rootView.findViewById(R.id.star5));

        }


    }

    /**
     * Holds one position row's views. rootView is kept so the whole row can take the click
     * listener.
     */
    public static class PositionViewHolder extends RecyclerView.ViewHolder {

        private final ImageView img;
        private final TextView brand;
        private final TextView status;
        private final TextView desc;
        private final TextView humDeadline;
        private final TextView payType;
        private final TextView quantity;

        private final View rootView;
        private final TextView humPrice;
        private final TextView humAmount;


        PositionViewHolder(View rootView) {
            super(rootView);
            img = rootView.findViewById(R.id.img);
            brand = rootView.findViewById(R.id.brand);
            status = rootView.findViewById(R.id.status);
            desc = rootView.findViewById(R.id.desc);
            humDeadline = rootView.findViewById(R.id.humDeadline);
            payType = rootView.findViewById(R.id.payType);
            quantity = rootView.findViewById(R.id.quantity);
            humPrice = rootView.findViewById(R.id.humPrice);
            humAmount = rootView.findViewById(R.id.humAmount);
            this.rootView = rootView;

        }


    }
    /**
     * Holds the footer's count, amount and delivery-price views.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        private final TextView count;
        private final TextView amount;
        private final TextView deliveryPrice;

        FooterViewHolder(View rootView) {
            super(rootView);
            count = rootView.findViewById(R.id.count);
            amount = rootView.findViewById(R.id.amount);
            deliveryPrice = rootView.findViewById(R.id.deliveryPrice);



        }


    }
}
