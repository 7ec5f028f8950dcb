/*
 * Shows the cart grouped by shop. The view holds a vertical list. Each time the fragment resumes,
 * it fetches the shop list from GetMarketCartApi and installs a new MarketsAdapter. Tapping a shop
 * row opens CartShopFragment for that shop through the base activity.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.MarketsAdapter;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.GetMarketCartApi;
import ru.synovia.formycar.model.CartMarketModel;

public class CartFragment extends BaseFragment {
    private static final String MARKETS = "markets";
    private RecyclerView recyclerView;
    private MarketsAdapter marketsAdapter;

    public CartFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Корзина");

        // When isNoRotated() is true, the existing rootView is returned unchanged and none of the
        // inflation or list setup below runs.
        if (isNoRotated()) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_cart, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request runs on every resume, so returning from a shop's cart reloads the list. Each
        // success replaces the adapter instead of updating the old one.
        new GetMarketCartApi(getContext()).request(new ICallBackTApi<ArrayList<CartMarketModel>>() {


            @Override
            public void onComplete(ArrayList<CartMarketModel> result) {
                marketsAdapter = new MarketsAdapter(result,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row's tag is cast to int and passed as the reseller id, so
                                // every clickable row needs an Integer tag or the cast fails.
                                getBaseActivity().newFragment(CartShopFragment.newInstance((int) v.getTag()), R.layout.fragment_cart_shop, true);
                            }
                        });
                recyclerView.setAdapter(marketsAdapter);
            }

            @Override
            public void onException(RequestException ex) {
                // On failure only a short toast appears, and the list keeps the adapter it had
                // before.
                Toast.makeText(getContext(), "Ошибка", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
