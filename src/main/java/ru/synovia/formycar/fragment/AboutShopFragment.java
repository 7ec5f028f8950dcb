/*
 * Shows a reseller's conditions and photos from a MarketModel that the caller passes in. The model
 * travels as a serializable argument, is read in onCreate, and then feeds the title and an
 * AboutAdapter list.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.AboutAdapter;
import ru.synovia.formycar.model.MarketModel;

/**
 * The shop's conditions and its photos.
 */
public class AboutShopFragment extends BaseFragment {

    /**
     * The argument key for the serialized MarketModel.
     */
    private static final String ARG_MARKET = "MARKET";

    private MarketModel marketModel;

    /**
     * Passing the model in the arguments lets the fragment get it back when the system recreates
     * it.
     */
    public static AboutShopFragment newInstance(MarketModel marketModel) {
        AboutShopFragment fragment = new AboutShopFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MARKET, marketModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so marketModel is set before onCreateView uses its name.
        marketModel = (MarketModel) getArguments().getSerializable(ARG_MARKET);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before the isNoRotated check, so a reused view still gets its title.
        setTitle(marketModel.name);

        if (isNoRotated()) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_about_shop, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // One vertical list built by AboutAdapter from the whole model.
        recyclerView.setAdapter(new AboutAdapter(getBaseActivity(), marketModel));
        return rootView;
    }
}
