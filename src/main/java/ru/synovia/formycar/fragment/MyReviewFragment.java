/*
 * Lets the user write or edit their review of one market. It shows the market's logo, name and
 * average rating above a five-star picker and a note field. Arguments from newInstance are read in
 * onCreate. onCreateView builds the views, then initReviewModel fills in any existing review. The
 * send button posts a new review, or puts an update when reviewModel holds one without an error.
 * The rating field is shared by initReviewModel, the star listener and the send button, and 0
 * means no star is chosen. The keyboard resize mode set while building the view is turned back to
 * pan in onStop.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.ReviewApi;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.ReviewModel;

import trikita.log.Log;

public class MyReviewFragment extends BaseFragment {

    /**
     * Bundle keys written by both newInstance methods and read back in onCreate.
     */
    private static final String ARG_MARKET = "param0";
    private static final String ARG_REVIEW = "param1";
    private static final String ARG_IS_NEED_REVIEWS = "param2";
    private static final String ARG_ORDER_NUMBER = "param3";
    /**
     * Stays 0 until a star is tapped or initReviewModel restores a saved rating, after which it is
     * 1 to 5; the send button refuses to send while it is 0.
     */
    int rating = 0;
    /**
     * Filled in onCreateView in the order my_star1 to my_star5, so index i is the star for rating
     * i + 1. starClickListener and initReviewModel both index it that way.
     */
    List<ImageView> myStars = new ArrayList<>();
    private MarketModel marketModel;
    private ReviewModel reviewModel;
    private boolean isNeedReviews;
    private String orderNumber;

    public MyReviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param marketModel Parameter 1.
     * @param reviewModel Parameter 2.
     * @return A new instance of fragment MyReviewFragment.
     */
    public static MyReviewFragment newInstance(MarketModel marketModel, ReviewModel reviewModel) {
        // The models are stored as Serializable values so they come back through getArguments in
        // onCreate.
        MyReviewFragment fragment = new MyReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MARKET, marketModel);
        args.putSerializable(ARG_REVIEW, reviewModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The two-argument overload leaves isNeedReviews false and orderNumber null.
     */
    public static MyReviewFragment newInstance(MarketModel marketModel, ReviewModel reviewModel, String orderNumber, boolean isNeedReviews) {
        MyReviewFragment fragment = new MyReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MARKET, marketModel);
        args.putSerializable(ARG_REVIEW, reviewModel);
        // isNeedReviews decides whether a successful send also opens the market's reviews list.
        args.putBoolean(ARG_IS_NEED_REVIEWS, isNeedReviews);
        args.putString(ARG_ORDER_NUMBER, orderNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads marketModel without a null check, so the fragment has to be built
        // through a newInstance method for the screen to work.
        if (getArguments() != null) {
            marketModel = (MarketModel) getArguments().getSerializable(ARG_MARKET);
            reviewModel = (ReviewModel) getArguments().getSerializable(ARG_REVIEW);
            isNeedReviews = getArguments().getBoolean(ARG_IS_NEED_REVIEWS);
            orderNumber = getArguments().getString(ARG_ORDER_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the note field and
        // send button stay reachable; onStop sets ADJUST_PAN again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setTitle("Написать отзыв");

        // When isNoRotated is true, the existing rootView is returned as it is, and the inflation
        // and listener setup below are skipped.
        if (isNoRotated()) return rootView;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_review, container, false);

        List<ImageView> stars = new ArrayList<>();
        View ratingLayout = rootView.findViewById(R.id.rating_layout);
        TextView marketName = rootView.findViewById(R.id.marketName);
        TextView newMagazin = rootView.findViewById(R.id.new_magazin);
        TextView ratingText = rootView.findViewById(R.id.rating);
        ImageView shopImage = rootView.findViewById(R.id.img_shop);
        stars.add((ImageView) rootView.findViewById(R.id.star1));
        stars.add((ImageView) rootView.findViewById(R.id.star2));
        stars.add((ImageView) rootView.findViewById(R.id.star3));
        stars.add((ImageView) rootView.findViewById(R.id.star4));
        stars.add((ImageView) rootView.findViewById(R.id.star5));
        marketName.setText(marketModel.name);
        Glide.with(mActivity).load(marketModel.logo).placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(shopImage);
        // The market's own rating row: all five stars are first reset to empty, then the first
        // round(avgRating) are filled. For example, 3.6 rounds to 4, so stars 1 to 4 are filled.
        if (marketModel.avgRating > 0) {
            for (ImageView star : stars) {
                star.setImageResource(R.drawable.forma_1);
            }
            for (int i = 0; i < Math.round(marketModel.avgRating); i++) {
                stars.get(i).setImageResource(R.drawable.ic_star);
            }
            ratingLayout.setVisibility(View.VISIBLE);
            newMagazin.setVisibility(View.GONE);
            ratingText.setText(marketModel.totalCount + " отзывов");
        } else {
            ratingLayout.setVisibility(View.GONE);
            newMagazin.setVisibility(View.VISIBLE);
        }


        // The order of these adds is what maps list index to rating value.
        myStars.add((ImageView) rootView.findViewById(R.id.my_star1));
        myStars.add((ImageView) rootView.findViewById(R.id.my_star2));
        myStars.add((ImageView) rootView.findViewById(R.id.my_star3));
        myStars.add((ImageView) rootView.findViewById(R.id.my_star4));
        myStars.add((ImageView) rootView.findViewById(R.id.my_star5));

        for (View star : myStars) {
            star.setOnClickListener(starClickListener);
        }

        // Must run after rootView is inflated and myStars is filled, because it indexes myStars
        // and looks up the note field.
        initReviewModel();

        final ReviewApi reviewApi = new ReviewApi(getContext());
        rootView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btn) {
                // Checks run in order: the rating first, then the trimmed note. Either failure
                // shows a toast and sends nothing.
                if (rating == 0) {
                    Toast.makeText(getContext(), "Необходимо указать оценку!", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String note = ((EditText) rootView.findViewById(R.id.note)).getText().toString().trim();
                if (note.isEmpty()) {
                    Toast.makeText(getContext(), "Отзыв не может быть пустым!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress layout is shown and the button disabled so a second tap cannot send
                // twice; both callbacks turn them back.
                setProgressLayout(true);
                btn.setEnabled(false);
                // With no review, or one whose error is non-empty, a new review is created.
                // Otherwise the existing one is updated through requestPut with the same reseller
                // id, rating and note.
                if (reviewModel == null || !reviewModel.error.isEmpty())
                    reviewApi.requestPost(marketModel.resellerId, rating, note, new ICallBackTApi<ReviewModel>() {
                        @Override
                        public void onComplete(ReviewModel response) {
                            setProgressLayout(false);
                            btn.setEnabled(true);
                            // On success the user goes back to the previous screen, and the
                            // reviews list is opened only when isNeedReviews was passed as true.
                            getBaseActivity().backFragmet();
                            if (isNeedReviews)
                                getBaseActivity().newFragment(RewiesFragment.newInstance(marketModel), R.layout.fragment_reviews, true);
                        }

                        @Override
                        public void onException(RequestException throwable) {
                            setProgressLayout(false);
                            btn.setEnabled(true);
                            Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    });

                else {
                    // Same success and failure handling as the create branch, only through
                    // requestPut.
                    reviewApi.requestPut(marketModel.resellerId, rating, note, new ICallBackTApi<ReviewModel>() {
                        @Override
                        public void onComplete(ReviewModel response) {
                            setProgressLayout(false);
                            btn.setEnabled(true);
                            getBaseActivity().backFragmet();
                            if (isNeedReviews)
                                getBaseActivity().newFragment(RewiesFragment.newInstance(marketModel), R.layout.fragment_reviews, true);
                        }

                        @Override
                        public void onException(RequestException throwable) {
                            setProgressLayout(false);
                            btn.setEnabled(true);
                            Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

        return rootView;
    }

    /**
     * A null reviewModel only switches the progress layout on. A review with an empty error counts
     * as existing: its stars and note are filled in and the title says edit. A non-empty error
     * keeps the write title and puts orderNumber into the note field.
     */
    public void initReviewModel() {
        if (reviewModel == null) {
            setProgressLayout(true);
        } else {
            if (reviewModel.error.isEmpty()) {
                // Sets rating to the saved value as it fills stars; a saved rating of 3 runs i =
                // 0, 1, 2 and leaves rating = 3.
                for (int i = 0; i < reviewModel.rating; i++) {
                    myStars.get(i).setImageResource(R.drawable.ic_star);
                    rating = i + 1;
                }
                ((EditText) rootView.findViewById(R.id.note)).setText(reviewModel.note);
            }

            Log.d("orderNumber", orderNumber);
            if (reviewModel.error.isEmpty()) {
                setTitle("Изменить отзыв");
            } else {
                setTitle("Написать отзыв");
                ((EditText) rootView.findViewById(R.id.note)).setText(orderNumber);
            }
        }
    }

    /**
     * Each tap clears all five stars, sets rating from the tapped star's id, and fills stars up to
     * it. Tapping my_star3 gives rating 3 and fills indexes 0 to 2. A view id not in the switch
     * leaves the previous rating.
     */
    View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (ImageView star : myStars) {
                star.setImageResource(R.drawable.forma_1);
            }
            switch (v.getId()) {
                case R.id.my_star1:
                    rating = 1;
                    break;
                case R.id.my_star2:
                    rating = 2;
                    break;
                case R.id.my_star3:
                    rating = 3;
                    break;
                case R.id.my_star4:
                    rating = 4;
                    break;
                case R.id.my_star5:
                    rating = 5;
                    break;
            }
            for (int i = 0; i < rating; i++) {
                myStars.get(i).setImageResource(R.drawable.ic_star);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Puts back the pan mode so screens shown after this one do not keep the resize behaviour.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
