/*
 * Lists the user's orders one page at a time. onCreateView sets up the list, its scroll listener
 * and the adapter, then loads the first page. loadList asks OrdersListApi for the page starting at
 * skip and appends whatever comes back. Scrolling near the end of the list and the adapter's
 * reload callback both call loadList again. The skip counter is shared by all these calls and only
 * grows, so each request continues where the last reply ended.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.MyOrdersAdapter;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.OrdersListApi;
import ru.synovia.formycar.core.EndlessRecyclerOnScrollListener;
import ru.synovia.formycar.core.InfinityRecycleAdapter;
import ru.synovia.formycar.model.MyOrdersModel;

/**
 * The user's orders, loaded page by page while scrolling.
 */
public class MyOrdersFragment extends BaseFragment {

    private MyOrdersAdapter mAdapter;
    /**
     * The offset of the next page to request.
     */
    private int skip = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("Мои заказы");

        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // current_page is not used; the position of the next page comes from skip.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadList();
            }
        });

        // The adapter starts with an empty list; onReload asks for the page at the current skip
        // again, because skip moves only after a successful reply.
        mAdapter = new MyOrdersAdapter(getBaseActivity(), new ArrayList<MyOrdersModel>(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void onReload() {
                loadList();
            }
        });
        recyclerView.setAdapter(mAdapter);

        // Shown only for the first page; every reply, success or failure, hides it.
        setProgressLayout(true);
        loadList();
        return rootView;
    }

    private void loadList() {
        new OrdersListApi(getContext()).request(skip, new ICallBackTApi<ArrayList<MyOrdersModel>>() {
            @Override
            public void onComplete(ArrayList<MyOrdersModel> data) {
                setProgressLayout(false);
                // skip advances by the number of orders received. After a first page of n orders,
                // the next request starts at n.
                skip += data.size();
                mAdapter.addItems(data);
                // A short page is the last one.
                if (data.size() < OrdersListApi.STEP)
                    mAdapter.setServerListSize(skip);
                // skip is still 0 here only when the first reply was empty, which is the one case
                // that shows the empty view.
                rootView.findViewById(R.id.empty).setVisibility(skip == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onException(RequestException e) {
                // skip is left unchanged, so the next loadList asks for the same page again.
                setProgressLayout(false);
            }
        });
    }

    @Override
    public void onResume() {
        // Highlights the orders entry of the drawer each time the screen resumes, whether or not
        // the kept view is reused.
        super.onResume();
        ((MainActivity) getActivity()).selectItemLeftMenu(R.id.order_left_menu);
    }
}
