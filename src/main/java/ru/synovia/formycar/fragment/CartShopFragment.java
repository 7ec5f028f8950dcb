/*
 * Shows one shop's part of the cart and decides whether it can be ordered. The reseller id comes
 * from the arguments. loadCart fetches that shop's positions from GetPositionCartApi on every
 * resume and whenever PositionAdapter reports a change. It then shows either an empty-cart message
 * or the list, totals and delivery price, and rebuilds the order button's state from position and
 * cart errors. The button opens CartShop2Fragment when the cart has additions; otherwise it runs
 * the profile check, guest creation and cart move directly before opening OrderFragment.
 */
package ru.synovia.formycar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.PositionAdapter;
import ru.synovia.formycar.api.CreateGuestApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.GetPositionCartApi;
import ru.synovia.formycar.api.cart.MoveCartApi;
import ru.synovia.formycar.model.CartPositionModel;
import ru.synovia.formycar.model.CreateGuestModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class CartShopFragment extends BaseFragment {
    /**
     * Argument key for the shop's reseller id, written by newInstance and read in onCreate.
     */
    private static final String RESELLER_ID = "resellerId";

    private TextView amount, count, error, txt_empty_cart;
    private View l_list;
    private RecyclerView recyclerView;
    private PositionAdapter posotionAdapter;
    /**
     * Assigned only on the direct order path. openOrderFragment reads its reseller id and delivery
     * flag, so it must be set before checkProfile runs.
     */
    private CartPositionModel cartPositionModel;
    /**
     * Stays 0 when the fragment has no arguments, and that 0 is then sent to GetPositionCartApi.
     */
    private int resellerId;
    private Button btn_order;

    public CartShopFragment() {

    }

    public static CartShopFragment newInstance(int resellerId) {
        CartShopFragment fragment = new CartShopFragment();
        Bundle args = new Bundle();
        args.putInt(RESELLER_ID, resellerId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts a cart load and returns this instance for chaining. loadCart returns at once if the
     * fragment has no context yet.
     */
    public CartShopFragment fragmentloadCard() {
        loadCart();
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            resellerId = getArguments().getInt(RESELLER_ID);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Корзина");


        // A true isNoRotated() keeps the current rootView and skips the view lookups and adapter
        // setup below, so these fields keep their earlier values.
        if (isNoRotated()) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_cart_shop, container, false);

        txt_empty_cart = rootView.findViewById(R.id.txt_empty_cart);
        // The screen starts with the list visible and the empty-cart message hidden. loadCart
        // switches them when the cart is empty, and back when it is not.
        txt_empty_cart.setVisibility(View.GONE);

        l_list = rootView.findViewById(R.id.l_list);
        l_list.setVisibility(View.VISIBLE);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        // The button, error and total views are used by the adapter callbacks and by loadCart, so
        // they are looked up before the adapter is created and before onResume loads the cart.
        btn_order = rootView.findViewById(R.id.btn_order);
        error = rootView.findViewById(R.id.error);
        count = rootView.findViewById(R.id.count);
        amount = rootView.findViewById(R.id.amount);

        // Progress stays visible until the first cart response. Both loadCart callbacks hide it.
        setProgressLayout(true);

        // The adapter reports back through these callbacks. A cart change triggers a full reload,
        // while error and blocking signals switch the order button and error text without
        // reloading.
        posotionAdapter = new PositionAdapter(getBaseActivity(), new PositionAdapter.OnUpdateCart() {
            @Override
            public void updateCart() {
                loadCart();
            }

            @Override
            public void showError(String message) {
                // A disabled button is drawn half-transparent. blockUI(false) and the next
                // loadCart restore full opacity.
                btn_order.setEnabled(false);
                btn_order.setAlpha(0.5f);
                error.setText(message);
                error.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideError() {
                error.setVisibility(View.GONE);
            }

            @Override
            public void blockUI(boolean block) {
                if (block) {
                    btn_order.setEnabled(false);
                    btn_order.setAlpha(0.5f);
                } else {
                    btn_order.setEnabled(true);
                    btn_order.setAlpha(1f);
                }
            }
        });

        recyclerView.setAdapter(posotionAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also picks up changes made on the checkout screens once the
        // user returns here.
        loadCart();
    }

    /**
     * Does nothing once the fragment has no context. Every successful answer rebuilds the whole
     * screen from the returned cart.
     */
    private void loadCart() {
        if (getContext() == null) return;
        new GetPositionCartApi(getContext()).request(resellerId, new ICallBackTApi<CartPositionModel>() {

            @Override
            public void onComplete(CartPositionModel result) {
                setProgressLayout(false);
                // For an empty cart, the message names the shop, the list panel is hidden, and the
                // method returns early. The order button therefore keeps the state and listener
                // from an earlier load.
                if (result.positionModelList.size() == 0) {
                    txt_empty_cart.setVisibility(View.VISIBLE);
                    txt_empty_cart.setText("Товары магазина " + result.name + " отсутствуют в корзине");
                    l_list.setVisibility(View.GONE);
                    return;
                }
                txt_empty_cart.setVisibility(View.GONE);
                l_list.setVisibility(View.VISIBLE);
                posotionAdapter.setData(result);
                posotionAdapter.notifyDataSetChanged();
                Log.d(result.count + " шт.");
                amount.setText(result.humAmount);
                count.setText(result.count + " шт.");
                // A delivery price of exactly 0 hides the delivery line. Any other value shows "+
                // доставка = " followed by humDeliveryPrice. The view is looked up on each load
                // because no field holds it.
                if (result.deliveryPrice != 0d) {
                    TextView deliveryPriceTV = rootView.findViewById(R.id.deliveryPrice);
                    deliveryPriceTV.setText("+ доставка = " + result.humDeliveryPrice);
                    deliveryPriceTV.setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.deliveryPrice).setVisibility(View.GONE);
                }
                // The button is reset to enabled, with its own text, first, so every load
                // re-evaluates it from scratch. The checks below can only disable it.
                btn_order.setEnabled(true);
                btn_order.setAlpha(1f);
                btn_order.setText("Оформить заказ");
                // Price changes alone do not block the order; any other position error does
                for (CartPositionModel.PositionModel positionModel : result.positionModelList) {
                    // A position whose errors are only ["price_increased"] leaves the button
                    // enabled. A position whose errors contain neither price code disables it and
                    // ends the loop, because one blocked position is enough.
                    if (positionModel.errors.size() > 0) {
                        if (!positionModel.errors.contains("price_increased") && !positionModel.errors.contains("price_decreased")) {
                            btn_order.setEnabled(false);
                            btn_order.setAlpha(0.5f);
                            break;
                        }
                    }
                }
                // An error shown by an earlier load or by the adapter's showError is hidden here,
                // so only the cart-level checks below can show it again.
                error.setVisibility(View.GONE);
                // The three cart-level checks run in order and each one overwrites the error text.
                // When several codes are present, the last match is what the user sees; for
                // example, market_inactive wins over min_cost.
                if (result.errors.contains("min_cost")) {
                    btn_order.setEnabled(false);
                    btn_order.setAlpha(0.5f);
                    error.setVisibility(View.VISIBLE);
                    error.setText("Суммарная стоимость всех позиций меньше мин. стоимости заказа в магазине.");
                }
                if (result.errors.contains("market_not_found")) {
                    btn_order.setEnabled(false);
                    btn_order.setAlpha(0.5f);
                    error.setVisibility(View.VISIBLE);
                    error.setText("Магазин не найден");
                    // Both shop codes also replace the button label. The reset above restores
                    // "Оформить заказ" on the next load.
                    btn_order.setText("МАГАЗИН НЕ ПРИНИМАЕТ ЗАКАЗЫ");
                }
                if (result.errors.contains("market_inactive")) {
                    btn_order.setEnabled(false);
                    btn_order.setAlpha(0.5f);
                    error.setVisibility(View.VISIBLE);
                    btn_order.setText("МАГАЗИН НЕ ПРИНИМАЕТ ЗАКАЗЫ");
                    error.setText("Магазин неактивен");

                }


                // The listener is replaced on every non-empty load and captures that load's
                // result, so a tap acts on the most recent cart.
                btn_order.setOnClickListener(v -> {
                    Log.d("btn_order", result.isAdditions);
                    if (result.isAdditions) {
                        // With additions, the whole cart goes to CartShop2Fragment, which runs the
                        // profile and guest steps itself after its own confirmation.
                        getBaseActivity().newFragment(CartShop2Fragment.newInstance(result), R.layout.fragment_cart_shop2, true);
                    } else {
                        setProgressLayout(true);
                        // Stored before checkProfile because openOrderFragment, reached at the end
                        // of either branch, reads this field.
                        cartPositionModel = result;
                        checkProfile();
                    }
                });
            }

            @Override
            public void onException(RequestException ex) {
                // A failed load only hides the progress. The list, totals and button keep their
                // earlier state.
                setProgressLayout(false);
            }
        });
    }

    /**
     * A profile that loads is written to shared preferences with commit() and handed to
     * MainActivity.setProfile before the order screen opens. Any request error falls through to
     * guest creation.
     */
    private void checkProfile() {
        new ProfileApi<ProfileModel>(getContext()).request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel result) {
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
     * Switches the activity's side menu to the guest version before the account request is sent.
     * If the request fails, the error is only logged and the progress hidden.
     */
    private void createGuestUser() {
        ((MainActivity) getActivity()).setGeustLeftMenu();
        new CreateGuestApi(getContext()).requestPost(null, new ICallBackTApi<CreateGuestModel>() {
            @Override
            public void onComplete(CreateGuestModel result) {
                // If the answer arrives after the fragment has lost its context, the flow ends
                // here without moving the cart or storing an id.
                if (getContext() == null) return;
                // Read before moveCart overwrites it, because this id still owns the cart that
                // moveCart transfers.
                String oldUserId = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "");
                // Runs asynchronously, and the new id is stored only once the cart has moved. The
                // ids are passed explicitly, so the stored values do not affect the move.
                moveCart(oldUserId, result.userId);
            }

            @Override
            public void onException(RequestException ex) {
                Log.e("onException", ex);
                setProgressLayout(false);
            }
        });
    }

    /**
     * Hides the progress and opens OrderFragment with the reseller id and delivery flag of
     * cartPositionModel.
     */
    private void openOrderFragment() {
        setProgressLayout(false);
        getBaseActivity().newFragment(OrderFragment.newInstance(cartPositionModel.resellerId,
                cartPositionModel.hasDelivery), R.layout.fragment_order, true);
    }

    /**
     * The new user's id is stored and the order screen opens only after the cart has moved to the
     * new user. On failure a toast is shown and the user stays here, with the old id.
     */
    private void moveCart(String oldUserId, String newUserId) {
        Log.d("moveCart");
        setProgressLayout(true);
        new MoveCartApi(getContext()).request(oldUserId, newUserId, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String result) {
                setProgressLayout(false);
                // The guest id is stored, with an empty string as the second value, only after the
                // server has confirmed the move.
                storeUser(newUserId, "");
                openOrderFragment();
            }

            @Override
            public void onException(RequestException ex) {
                setProgressLayout(false);
                Toast.makeText(getContext(), "Ошибка! Перенести корзину в новый аккаунт не удалось", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
