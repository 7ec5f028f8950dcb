/*
 * Shows one order fetched by id. newInstance puts the id into the arguments, and onCreate reads it
 * back into orderId before onCreateView uses it for the title and for the OrderApi request. While
 * the request runs, the shared progress overlay is shown. On success MyOrderAdapter fills the
 * list; a failure, or an order without an id, hides the overlay and shows the error message as a
 * toast.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.MyOrderAdapter;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.OrderApi;
import ru.synovia.formycar.model.OrderModel;

/**
 * One order: its header, positions and totals.
 */
public class MyOrderFragment extends BaseFragment {

    private static final String ARG_ORDER_ID = "ORDER_ID";

    private String orderId;

    public static MyOrderFragment newInstance(String orderId) {
        MyOrderFragment fragment = new MyOrderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the title and the request always see the id.
        orderId = getArguments().getString(ARG_ORDER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle("Заказ № " + orderId);

        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_my_order, container, false);

        final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Both callbacks switch the overlay off, including the error path reached from onComplete.
        setProgressLayout(true);
        new OrderApi(getContext()).request(orderId, new ICallBackTApi<OrderModel>() {
            @Override
            public void onComplete(OrderModel data) {
                setProgressLayout(false);
                // An order that could not be read comes without an id.
                if (data.id == null) {
                    // Sends this case down the same path as a failed request, so the overlay is
                    // hidden and the message appears as a toast.
                    onException(new RequestException("Ошибка загрузки заказа"));
                    return;
                }
                recyclerView.setAdapter(new MyOrderAdapter(data, getBaseActivity()));
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                // The reply can arrive after the fragment has left its activity, when getContext
                // returns null; then the toast is skipped.
                if (getContext() != null)
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        return rootView;
    }
}
