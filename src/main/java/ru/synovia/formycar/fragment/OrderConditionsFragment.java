package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.synovia.formycar.R;

/**
 * Shows the conditions text of a single order, with the order id in the title.
 */
public class OrderConditionsFragment extends BaseFragment {

    /**
     * The key is the literal "param1". onCreate reads it through the same constant, so only the
     * constant needs to stay consistent.
     */
    private static final String CONDITIONS = "param1";
    private static final String ORDER_ID = "ORDER_ID";

    private String conditions;
    private String orderId;

    public OrderConditionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param conditions Parameter 1.
     * @param orderId    Parameter OrderId.
     * @return A new instance of fragment OrderConditionsFragment.
     */
    public static OrderConditionsFragment newInstance(String conditions, String orderId) {
        OrderConditionsFragment fragment = new OrderConditionsFragment();
        Bundle args = new Bundle();
        args.putString(CONDITIONS, conditions);
        args.putString(ORDER_ID, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            conditions = getArguments().getString(CONDITIONS);
            orderId = getArguments().getString(ORDER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the isNoRotated() check, so the title is refreshed even when the cached view
        // is returned. A null orderId shows as "null".
        setTitle("Заказа № " + orderId);

        if (isNoRotated()) {
            return rootView;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_order_conditions, container, false);

        ((TextView)rootView.findViewById(R.id.conditions)).setText(conditions);

        return rootView;
    }

}
