/*
 * Shows one market's reviews, built from three requests: the review list from ReviewsApi, the
 * user's own review from ReviewApi.requestGet, and whether the user has orders there from
 * HasOrdersApi. Each successful response is passed into ReviewsAdapter and then calls
 * loadComplite. countLoad and nowLoad act as a counter: the spinners stop and the adapter is
 * attached or refreshed only when nowLoad reaches countLoad. onCreateView starts the list request
 * with countLoad set to 3, and onResume adds the other two. A swipe refresh runs all three again.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.ReviewsAdapter;
import ru.synovia.formycar.api.HasOrdersApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.ReviewApi;
import ru.synovia.formycar.api.ReviewsApi;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.ReviewModel;
import ru.synovia.formycar.model.ReviewsModel;

import trikita.log.Log;

public class RewiesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    private RecyclerView reviews;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ReviewsAdapter reviewsAdapter;
    private static final String MARKET = "MARKET";

    private MarketModel marketModel;

    /**
     * countLoad is how many successful loads the current round waits for, and 0 once a round has
     * finished; nowLoad counts how many have arrived.
     */
    private int countLoad = 3;
    private int nowLoad = 0;

    public static Fragment newInstance(MarketModel marketModel) {
        RewiesFragment fragment = new RewiesFragment();
        Bundle args = new Bundle();
        args.putSerializable(MARKET, marketModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            marketModel = (MarketModel) getArguments().getSerializable(MARKET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("Отзывы о магазине");

        if(isNoRotated())return rootView;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_reviews, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The fragment itself answers the pull-to-refresh gesture through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        reviews = rootView.findViewById(R.id.reviews);

        reviews.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        reviews.setLayoutManager(mLayoutManager);

        // Created here but attached to the list only in loadComplite, once all awaited data is in.
        reviewsAdapter = new ReviewsAdapter(getBaseActivity(), marketModel, marketModel.resellerId);

        setProgressLayout(true);
        // Three loads are expected: the list request below plus the two that onResume starts after
        // onCreateView.
        countLoad = 3;
        nowLoad = 0;

        new ReviewsApi(getContext()).request(marketModel.resellerId, 0, new ICallBackTApi<ReviewsModel>() {
            @Override
            public void onComplete(ReviewsModel response) {
                reviewsAdapter.setReviews(response);
                loadComplite();
            }

            @Override
            public void onException(RequestException throwable) {
                // A failure hides the progress layout but does not call loadComplite, so this
                // round does not reach its count and the adapter is neither attached nor refreshed
                // by it.
                setProgressLayout(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * With countLoad 3, the third call makes nowLoad 3 and completes the round. countLoad is then
     * set to 0 so onResume can tell the round has finished; nowLoad is reset by the caller that
     * starts the next round.
     */
    private void loadComplite() {
        ++nowLoad;
        if(nowLoad == countLoad) {
            setProgressLayout(false);
            mSwipeRefreshLayout.setRefreshing(false);

            countLoad = 0;

            // The first completed round attaches the adapter; later rounds only notify it of
            // changed data.
            if (reviews.getAdapter() == null)
                reviews.setAdapter(reviewsAdapter);
            else
                reviewsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("http onResume ReviewApi");
        // countLoad 0 means the previous round finished, so a later resume starts a round of its
        // two loads. If the first round from onCreateView is still running, its counts are kept
        // and these two loads join it.
        if (countLoad == 0) {
            countLoad = 2;
            nowLoad = 0;
        }

        setProgressLayout(true);
        new ReviewApi(getContext()).requestGet(marketModel.resellerId, new ICallBackTApi<ReviewModel>() {
            @Override
            public void onComplete(ReviewModel response) {
                reviewsAdapter.setMyReview(response);
                loadComplite();
            }

            @Override
            public void onException(RequestException throwable) {
                setProgressLayout(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });



        new HasOrdersApi(getContext()).request(marketModel.resellerId, new ICallBackTApi<Boolean>() {
            @Override
            public void onComplete(Boolean response) {
                reviewsAdapter.setHasOrder(response);
                loadComplite();
            }

            @Override
            public void onException(RequestException throwable) {
                setProgressLayout(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh waits for all three loads again, starting the count from zero.
        countLoad = 3;
        nowLoad = 0;
        new ReviewsApi(getContext()).request(marketModel.resellerId, 0, new ICallBackTApi<ReviewsModel>() {
            @Override
            public void onComplete(ReviewsModel response) {
                reviewsAdapter.setReviews(response);
                loadComplite();
            }

            // Refresh errors stop the spinner, and are logged and shown as a toast.
            @Override
            public void onException(RequestException throwable) {
                mSwipeRefreshLayout.setRefreshing(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        new ReviewApi(getContext()).requestGet(marketModel.resellerId, new ICallBackTApi<ReviewModel>() {
            @Override
            public void onComplete(ReviewModel response) {
                reviewsAdapter.setMyReview(response);
                loadComplite();
            }

            @Override
            public void onException(RequestException throwable) {
                mSwipeRefreshLayout.setRefreshing(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        new HasOrdersApi(getContext()).request(marketModel.resellerId, new ICallBackTApi<Boolean>() {
            @Override
            public void onComplete(Boolean response) {
                reviewsAdapter.setHasOrder(response);
                loadComplite();
            }

            @Override
            public void onException(RequestException throwable) {
                mSwipeRefreshLayout.setRefreshing(false);
                Log.e(throwable);
                Toast.makeText(mActivity, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
