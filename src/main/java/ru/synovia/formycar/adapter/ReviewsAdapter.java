/*
 * Feeds a RecyclerView with a market's review screen: a market header, an optional block for the
 * user's own review, a per-star summary with a write-review button, one row per loaded review, and
 * a load-more row. The caller passes the review page and the user's own review through setReviews
 * and setMyReview before the list lays out, because counting and typing rows read both. The offset
 * field shifts every review row down by one when the own-review block is shown, and getItemCount,
 * getItemViewType and onBindViewHolder all compute positions from it. Votes go through
 * setUsefulness and extra pages through loadMore, and both change the shared review list and then
 * redraw it.
 */
package ru.synovia.formycar.adapter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.ReviewsApi;
import ru.synovia.formycar.api.UsefulnessApi;
import ru.synovia.formycar.fragment.EnterFragment;
import ru.synovia.formycar.fragment.MyReviewFragment;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.RatingModel;
import ru.synovia.formycar.model.ReviewModel;
import ru.synovia.formycar.model.ReviewsModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class ReviewsAdapter extends RecyclerView.Adapter {
    /**
     * Row type codes returned by getItemViewType and matched in onCreateViewHolder; the values
     * only need to be distinct.
     */
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_MY_REVIEW = 1;
    private static final int VIEW_HEADER_2 = 3;

    private static final int VIEW_REVIEW = 4;
    private static final int VIEW_LOAD_MORE = 6;
    /**
     * Whether the user may write a review here. It stays null until setHasOrder is called, and the
     * write-review click unboxes it, so it has to be set before that button can be pressed.
     */
    private Boolean mHasOrder = null;
    /**
     * Number of rows before the summary header's successor minus one: 1 for the market header
     * alone, 2 when the own-review block also shows. The summary header sits at position offset
     * and reviews start at offset + 1.
     */
    private int offset = 1;
    private MarketModel mMarketModel;
    private int mResellerId;
    private ReviewModel mReviewModel;
    /**
     * Loaded page of other users' reviews; loadMore appends to its ratingModels and the vote
     * handlers change its entries in place.
     */
    private ReviewsModel mReviewsModel;
    private BaseActivity mActivity;

    public ReviewsAdapter(BaseActivity activity, MarketModel marketModel, int resellerId) {
        mActivity = activity;
        mMarketModel = marketModel;
        mResellerId = resellerId;
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list after changing the data.
     */
    public void setReviews(ReviewsModel reviewsModel) {
        mReviewsModel = reviewsModel;
    }

    public ReviewsModel getReviews() {
        return mReviewsModel;
    }

    /**
     * An empty error string marks a real own review, which gets its own row and moves everything
     * below down by one. A null model or one with an error sets offset back to 1.
     */
    public void setMyReview(ReviewModel reviewModel) {
        mReviewModel = reviewModel;
        if (mReviewModel != null && mReviewModel.error.isEmpty()) {
            offset = 2;
        } else {
            offset = 1;
        }
    }

    public ReviewModel getMyReview() {
        return mReviewModel;
    }

    public void setHasOrder(Boolean hasOrder) {
        mHasOrder = hasOrder;
    }

    public Boolean getHasOrder() {
        return mHasOrder;
    }

    @Override
    public int getItemCount() {
        // The 2 covers the market header and the load-more row; offset already covers the summary
        // header and any own-review row. Example: 5 reviews, no own review gives 1 + 5 + 2 = 8
        // rows.
        return offset + mReviewsModel.ratingModels.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return VIEW_HEADER;
        // Position 1 holds the own review when there is one, otherwise the summary header.
        if (position == 1) {
            if (mReviewModel.error.isEmpty())
                return VIEW_MY_REVIEW;
            else
                return VIEW_HEADER_2;
        }
        // With an own review, offset is 2 and the summary header moves to position 2.
        if (position == offset && mReviewModel.error.isEmpty())
            return VIEW_HEADER_2;
        // Position offset is already taken by the summary header in both layouts, so reviews in
        // effect run from offset + 1 to offset + size. Example: offset 2 and 3 reviews put them at
        // 3, 4 and 5, with load-more at 6.
        if (position > offset - 1 && position <= mReviewsModel.ratingModels.size() + offset)
            return VIEW_REVIEW;
        if (position == offset + mReviewsModel.ratingModels.size() + 1)
            return VIEW_LOAD_MORE;

        // Fallback for positions past the counted rows.
        return VIEW_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviews_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == VIEW_MY_REVIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviews_my_review, parent, false);
            return new MyReviewViewHolder(view);
        } else if (viewType == VIEW_HEADER_2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviews_header_2, parent, false);
            return new Header2ViewHolder(view);
        } else if (viewType == VIEW_REVIEW) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviews_other_review, parent, false);
            return new ReviewViewHolder(view);
        } else if (viewType == VIEW_LOAD_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviews_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        }
        // getItemViewType only produces the five types above, so this is not reached by the shown
        // code.
        return null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so the branches below reset visibility, images and listeners they
        // may have set for an earlier row.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.marketName.setText(mMarketModel.name);
            Glide.with(mActivity).load(mMarketModel.logo).placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(headerHolder.img_shop);

            // Рекомендовано 4MC
            if (mMarketModel.is4MCRecommended) {
                headerHolder.is4MCRecommended.setVisibility(View.VISIBLE);
                headerHolder.is4MCRecommended.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("4MyCar рекомендует!");
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            } else {
                headerHolder.is4MCRecommended.setVisibility(View.GONE);
            }

            if (mMarketModel.avgRating > 0f) {
                // All five stars are reset to the empty image first, then the first
                // round(avgRating) are filled; 3.5 rounds to 4 filled stars.
                for (ImageView im : headerHolder.stars) im.setImageResource(R.drawable.forma_1);
                for (int i = 0; i < Math.round(mMarketModel.avgRating); i++)
                    headerHolder.stars.get(i).setImageResource(R.drawable.ic_star);

                headerHolder.rating_layout.setVisibility(View.VISIBLE);
                headerHolder.new_magazin.setVisibility(View.GONE);

                // Shows the total review count next to the stars.
                headerHolder.rating.setText(mMarketModel.totalCount + " отзывов");
            } else {
                headerHolder.rating_layout.setVisibility(View.GONE);
                // With no positive average rating, the stars and count are hidden and the
                // new_magazin label is shown instead.
                headerHolder.new_magazin.setVisibility(View.VISIBLE);
            }
        }

        if (holder instanceof MyReviewViewHolder) {
            MyReviewViewHolder myReviewHolder = (MyReviewViewHolder) holder;

            // Status 0, 1 and 2 pick the moderation, published and rejected badges; any other
            // value leaves the image as it was.
            if (mReviewModel.error.isEmpty()) {
                if (mReviewModel.status == 2)
                    myReviewHolder.status.setImageResource(R.drawable.rejected);
                if (mReviewModel.status == 0)
                    myReviewHolder.status.setImageResource(R.drawable.moderation);
                if (mReviewModel.status == 1)
                    myReviewHolder.status.setImageResource(R.drawable.published);

                for (ImageView im : myReviewHolder.stars) im.setImageResource(R.drawable.forma_1);
                for (int i = 0; i < mReviewModel.rating; i++)
                    myReviewHolder.stars.get(i).setImageResource(R.drawable.ic_star);

                myReviewHolder.note.setText(mReviewModel.note);
                myReviewHolder.useful.setText("Ваш отзыв считают полезным - " + mReviewModel.useful + " человек");
                // useless is kept as a non-positive count (votes decrement it), so it is negated
                // for display: -3 shows as 3.
                myReviewHolder.useless.setText("Бесполезным - " + mReviewModel.useless * -1 + " человек");

                // A market reply locks editing, by disabling and fading the edit button, and is
                // shown under the review.
                if (mReviewModel.comments != null) {
                    myReviewHolder.edit_review.setEnabled(false);
                    myReviewHolder.edit_review.setAlpha(0.5f);

                    myReviewHolder.comment_layout.setVisibility(View.VISIBLE);
                    myReviewHolder.marketName.setText(mMarketModel.name);
                    myReviewHolder.comment.setText(mReviewModel.comments);
                } else {
                    myReviewHolder.comment_layout.setVisibility(View.GONE);
                }

                myReviewHolder.edit_review.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.newFragment(MyReviewFragment.newInstance(mMarketModel, mReviewModel), R.layout.fragment_my_review, true);
                    }
                });
            }
        }

        if (holder instanceof Header2ViewHolder) {
            Header2ViewHolder header2Holder = (Header2ViewHolder) holder;

            // Count at index i is shown on the rating(i+1) label, so the array is expected to hold
            // five entries.
            header2Holder.rating1.setText(mReviewsModel.separateRatingCounts[0] + " отзывов");
            header2Holder.rating2.setText(mReviewsModel.separateRatingCounts[1] + " отзывов");
            header2Holder.rating3.setText(mReviewsModel.separateRatingCounts[2] + " отзывов");
            header2Holder.rating4.setText(mReviewsModel.separateRatingCounts[3] + " отзывов");
            header2Holder.rating5.setText(mReviewsModel.separateRatingCounts[4] + " отзывов");

            // The write-review button is shown only when the user has no own review of their own.
            if (mReviewModel.error.isEmpty()) {
                header2Holder.btn_reviews.setVisibility(View.GONE);
            } else {
                header2Holder.btn_reviews.setVisibility(View.VISIBLE);
            }
            header2Holder.btn_reviews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Users with an order go straight to the review form; others get a dialog
                    // explaining the purchase requirement.
                    if (mHasOrder) {
                        mActivity.newFragment(MyReviewFragment.newInstance(mMarketModel, mReviewModel), R.layout.fragment_my_review, true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("Отзывы могут отправлять только покупатели, совершившие покупку в данном магазине через 4MyCar");
                        // The stored token decides the positive label: an empty token offers to
                        // sign in, otherwise it just says Ok.
                        builder.setPositiveButton(Utils.getSharedPreferences(mActivity).getString(Utils

                                .STORAGE_FIELD_TOKEN, "").length() == 0 ? "Авторизоваться" : "Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                // The token is read again at click time, and the sign-in screen
                                // opens only if it is still empty.
                                if (Utils.getSharedPreferences(mActivity).getString(Utils
                                        .STORAGE_FIELD_TOKEN, "").length() == 0) {
                                    mActivity.newFragment(EnterFragment.newInstance(true), R.layout.fragment_enter, true);
                                }
                            }
                        });
                        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

        }

        if (holder instanceof ReviewViewHolder) {
            ReviewViewHolder reviewHolder = (ReviewViewHolder) holder;
            // List index is position - offset - 1; with offset 1, position 2 maps to the first
            // review.
            RatingModel ratingModel = mReviewsModel.ratingModels.get(position - offset - 1);
            for (ImageView im : reviewHolder.stars) im.setImageResource(R.drawable.forma_1);
            for (int i = 0; i < ratingModel.rating; i++)
                reviewHolder.stars.get(i).setImageResource(R.drawable.ic_star);

            reviewHolder.note.setText(ratingModel.note);
            reviewHolder.mobile.setText(ratingModel.mobile);
            reviewHolder.data.setText(ratingModel.updateTime);
            reviewHolder.useful.setText("Да " + ratingModel.useful);
            reviewHolder.useless.setText("Нет " + ratingModel.useless * -1);

            // Drops vote handlers left from whatever row this recycled holder showed before.
            reviewHolder.useful.setOnClickListener(null);
            reviewHolder.useless.setOnClickListener(null);

            // A recorded vote (1 or -1) bolds the chosen label and leaves both labels without
            // handlers, so the user cannot vote twice.
            if (ratingModel.establishedUsefulness == 1) {
                reviewHolder.useful.setTypeface(null, Typeface.BOLD);
                reviewHolder.useless.setTypeface(null, Typeface.NORMAL);
            } else if (ratingModel.establishedUsefulness == -1) {
                reviewHolder.useful.setTypeface(null, Typeface.NORMAL);
                reviewHolder.useless.setTypeface(null, Typeface.BOLD);
            } else {
                // With no vote recorded, each label gets a handler carrying its vote sign and the
                // review's list index.
                setUsefulness(mResellerId, reviewHolder.useful, ratingModel.userId, +1, position - offset
                        - 1);
                setUsefulness(mResellerId, reviewHolder.useless, ratingModel.userId, -1, position - offset
                        - 1);
                reviewHolder.useless.setTypeface(null, Typeface.NORMAL);
                reviewHolder.useful.setTypeface(null, Typeface.NORMAL);
            }

            if (mReviewsModel.ratingModels.get(position - offset - 1).comments == null) {
                reviewHolder.comment_layout.setVisibility(View.GONE);
            } else {
                reviewHolder.comment_layout.setVisibility(View.VISIBLE);
                reviewHolder.marketName.setText(mMarketModel.name);
                reviewHolder.comment.setText(mReviewsModel.ratingModels.get(position - offset - 1).comments);
            }
        }

        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;

            // remaining = ratingsCount minus loaded reviews. Under 10 the button shows the exact
            // number with the Russian plural: 1 takes отзыв, 2 to 4 take отзыва, others отзывов; 3
            // gives "Еще 3 отзыва". At 10 or more the layout's own text stays.
            if (mReviewsModel.ratingsCount - mReviewsModel.ratingModels.size() < 10) {
                loadMoreHolder.btn_more.setText("Еще " + (mReviewsModel.ratingsCount - mReviewsModel
                        .ratingModels.size()) + (((mReviewsModel.ratingsCount - mReviewsModel.ratingModels
                        .size()) == 1) ?
                        " отзыв" : (((mReviewsModel.ratingsCount - mReviewsModel.ratingModels.size()) == 2
                        || (mReviewsModel.ratingsCount - mReviewsModel.ratingModels.size()) == 3 || (mReviewsModel
                        .ratingsCount - mReviewsModel.ratingModels.size()) == 4) ? " отзыва" : " отзывов")));
            }

            // Once nothing is left to load, the button's parent container is hidden rather than
            // the button alone.
            if (mReviewsModel.ratingsCount - mReviewsModel.ratingModels.size() <= 0) {
                ((View) loadMoreHolder.btn_more.getParent()).setVisibility(View.GONE);
            }
            loadMoreHolder.btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Swaps the button for the progress bar until loadMore's callback swaps them
                    // back.
                    loadMoreHolder.btn_more.setVisibility(View.GONE);
                    loadMoreHolder.progressBar.setVisibility(View.VISIBLE);
                    loadMore(loadMoreHolder.btn_more, loadMoreHolder.progressBar);
                }
            });
        }
    }

    /**
     * Attaches a vote handler to one label. position is an index into mReviewsModel.ratingModels
     * fixed at bind time; loadMore only appends, so earlier indexes stay valid.
     */
    private void setUsefulness(final int mResellerId, final TextView voteButton, final int userId,
                               final int usefulness, final int position) {
        // A new API object is made on each call, including the rebinding after every redraw.
        final UsefulnessApi usefulnessApi = new UsefulnessApi<>(mActivity);
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored token, voting is refused with a dialog and no request is sent.
                if (Utils.getSharedPreferences(mActivity).getString(Utils.STORAGE_FIELD_TOKEN, "")
                        .isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("Доступно только зарегистрированным пользователям");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return;
                }

                // The vote is recorded before the request returns and the list redrawn, so the
                // rebind already bolds the choice and strips both handlers, blocking repeat taps.
                mReviewsModel.ratingModels.get(position).establishedUsefulness = usefulness;
                voteButton.setOnClickListener(null);
                notifyDataSetChanged();
                usefulnessApi.request(mResellerId, userId, usefulness, new ICallBackTApi<String>() {
                    @Override
                    public void onComplete(String response) {
                        // On success the tally moves by the vote: useful goes up by one, and
                        // useless goes down by one because it is stored negative.
                        voteButton.setTypeface(null, Typeface.BOLD);
                        if (usefulness == 1)
                            mReviewsModel.ratingModels.get(position).useful++;

                        if (usefulness == -1)
                            mReviewsModel.ratingModels.get(position).useless--;

                        mReviewsModel.ratingModels.get(position).establishedUsefulness = usefulness;
                        voteButton.setOnClickListener(null);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onException(RequestException ex) {
                        // On failure the vote is cleared and the handler reattached; the redraw
                        // then rebinds the row with handlers on both labels again.
                        mReviewsModel.ratingModels.get(position).establishedUsefulness = 0;
                        setUsefulness(mResellerId, voteButton, userId, usefulness, position);
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Fetches the next page and appends it; btn_more and progressBar are the load-more row's views
     * and are restored on both success and failure.
     */
    private void loadMore(final Button btn_more, final ProgressBar progressBar) {
        ReviewsApi reviewsApi = new ReviewsApi<>(mActivity);
        // Passes how many reviews are already loaded along with the reseller id.
        reviewsApi.request(mResellerId, mReviewsModel.ratingModels.size(), new ICallBackTApi<ReviewsModel>() {
            @Override
            public void onComplete(ReviewsModel response) {
                // Appended reviews land after the existing rows, so earlier list indexes and
                // positions keep their meaning.
                mReviewsModel.ratingModels.addAll(response.ratingModels);
                notifyDataSetChanged();
                btn_more.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onException(RequestException ex) {
                // Errors are logged and shown as a short toast, and the loaded list is left
                // unchanged so the user can retry.
                Log.e(ex);
                Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                btn_more.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Holder for the market header row; stars holds star1 to star5 in order, so index i is star i
     * + 1.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View rating_layout;
        TextView marketName;
        TextView new_magazin;
        TextView rating;
        ImageView img_shop;
        ImageView is4MCRecommended;
        List<ImageView> stars = new ArrayList<>();

        HeaderViewHolder(View itemView) {
            super(itemView);

            rating_layout = itemView.findViewById(R.id.rating_layout);
            marketName = itemView.findViewById(R.id.marketName);
            new_magazin = itemView.findViewById(R.id.new_magazin);
            rating = itemView.findViewById(R.id.rating);
            img_shop = itemView.findViewById(R.id.img_shop);
            is4MCRecommended = itemView.findViewById(R.id.is4MCRecommended);
            stars.add((ImageView) itemView.findViewById(R.id.star1));
            stars.add((ImageView) itemView.findViewById(R.id.star2));
            stars.add((ImageView) itemView.findViewById(R.id.star3));
            stars.add((ImageView) itemView.findViewById(R.id.star4));
            stars.add((ImageView) itemView.findViewById(R.id.star5));
        }
    }

    /**
     * Holder for the own-review row, with the same five-star list plus status badge, vote counts,
     * edit button and market reply views.
     */
    public static class MyReviewViewHolder extends RecyclerView.ViewHolder {

        List<ImageView> stars = new ArrayList<>();
        private final ImageView status;
        private final TextView note;
        private final TextView useful;
        private final TextView useless;
        private final TextView edit_review;
        TextView marketName;
        TextView comment;
        private final View comment_layout;

        MyReviewViewHolder(View itemView) {
            super(itemView);

            stars.add((ImageView) itemView.findViewById(R.id.star1));
            stars.add((ImageView) itemView.findViewById(R.id.star2));
            stars.add((ImageView) itemView.findViewById(R.id.star3));
            stars.add((ImageView) itemView.findViewById(R.id.star4));
            stars.add((ImageView) itemView.findViewById(R.id.star5));
            status = itemView.findViewById(R.id.status);
            note = itemView.findViewById(R.id.note);
            useful = itemView.findViewById(R.id.useful);
            useless = itemView.findViewById(R.id.useless);
            edit_review = itemView.findViewById(R.id.edit_review);
            marketName = itemView.findViewById(R.id.market_name);
            comment = itemView.findViewById(R.id.comment);
            comment_layout = itemView.findViewById(R.id.comment_layout);
        }
    }

    /**
     * Holder for the summary row: one count label per star level and the write-review button.
     */
    public static class Header2ViewHolder extends RecyclerView.ViewHolder {

        TextView rating1;
        TextView rating2;
        TextView rating3;
        TextView rating4;
        TextView rating5;
        private final View btn_reviews;

        Header2ViewHolder(View itemView) {
            super(itemView);

            rating1 = itemView.findViewById(R.id.rating1);
            rating2 = itemView.findViewById(R.id.rating2);
            rating3 = itemView.findViewById(R.id.rating3);
            rating4 = itemView.findViewById(R.id.rating4);
            rating5 = itemView.findViewById(R.id.rating5);
            btn_reviews = itemView.findViewById(R.id.btn_reviews);
        }
    }

    /**
     * Holder for another user's review row; useful and useless double as vote buttons.
     */
    public static class ReviewViewHolder extends RecyclerView.ViewHolder {

        private final TextView note;
        private final TextView mobile;
        private final TextView data;
        private final TextView useful;
        private final TextView useless;
        List<ImageView> stars = new ArrayList<>();
        TextView marketName;
        TextView comment;
        private final View comment_layout;

        ReviewViewHolder(View itemView) {
            super(itemView);

            note = itemView.findViewById(R.id.note);
            mobile = itemView.findViewById(R.id.mobile);
            data = itemView.findViewById(R.id.data);
            useful = itemView.findViewById(R.id.useful);
            useless = itemView.findViewById(R.id.useless);
            stars.add((ImageView) itemView.findViewById(R.id.star1));
            stars.add((ImageView) itemView.findViewById(R.id.star2));
            stars.add((ImageView) itemView.findViewById(R.id.star3));
            stars.add((ImageView) itemView.findViewById(R.id.star4));
            stars.add((ImageView) itemView.findViewById(R.id.star5));

            marketName = itemView.findViewById(R.id.market_name);
            comment = itemView.findViewById(R.id.comment);
            comment_layout = itemView.findViewById(R.id.comment_layout);
        }
    }

    /**
     * Holder for the load-more row with its button and the progress bar shown during a fetch.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        Button btn_more;
        View more_load;
        ProgressBar progressBar;

        LoadMoreViewHolder(View itemView) {
            super(itemView);

            btn_more = itemView.findViewById(R.id.btn_more);
            more_load = itemView.findViewById(R.id.more_load);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
