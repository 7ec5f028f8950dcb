/*
 * Checkout step used when a shop's cart has additions. It receives a cart through its arguments,
 * lists it with CartShop2Adapter and, when the adapter's click listener fires, leads the user to
 * OrderFragment. On the way it asks ProfileApi for the current profile. If that succeeds, the
 * profile is cached and the order screen opens. Otherwise a guest account is created, the cart is
 * moved from the stored user id to the guest id, and only then does the order screen open. The
 * progress overlay goes on at the click and off at each end of that chain.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.CartShop2Adapter;
import ru.synovia.formycar.api.CreateGuestApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.MoveCartApi;
import ru.synovia.formycar.model.CartPositionModel;
import ru.synovia.formycar.model.CreateGuestModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class CartShop2Fragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the cart and onCreate reads it back.
     */
    private static final String ARG_CART = "param1";

    private RecyclerView recyclerView;
    private CartPositionModel cartPositionModel;
    private String mParam2;

    public CartShop2Fragment() {
        // Required empty public constructor
    }

    /**
     * The cart travels as a Serializable in the fragment arguments. cartPositionModel is filled in
     * onCreate only when arguments exist, so this factory is the way to create the screen.
     */
    public static CartShop2Fragment newInstance(CartPositionModel cartPositionModel) {
        CartShop2Fragment fragment = new CartShop2Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CART, cartPositionModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cartPositionModel = (CartPositionModel) getArguments().getSerializable(ARG_CART);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Оформление заказа");


        // A true isNoRotated() returns the current rootView untouched and skips building the list
        // and adapter again.
        if (isNoRotated()) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_cart_shop2, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        CartShop2Adapter adapter = new CartShop2Adapter(cartPositionModel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the network chain starts. It is hidden by
                // openOrderFragment, by a failed guest creation, or by either answer of the move
                // request.
                setProgressLayout(true);
                checkProfile();
            }
        });

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    private void checkProfile() {
        new ProfileApi<ProfileModel>(getContext()).request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel result) {
                // commit() writes the profile to shared preferences synchronously, before the
                // profile is handed to MainActivity.setProfile and the order screen opens.
                Utils.getSharedPreferencesEditor(getContext()).putString("profile", Utils.toString(result)).commit();
                ((MainActivity) getActivity()).setProfile(false, result);

                openOrderFragment();
            }

            @Override
            public void onException(RequestException ex) {
                // No valid profile: continue as a guest
                createGuestUser();
            }
        });
    }

    /**
     * Switches the activity to its guest side menu, then asks CreateGuestApi for a new account,
     * passing null as the request payload.
     */
    private void createGuestUser() {
        ((MainActivity) getActivity()).setGeustLeftMenu();
        new CreateGuestApi(getContext()).requestPost(null, new ICallBackTApi<CreateGuestModel>() {
            @Override
            public void onComplete(CreateGuestModel result) {
                // The answer can arrive after the fragment has lost its context. In that case the
                // flow stops here, without moving the cart or opening the order screen.
                if (getContext() == null) return;
                // The old id is read before moveCart overwrites it, because the cart still
                // belongs to it. If no id is stored, this is the empty string.
                String oldUserId = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "");

                // moveCart is asynchronous. The new id is written only after the move completes.
                // The old and new ids are passed explicitly, so the move does not depend on the
                // stored values.
                moveCart(oldUserId, result.userId);
            }

            @Override
            public void onException(RequestException ex) {
                Log.e("onException", ex);
                // A failed guest creation only logs the error and hides the progress, so the user
                // stays on this screen without a message.
                setProgressLayout(false);
            }
        });
    }

    /**
     * Reads cartPositionModel, so the cart from the arguments must be present. Its reseller id and
     * delivery flag become the arguments of OrderFragment.
     */
    private void openOrderFragment() {
        setProgressLayout(false);
        getBaseActivity().newFragment(OrderFragment.newInstance(cartPositionModel.resellerId,
                cartPositionModel.hasDelivery), R.layout.fragment_order, true);
    }

    private void moveCart(String oldUserId, String newUserId){
        Log.d("moveCart");
        // Progress is switched on for the move request, and both of its callbacks switch it off.
        setProgressLayout(true);
        new MoveCartApi(getContext()).request(oldUserId, newUserId, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String result) {
                setProgressLayout(false);
                // The new guest id replaces the stored one and the token is cleared.
                storeUser(newUserId, "");
                openOrderFragment();
            }

            @Override
            public void onException(RequestException ex) {
                setProgressLayout(false);
                // After a failed move the order screen is not opened and the old id stays.
                Toast.makeText(getContext(), "Ошибка! Перенести корзину в новый аккаунт не удалось", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
