/*
 * Shows the results of a part search as one scrolling list: a header row for the searched article,
 * then the sellers' offers for it, then analog parts. When the model arrives with no offers, the
 * list is instead the header plus a single empty-result row. getItemViewType and getItemCount
 * derive every row from the shared ArticleModel and the isNeedShowEmpty flag, and onBindViewHolder
 * turns each position back into a list index by subtracting the rows above it. The footer on the
 * last offer or last analog calls loadMore, which fetches the next page from ArticleSearchApi,
 * appends it to the same model and redraws the whole list. Clicks either open fragments through
 * the BaseActivity or go to the two listeners passed in.
 */
package ru.synovia.formycar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.ArrayMap;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ArticleSearchApi;
import ru.synovia.formycar.api.FeedbackArticleApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.fragment.AddPhotoFragment;
import ru.synovia.formycar.fragment.GalleryFragment;
import ru.synovia.formycar.fragment.ShopFragment;
import ru.synovia.formycar.model.ArticleModel;
import ru.synovia.formycar.model.FeedbackArticleModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class SecondStepSearchAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds returned by getItemViewType. The article header is always position 0, offers take
     * positions 1 to the offer count, and analogs follow; the empty-result row only ever sits at
     * position 1.
     */
    protected final int VIEW_ARTICLE = 0;
    protected final int VIEW_GOOD = 1;
    protected final int VIEW_CROSS = 2;
    protected final int VIEW_NOTHING = 3;

    /**
     * The constructor replaces this default with the model it is given, which is the caller's own
     * object, so loadMore's appends and total updates are visible to whoever else holds it.
     */
    private ArticleModel articleModel = new ArticleModel();
    private final View.OnClickListener analogClickListener;
    private final View.OnClickListener sortClickListener;
    private final BaseActivity mActivity;
    /**
     * Expanded state of each offer's extra-details panel, keyed by offer index (position minus
     * one) rather than by holder, so a recycled holder shows the state of the offer it is now
     * bound to. Entries are created as false on first bind and are never removed.
     */
    private Map<Integer, Boolean> openItems = new ArrayMap<>();
    /**
     * True only while the model has no offers; the list is then just the header and the
     * empty-result row. It is set once in the constructor and cleared by the show-analogs button,
     * and loadMore never sets it again.
     */
    private boolean isNeedShowEmpty = false;

    /**
     * sortClickListener is attached to the sort label above the first offer, and
     * analogClickListener to every analog row, whose view tag carries its CrossModel.
     */
    public SecondStepSearchAdapter(BaseActivity mActivity, ArticleModel articleModel, View.OnClickListener sortClickListener, View.OnClickListener analogClickListener) {
        this.mActivity = mActivity;
        this.sortClickListener = sortClickListener;
        this.analogClickListener = analogClickListener;
        this.articleModel = articleModel;
        // Empty-result mode is decided once, here, from the offer count alone; having analogs does
        // not prevent it.
        if (articleModel.goodsModelList.size() == 0) {
            isNeedShowEmpty = true;
        }
    }


    /**
     * Example with 3 offers, 2 analogs and the flag cleared: position 0 is the header, 1 to 3 are
     * offers because they are below 3 + 1, and 4 and 5 are analogs because they exceed 3. With the
     * flag set, position 1 becomes the empty-result row before the offer test is reached.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return VIEW_ARTICLE;
        } else if (position == 1 && isNeedShowEmpty) {
            return VIEW_NOTHING;
        } else if ((position > 0 && position < articleModel.goodsModelList.size() + 1)) {
            return VIEW_GOOD;
        } else if (position > articleModel.goodsModelList.size()) {
            return VIEW_CROSS;
        } else {
            return VIEW_ARTICLE;
        }

    }

    /**
     * Inflates one layout per row kind. getItemViewType yields only these four values, so the
     * trailing null is not reached through it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ARTICLE) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_second_step_article, parent, false);
            return new SecondStepSearchAdapter.ArticleViewHolder(itemView);
        } else if (viewType == VIEW_GOOD) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_second_step_good, parent, false);
            return new SecondStepSearchAdapter.GoodViewHolder(itemView);
        } else if (viewType == VIEW_CROSS) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_second_step_cross, parent, false);
            return new SecondStepSearchAdapter.CrossViewHolder(itemView);
        } else if (viewType == VIEW_NOTHING) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_second_step_nothing, parent, false);
            return new SecondStepSearchAdapter.NothingViewHolder(itemView);
        }
        return null;
    }

    /**
     * With the flag set the count is fixed at 2, the header plus the empty-result row, however
     * many analogs exist. Otherwise it is offers plus analogs plus the header, for example 3 + 2 +
     * 1 = 6.
     */
    @Override
    public int getItemCount() {

        if (isNeedShowEmpty) {
            return 2;
        } else {
            return articleModel.goodsModelList.size() + articleModel.crossModelList.size() + 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ArticleViewHolder) {
            ArticleViewHolder viewHolder = ((ArticleViewHolder) holder);

            viewHolder.desc.setText(articleModel.description);
            viewHolder.img.setTag(null);

            Glide.with(viewHolder.img.getContext())
                    .load(articleModel.preview)
                    .placeholder(R.drawable.ic_placeholder_camera)
                    .dontAnimate()
                    .into(viewHolder.img);

            // The title is the brand and the part number joined by a single space.
            viewHolder.title.setText(articleModel.brand + " " + articleModel.number);
            viewHolder.img.setTag(articleModel.full);
            viewHolder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the header image fetches feedback images for this brand and number
                    // and opens a gallery at index 0, each entry being a (preview, full) pair. If
                    // the response has no image list nothing opens, and a failed request is only
                    // logged.
                    new FeedbackArticleApi(viewHolder.itemView.getContext()).request(articleModel.brand, articleModel.number, new ICallBackTApi<FeedbackArticleModel>() {
                        @Override
                        public void onComplete(FeedbackArticleModel result) {
                            if (result.images != null) {
                                List<Pair<String, String>> images = new ArrayList<>();
                                for (FeedbackArticleModel.ImagesModel i : result.images) {
                                    images.add(new Pair<>(i.preview, i.full));
                                }
                                mActivity.newFragment(GalleryFragment.newInstance(images, 0), R.layout.fragment_image, true);
                            }
                        }

                        @Override
                        public void onException(RequestException e) {
                            Log.e(e);
                        }
                    });


                }
            });

            // The upload button depends on a profile stored as a serialized string under "profile"
            // in the shared preferences; Utils.fromString turns it back into a ProfileModel.
            String profile = Utils.getSharedPreferences(mActivity).getString("profile", null);

            if (profile != null) {
                try {
                    ProfileModel profileModel = (ProfileModel) Utils.fromString(profile);
                    Log.d("profile", profileModel.canAddArticleFeedback);
                    // The button is shown only when the profile allows article feedback and the
                    // model's isSetInApi flag is set; otherwise it is hidden, so a recycled header
                    // row does not keep an earlier state.
                    if (profileModel.canAddArticleFeedback && articleModel.isSetInApi) {
                        viewHolder.btn_add_img.setVisibility(View.VISIBLE);
                        viewHolder.btn_add_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mActivity.newFragment(AddPhotoFragment.newInstance(articleModel.brand, articleModel.number), R.layout.fragment_add_photo, true);
                            }
                        });
                    } else {
                        viewHolder.btn_add_img.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    viewHolder.btn_add_img.setVisibility(View.GONE);
                }

            }


        }


        if (holder instanceof GoodViewHolder) {

            GoodViewHolder viewHolder = (GoodViewHolder) holder;
            ((View) viewHolder.sort.getParent()).setVisibility(View.GONE);
            // The sort row is hidden first because holders are recycled. Only the first offer row,
            // at position 1, shows it, labelled with ArticleSearchApi.items at index nowSort.
            if (position == 1) {
                ((View) viewHolder.sort.getParent()).setVisibility(View.VISIBLE);
                viewHolder.sort.setOnClickListener(sortClickListener);
                viewHolder.sort.setText(ArticleSearchApi.items[ArticleSearchApi.nowSort]);
            }

            // Offer index: the header occupies position 0, so position 1 maps to offer 0.
            int pos = position - 1;

            ArticleModel.GoodsModel model = articleModel.goodsModelList.get(pos);
            viewHolder.marketName.setText(model.marketName);
            viewHolder.marketCity.setText("г. " + model.marketCity);
            viewHolder.priceOutCurOut.setText(model.humPriceOutCurOut + " " + articleModel.designation);


            // The availability badge has three cases. Trusted availability shows "наличие" on the
            // first colour. Otherwise a deadline of 0 shows "сегодня", and a positive deadline
            // shows the formatted humDeadline text; both of these use a second colour.
            if (model.isAvailabilityTrust) {

                viewHolder.isAvailabilityTrust.setText("наличие");
                viewHolder.isAvailabilityTrust.setBackgroundColor(Color.parseColor("#3eaa06"));

            } else if (!model.isAvailabilityTrust && model.deadline == 0) {
                viewHolder.isAvailabilityTrust.setText("сегодня");
                viewHolder.isAvailabilityTrust.setBackgroundColor(Color.parseColor("#f26c4c"));
            } else if (!model.isAvailabilityTrust && model.deadline > 0) {
                viewHolder.isAvailabilityTrust.setText(model.humDeadline);
                viewHolder.isAvailabilityTrust.setBackgroundColor(Color.parseColor("#f26c4c"));
            }


            // All stars are reset to forma_1, then the first round(avgRating) of them get ic_star.
            // For example, 3.6 rounds to 4, so stars one to four are filled and the fifth keeps
            // forma_1. A rating of 0 hides the rating row and shows the new_magazin label instead.
            if (articleModel.goodsModelList.get(pos).avgRating > 0) {
                for (ImageView star : viewHolder.stars) {
                    star.setImageResource(R.drawable.forma_1);
                }
                for (int i = 0; i < Math.round(articleModel.goodsModelList.get(pos).avgRating); i++) {
                    viewHolder.stars.get(i).setImageResource(R.drawable.ic_star);
                }
                ((View) viewHolder.rating.getParent()).setVisibility(View.VISIBLE);
                viewHolder.new_magazin.setVisibility(View.GONE);
                viewHolder.rating.setText(model.totalCount + " отзыва");


            } else {

                ((View) viewHolder.rating.getParent()).setVisibility(View.GONE);

                viewHolder.new_magazin.setVisibility(View.VISIBLE);
            }


            // A non-empty station name shows the station row, with an icon chosen from the line
            // colour string; an empty name hides the row.
            if (!model.subwayStation.isEmpty()) {
                viewHolder.subwayLineColor.setImageResource(getIconSubway(model.subwayLineColor));
                viewHolder.subwayStation.setText(model.subwayStation);
                ((View) viewHolder.subwayStation.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) viewHolder.subwayStation.getParent()).setVisibility(View.GONE);
            }
            viewHolder.availability.setText(model.humAvailability);

            if (model.alreadyUsedItem) {
                viewHolder.used.setVisibility(View.VISIBLE);
            } else {
                viewHolder.used.setVisibility(View.GONE);
            }

            // The text is the payment type label, two spaces, then the delivery estimate only when
            // hasDelivery is set. For example, type 1 with delivery price "300" gives "Предоплата
            // Доставка ≈ 300 " followed by the offer's designation. An unknown type with no
            // delivery leaves just the two spaces.
            viewHolder.delivery.setText(getStringPaymentType(model.paymentType) + "  " + (model.hasDelivery ? "Доставка ≈ " + model.humDeliveryPrice + " " + model.designation : ""));

            // The minimum-order line is hidden only when the formatted cost is the exact string
            // "0".
            if (model.humMinimalOrderCost.equals("0")) {
                viewHolder.minimalOrderCost.setVisibility(View.GONE);
            } else {
                viewHolder.minimalOrderCost.setVisibility(View.VISIBLE);
                viewHolder.minimalOrderCost.setText("Заказ от " + model.humMinimalOrderCost + " " + model.designation);
            }


            // The first bind of an offer records it as collapsed, so the map lookup just below
            // never yields null.
            if (openItems.get(pos) == null) {
                openItems.put(pos, false);
            }
            viewHolder.more.setVisibility(openItems.get(pos) ? View.VISIBLE : View.GONE);
            ((View) viewHolder.more.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap handler updates the stored flag from the panel's current visibility
                    // and then flips the panel, keeping the map and the view in step. It captures
                    // pos, the offer index at bind time.
                    if (viewHolder.more.getVisibility() == View.VISIBLE) {
                        openItems.put(pos, false);
                    } else {
                        openItems.put(pos, true);
                    }
                    viewHolder.more.setVisibility(viewHolder.more.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                }
            });

            // Only the last loaded offer carries the load-more footer. remaining is how many
            // offers the API reported that are not yet loaded, and the noun after it follows
            // Russian counting: 1 takes the first form, 2 to 4 the second, and anything else the
            // third.
            if (pos == articleModel.goodsModelList.size() - 1) {
                String end = "";
                int remaining = articleModel.totalGoodsCount - articleModel.goodsModelList.size();
                if (remaining == 1) {
                    end = " предложение";
                } else if (remaining == 2 || remaining == 3 || remaining == 4) {
                    end = " предложения";
                } else {
                    end = " предложений";
                }
                // The count is written into the button only when fewer than 10 remain; otherwise
                // the button text is not changed here. For example, 27 in total with 20 loaded
                // gives "Еще 7 предложений".
                if (articleModel.totalGoodsCount - articleModel.goodsModelList.size() < 10) {
                    viewHolder.btn_more.setText("Еще " + (articleModel.totalGoodsCount - articleModel.goodsModelList.size()) + end);
                }
                Log.d(articleModel.totalGoodsCount + " " + articleModel.goodsModelList.size());
                // The footer is hidden when nothing remains, which includes the total being at or
                // below the loaded count.
                if (articleModel.totalGoodsCount - articleModel.goodsModelList.size() <= 0) {
                    viewHolder.more_load.setVisibility(View.GONE);
                } else {
                    viewHolder.more_load.setVisibility(View.VISIBLE);
                }
                viewHolder.btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays hidden and the spinner shown until the request
                        // completes. onComplete and onException restore them.
                        viewHolder.btn_more.setVisibility(View.GONE);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        // Asks for the next 10 offers and no analogs; loadMore takes the offsets
                        // from the current list sizes.
                        loadMore(view.getContext(), 10, 0, viewHolder.btn_more, viewHolder.progressBar);
                    }
                });
            } else {
                viewHolder.more_load.setVisibility(View.GONE);
            }

            // Buy opens the shop fragment for this article with the chosen offer's reseller id,
            // distributor route id and formatted minimum order cost, looked up by the pos captured
            // at bind time.
            viewHolder.btn_bay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.newFragment(ShopFragment.newInstance(articleModel.number, articleModel.brand, articleModel.goodsModelList.get(pos).resellerId, articleModel.goodsModelList.get(pos).distributorRouteId, articleModel.goodsModelList.get(pos).humMinimalOrderCost), R.layout.fragment_shop, true);
                }
            });

        }

        if (holder instanceof CrossViewHolder) {

            CrossViewHolder viewHolder = (CrossViewHolder) holder;

            // Analog index: the header and all offers sit above the analogs, so with 3 offers
            // position 4 maps to analog 0.
            int pos = position - 1 - articleModel.goodsModelList.size();

            // Only the first analog row shows the section title, so it appears once above the
            // whole group.
            if (pos == 0) {
                viewHolder.title.setVisibility(View.VISIBLE);
            } else {
                viewHolder.title.setVisibility(View.GONE);
            }

            ArticleModel.CrossModel model = articleModel.crossModelList.get(pos);
            viewHolder.article.setText(model.brand + " " + model.number);
            viewHolder.desc.setText(model.description);

            // A price that is empty, or zero written as "0", "0.0" or "0.00", leaves the price
            // text blank. Otherwise it reads "от", the price and the article's designation.
            if (model.humPrice.isEmpty() || model.humPrice.equals("0") || model.humPrice.equals("0.00") || model.humPrice.equals("0.0")) {
                viewHolder.price.setText("");
            } else {
                viewHolder.price.setText("от " + model.humPrice + " " + articleModel.designation);
            }

            Glide.with(viewHolder.img.getContext())
                    .load(model.preview)
                    .placeholder(R.drawable.ic_placeholder_camera)
                    .dontAnimate()
                    .into(viewHolder.img);
            // The analog model is stored as the tag of the clickable area, so the one shared
            // analogClickListener can tell which analog was tapped.
            viewHolder.item_click.setTag(model);
            viewHolder.item_click.setOnClickListener(analogClickListener);

            // This follows the same footer logic as the offers, but for analogs. remaining is
            // totalCrossesCount minus the loaded analogs, and the label is set only when fewer
            // than 10 remain; for example, 2 remaining gives "Еще 2 аналога". The footer is hidden
            // when nothing remains.
            if (pos == articleModel.crossModelList.size() - 1) {
                viewHolder.more_load.setVisibility(View.VISIBLE);
                String end = "";
                int remaining = articleModel.totalCrossesCount - articleModel.crossModelList.size();
                if (remaining == 1) {
                    end = " аналог";
                } else if (remaining == 2 || remaining == 3 || remaining == 4) {
                    end = " аналога";
                } else {
                    end = " аналогов";
                }
                if (articleModel.totalCrossesCount - articleModel.crossModelList.size() < 10) {
                    viewHolder.btn_more.setText("Еще " + (articleModel.totalCrossesCount - articleModel.crossModelList.size()) + end);
                }
                if (articleModel.totalCrossesCount - articleModel.crossModelList.size() <= 0) {
                    viewHolder.more_load.setVisibility(View.GONE);
                } else {
                    viewHolder.more_load.setVisibility(View.VISIBLE);
                }
                viewHolder.btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.btn_more.setVisibility(View.GONE);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        // Asks for no further offers and the next 10 analogs.
                        loadMore(view.getContext(), 0, 10, viewHolder.btn_more, viewHolder.progressBar);
                    }
                });
            } else {
                viewHolder.more_load.setVisibility(View.GONE);
            }
        }


        if (holder instanceof NothingViewHolder) {
            NothingViewHolder nothingViewHolder = (NothingViewHolder) holder;
            // The show-analogs button only appears when the model has at least one analog.
            if (articleModel.crossModelList.size() == 0) {
                nothingViewHolder.btn_show_analog.setVisibility(View.GONE);
            } else {
                nothingViewHolder.btn_show_analog.setVisibility(View.VISIBLE);
            }
            nothingViewHolder.btn_show_analog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag and redrawing switches the count to 0 + analogs + 1.
                    // Because there are no offers, every position from 1 upward then becomes an
                    // analog row.
                    isNeedShowEmpty = false;
                    notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * Maps a line colour string to a bundled icon. Matching ignores case because the input is
     * lowercased first, and any value not listed falls back to the same icon as the first entry.
     */
    private int getIconSubway(String color) {
        color = color.toLowerCase();
        if (color.equals("0a6f20")) return R.drawable.subway0a6f20;
        if (color.equals("7f0000")) return R.drawable.subway7f0000;
        if (color.equals("ff7f00")) return R.drawable.subwayff7f00;
        if (color.equals("dfcc01")) return R.drawable.subwaydfcc01;
        if (color.equals("cd0506")) return R.drawable.subwaycd0506;
        if (color.equals("a4acbb")) return R.drawable.subwaya4acbb;
        if (color.equals("92007b")) return R.drawable.subway92007b;
        if (color.equals("072889")) return R.drawable.subway072889;
        if (color.equals("069cd3")) return R.drawable.subway069cd3;
        if (color.equals("31c1d3")) return R.drawable.subway31c1d3;
        if (color.equals("25aeab")) return R.drawable.subway25aeab;
        if (color.equals("8cce3a")) return R.drawable.subway8cce3a;
        if (color.equals("d6083b")) return R.drawable.subwayd6083b;
        if (color.equals("0078c9")) return R.drawable.subway0078c9;
        if (color.equals("009a49")) return R.drawable.subway009a49;
        if (color.equals("ea7125")) return R.drawable.subwayea7125;
        if (color.equals("702785")) return R.drawable.subway702785;
        if (color.equals("ed1b35")) return R.drawable.subwayed1b35;
        if (color.equals("dd0000")) return R.drawable.subwaydd0000;
        if (color.equals("44b85c")) return R.drawable.subway44b85c;
        if (color.equals("019340")) return R.drawable.subway019340;
        if (color.equals("ff0000")) return R.drawable.subwayff0000;
        if (color.equals("f11013")) return R.drawable.subwayf11013;
        if (color.equals("137cb5")) return R.drawable.subway137cb5;
        if (color.equals("12a300")) return R.drawable.subway12a300;
        return R.drawable.subway0a6f20;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Fetches one more page for the current brand, number and sort, using the loaded offer and
     * analog counts as offsets and countGoods and countCross as page sizes. Both returned lists
     * are appended, but each total is refreshed only for the kind actually requested, so a request
     * for 0 analogs leaves totalCrossesCount unchanged. btn_more and progressBar belong to the
     * footer that started the request.
     */
    private void loadMore(final Context context, final int countGoods, final int countCross, final Button btn_more, final ProgressBar progressBar) {
        new ArticleSearchApi(context).request(articleModel.brand, articleModel.number, ArticleSearchApi.nowSort, articleModel.goodsModelList.size(), countGoods, articleModel.crossModelList.size(), countCross, new ICallBackTApi<ArticleModel>() {
            @Override
            public void onComplete(ArticleModel result) {

                articleModel.goodsModelList.addAll(result.goodsModelList);
                articleModel.crossModelList.addAll(result.crossModelList);
                if (countGoods > 0) {
                    articleModel.totalGoodsCount = result.totalGoodsCount;
                }

                if (countCross > 0) {
                    articleModel.totalCrossesCount = result.totalCrossesCount;
                }

                // A full redraw is needed because appending offers shifts every analog position,
                // and each footer moves to the new last row.
                notifyDataSetChanged();
                btn_more.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);


            }

            @Override
            public void onException(RequestException e) {
                Log.e(e);
                // The button comes back, so the page can be asked for again.
                btn_more.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Maps payment type codes 1, 2 and 3 to Russian labels for prepayment, partial payment and
     * payment to the courier. Any other code gives an empty string, so the delivery text then
     * holds only the delivery part.
     */
    private String getStringPaymentType(int paymentType) {
        switch (paymentType) {
            case 1:
                return "Предоплата";
            case 2:
                return "Частичная оплата";
            case 3:
                return "Оплата курьеру";
            default:
                return "";
        }
    }


    /**
     * Views of an analog row. btn_more, more_load and progressBar make up the load-more footer,
     * which is shown only on the last analog.
     */
    public static class CrossViewHolder extends RecyclerView.ViewHolder {
        TextView desc, title, price, article;
        ImageView img;
        View item_click;
        Button btn_more;
        View more_load;
        ProgressBar progressBar;

        CrossViewHolder(View itemView) {
            super(itemView);
            item_click = itemView.findViewById(R.id.item_click);
            article = (TextView) itemView.findViewById(R.id.article);
            title = (TextView) itemView.findViewById(R.id.title);
            desc = (TextView) itemView.findViewById(R.id.desc);
            price = (TextView) itemView.findViewById(R.id.price);
            img = (ImageView) itemView.findViewById(R.id.img);
            btn_more = (Button) itemView.findViewById(R.id.btn_more);
            more_load = itemView.findViewById(R.id.more_load);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Views of an offer row. The five star images are added in order, so index i of stars is star
     * number i + 1; the row also has the same load-more footer trio as the analog row.
     */
    public static class GoodViewHolder extends RecyclerView.ViewHolder {
        TextView marketName;
        TextView priceOutCurOut;
        TextView isAvailabilityTrust;
        TextView rating;
        TextView marketCity;
        TextView new_magazin;
        List<ImageView> stars = new ArrayList<>();
        View more;
        TextView subwayStation;
        ImageView subwayLineColor;
        TextView availability;
        TextView delivery;
        private final View used;
        TextView minimalOrderCost;
        TextView sort;
        AppCompatButton btn_bay;
        Button btn_more;
        View more_load;
        ProgressBar progressBar;

        GoodViewHolder(View itemView) {
            super(itemView);
            sort = (TextView) itemView.findViewById(R.id.sort);
            marketName = (TextView) itemView.findViewById(R.id.marketName);
            priceOutCurOut = (TextView) itemView.findViewById(R.id.priceOutCurOut);
            isAvailabilityTrust = (TextView) itemView.findViewById(R.id.isAvailabilityTrust);
            rating = (TextView) itemView.findViewById(R.id.rating);
            new_magazin = (TextView) itemView.findViewById(R.id.new_magazin);
            marketCity = (TextView) itemView.findViewById(R.id.marketCity);
            stars.add((ImageView) itemView.findViewById(R.id.star1));
            stars.add((ImageView) itemView.findViewById(R.id.star2));
            stars.add((ImageView) itemView.findViewById(R.id.star3));
            stars.add((ImageView) itemView.findViewById(R.id.star4));
            stars.add((ImageView) itemView.findViewById(R.id.star5));
            more = itemView.findViewById(R.id.more);
            subwayStation = (TextView) itemView.findViewById(R.id.subwayStation);
            subwayLineColor = (ImageView) itemView.findViewById(R.id.subwayLineColor);
            availability = (TextView) itemView.findViewById(R.id.availability);
            delivery = (TextView) itemView.findViewById(R.id.delivery);
            used = itemView.findViewById(R.id.used);
            minimalOrderCost = (TextView) itemView.findViewById(R.id.minimalOrderCost);
            btn_bay = (AppCompatButton) itemView.findViewById(R.id.btn_bay);
            btn_more = (Button) itemView.findViewById(R.id.btn_more);
            more_load = itemView.findViewById(R.id.more_load);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Views of the header row. btn_add_img is the photo-upload button whose visibility follows the
     * stored profile.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        TextView desc, title;
        ImageView img;
        View btn_add_img;

        ArticleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            desc = (TextView) itemView.findViewById(R.id.desc);
            img = (ImageView) itemView.findViewById(R.id.img);
            btn_add_img = itemView.findViewById(R.id.btn_add_img);
        }
    }
    /**
     * Holds only the button that reveals the analogs when the search returned no offers.
     */
    public static class NothingViewHolder extends RecyclerView.ViewHolder {
        View btn_show_analog;

        NothingViewHolder(View itemView) {
            super(itemView);
            btn_show_analog = itemView.findViewById(R.id.btn_show_analog);
        }
    }
}
