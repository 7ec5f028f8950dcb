/*
 * Shows one good offered by one shop and lets the user add it to the cart. newInstance stores the
 * part number, brand, reseller id, route id and minimum-order text as arguments, onCreate reads
 * them back, and onCreateView wires the quantity counter and the buy button. Every onResume starts
 * a good search and a shop request side by side; both callbacks end in loadComplite, which waits
 * for the second answer. On the first successful pair it fills the screen through initScreen, and
 * on later rounds it only refreshes the buy button. goodModel, marketModel, errorCode,
 * countLoadComplite and isInit are the state these callbacks and the click handlers share.
 */
package ru.synovia.formycar.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.synovia.formycar.R;
import ru.synovia.formycar.api.FeedbackArticleApi;
import ru.synovia.formycar.api.GoodSearchApi;
import ru.synovia.formycar.api.HitDistApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.MarketApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.AddCartApi;
import ru.synovia.formycar.model.AddCartModel;
import ru.synovia.formycar.model.FeedbackArticleModel;
import ru.synovia.formycar.model.GoodModel;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.utils.SimpleAlertDialog;
import ru.synovia.formycar.utils.SimpleSpanBuilder;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

/**
 * A fragment with one view tree, filled from two server answers; isInit separates the first full
 * build from the lighter refresh that later resumes perform.
 */
public class ShopFragment extends BaseFragment {

    /**
     * Bundle keys under which newInstance writes the arguments and onCreate reads them, so both
     * sides must use the same constants.
     */
    private static final String NUMBER = "number";
    private static final String BRAND = "brand";
    private static final String RESELLER_ID = "resellerId";
    private static final String DISRIBUTOR_ROUTER_ID = "distributorRouteId";
    private static final String HUM_MIN_COAST = "hummincoast";

    private String number;
    private String brand;
    private int resellerId;
    private int distributorRouteId;
    /**
     * Minimum order cost as display text; initScreen calls equals on it, so newInstance has to
     * receive a non-null value.
     */
    private String humMinimalOrderCost;

    /**
     * Message of the first failed request in the current onResume round; later failures in the
     * same round don't replace it, and showError compares it with the codes "404_01" and "404_05".
     */
    private String errorCode;
    /**
     * Only the onComplete callbacks assign these, so a failed request on a later resume leaves the
     * previous model in place.
     */
    private GoodModel goodModel = null;
    private MarketModel marketModel = null;

    /**
     * How many of the two onResume requests have answered, counting failures too; loadComplite
     * acts when it reaches 2.
     */
    private int countLoadComplite;

    private TextView txt_counter;
    private TextView txt_error_message;

    /**
     * Set by initScreen; once true, loadComplite no longer rebuilds the screen and showError
     * switches from the inline text to alert dialogs.
     */
    private boolean isInit;

    private Button btn_bay;

    /**
     * Arguments go into a Bundle because the framework recreates fragments through the empty
     * constructor and then calls onCreate, which reads them back from there.
     */
    public static ShopFragment newInstance(String number, String brand, int resellerId, int distributorRouteId, String humMinimalOrderCost) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putString(NUMBER, number);
        args.putString(BRAND, brand);
        args.putInt(RESELLER_ID, resellerId);
        args.putInt(DISRIBUTOR_ROUTER_ID, distributorRouteId);
        args.putString(HUM_MIN_COAST, humMinimalOrderCost);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment; all inputs come
     * from the arguments.
     */
    public ShopFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings and zero ids.
        if (getArguments() != null) {
            number = getArguments().getString(NUMBER);
            brand = getArguments().getString(BRAND);
            resellerId = getArguments().getInt(RESELLER_ID);
            distributorRouteId = getArguments().getInt(DISRIBUTOR_ROUTER_ID);
            humMinimalOrderCost = getArguments().getString(HUM_MIN_COAST);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle(null);

        // When isNoRotated is true, the view built earlier is returned as is, so the listeners
        // below are not attached a second time.
        if (isNoRotated())
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        txt_error_message = rootView.findViewById(R.id.txt_error_message);
        txt_counter = rootView.findViewById(R.id.txt_counter);

        rootView.findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 1 a tap computes 0, which fails the check, so this button never takes the
                // counter below 1.
                int count = Integer.valueOf(txt_counter.getText().toString()) - 1;
                if (count > 0)
                    txt_counter.setText("" + count);
            }
        });

        rootView.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = Integer.valueOf(txt_counter.getText().toString());
                // A negative availability is treated as no limit and the count grows freely;
                // otherwise it stops at availability, e.g. with availability 5 the counter reaches
                // 5 and further taps change nothing.
                if (goodModel.availability < 0) {
                    count++;
                    txt_counter.setText("" + count);
                } else {
                    if (count < goodModel.availability) {
                        count++;
                        txt_counter.setText("" + count);
                    }
                }
            }
        });

        this.btn_bay = rootView.findViewById(R.id.btn_bay);

        // The negative-button listener of the dialog reaches the fragment only through this weak
        // reference and checks that it and its activity still exist before using them.
        final WeakReference<ShopFragment> weakShopFragment = new WeakReference<ShopFragment>(this);
        btn_bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the good is already in the cart, the button opens this shop's cart instead
                // of sending a second add request.
                if (goodModel.inCart) {
                    getBaseActivity().newFragment(CartShopFragment.newInstance(marketModel.resellerId), R.layout.fragment_cart_shop, true);
                } else {
                    // The add-to-cart body combines the loaded good, the shop's reseller id, and
                    // the user id and currency stored in shared preferences.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("resellerId", marketModel.resellerId);
                    jsonObject.addProperty("routeId", goodModel.routeId);
                    // The user id is kept as text and sent as an integer, so a numeric id must
                    // already be stored.
                    jsonObject.addProperty("clientId", Integer.valueOf(Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "")));
                    jsonObject.addProperty("brand", goodModel.brand);
                    jsonObject.addProperty("number", goodModel.number);
                    jsonObject.addProperty("description", goodModel.description);
                    // The quantity is whatever the counter shows at the moment of the tap.
                    jsonObject.addProperty("quantity", Integer.valueOf(txt_counter.getText().toString()));
                    jsonObject.addProperty("price", goodModel.price);

                    // images is an array with a single object holding the good's full and preview
                    // URLs.
                    JsonArray jsonElements = new JsonArray();
                    JsonObject js = new JsonObject();
                    js.addProperty("full", goodModel.full);
                    js.addProperty("preview", goodModel.preview);
                    jsonElements.add(js);
                    jsonObject.add("images", jsonElements);

                    jsonObject.addProperty("goodsGroup", goodModel.goodsGroup);

                    // The currency falls back to 1 when none is stored.
                    jsonObject.addProperty("currencyId", Utils.getSharedPreferences(getContext()).getInt(Utils.STORAGE_FIELD_CURRENCY, 1));
                    jsonObject.addProperty("useCache", true);

                    new AddCartApi(getContext()).request(jsonObject, new ICallBackTApi<AddCartModel>() {
                        @Override
                        public void onComplete(AddCartModel data) {

                            // On success the menu is refreshed, the button shows the added count,
                            // the counter row is hidden and inCart is set, so the next tap opens
                            // the cart.
                            getBaseActivity().refreshMenu();
                            btn_bay.setText("В корзине " + txt_counter.getText().toString() + " шт.");
                            rootView.findViewById(R.id.ll_counter).setVisibility(View.GONE);
                            goodModel.inCart = true;

                            // Offers two choices: open the cart, or go back to the search.
                            final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                            alertDialog.setMessage("Товар успешно добавлен в корзину");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                    "Перейти в корзину", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getBaseActivity().newFragment(CartShopFragment.newInstance(marketModel.resellerId), R.layout.fragment_cart_shop, true);
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                    "Продолжить поиск", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Goes back one step first; the full back-stack pop
                                            // below runs only if the fragment and its activity
                                            // still exist.
                                            getBaseActivity().backFragmet();
                                            dialog.dismiss();

                                            ShopFragment fragment = weakShopFragment.get();
                                            if (fragment == null)
                                                return;

                                            FragmentActivity activity = fragment.getActivity();
                                            if (activity == null)
                                                return;

                                            // With a null name, POP_BACK_STACK_INCLUSIVE pops the
                                            // whole back stack. If the fragment or its activity is
                                            // already gone, only the backFragmet step above happens.
                                            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    });

                            // Button colors are set in the show listener because
                            // AlertDialog.getButton returns the buttons only after the dialog is
                            // shown.
                            alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
                                }
                            });
                            alertDialog.show();
                        }

                        @Override
                        public void onException(RequestException e) {
                            // A failure only shows the request's message in a toast; the button
                            // and inCart stay unchanged.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both requests run again on every resume, for example when returning from the cart, so
        // the counter and the error code have to start afresh each time.
        countLoadComplite = 0;
        errorCode = null;
        // Before the first full load the main content and the error text stay hidden; after it,
        // the already filled screen stays visible while the requests refresh it.
        if (!isInit) {
            rootView.findViewById(R.id.main).setVisibility(View.GONE);
            txt_error_message.setVisibility(View.GONE);
        }

        setProgressLayout(true);

        // The two requests run concurrently and may finish in either order, since both success and
        // failure end in loadComplite.
        new GoodSearchApi<>(getContext()).request(number, brand, resellerId, distributorRouteId, new ICallBackTApi<GoodModel>() {
            @Override
            public void onComplete(GoodModel data) {
                goodModel = data;
                // The buy button is reset on every answer, so returning from the cart shows the
                // current in-cart count or the plain buy label.
                if (goodModel.inCart) {
                    btn_bay.setText("В корзине " + goodModel.inCartCount + " шт.");
                    rootView.findViewById(R.id.ll_counter).setVisibility(View.GONE);
                } else {
                    btn_bay.setText("Купить");
                    rootView.findViewById(R.id.ll_counter).setVisibility(View.VISIBLE);
                }
                loadComplite();
            }

            @Override
            public void onException(RequestException e) {
                // Only the first failure message of the round is kept, whichever request fails
                // first.
                setProgressLayout(false);
                if (errorCode == null)
                    errorCode = e.getMessage();

                loadComplite();
            }
        });

        new MarketApi<>(getActivity()).request(resellerId, new ICallBackTApi<MarketModel>() {
            @Override
            public void onComplete(MarketModel data) {
                // Only the model is stored here; the screen is filled once both answers are in.
                marketModel = data;
                loadComplite();
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                if (errorCode == null)
                    errorCode = e.getMessage();

                loadComplite();
            }
        });
    }

    // Called after each of the two requests in onResume; acts once both have finished.
    private void loadComplite() {
        // Example: the good search answers first, the count becomes 1 and nothing happens; the
        // shop request then answers, the count becomes 2 and the branch runs.
        countLoadComplite++;
        if (countLoadComplite == 2) {
            // On later rounds only the shop status is checked again; any value other than 3
            // disables the buy button.
            if (isInit) {
                if (marketModel.status != 3) {
                    btn_bay.setText("Магазин неактивен");
                    btn_bay.setAlpha(0.5f);
                    btn_bay.setEnabled(false);
                }
            } else {
                // If either request failed on the first load, its model is still null, the screen
                // is not built, and showError shows the inline message instead.
                if (marketModel != null && goodModel != null) {
                    initScreen();

                    // The result and any failure of this call are ignored. It runs once, when both
                    // models first arrive, through mActivity, which stays set after a detach.
                    new HitDistApi<>(mActivity)
                            .request(resellerId, brand, number, new ICallBackTApi<Integer>() {
                                @Override
                                public void onComplete(Integer data) {

                                }

                                @Override
                                public void onException(RequestException e) {

                                }
                            });
                }
            }

            // With no error, progress is hidden and the main content is shown; with an error,
            // showError decides what appears based on isInit.
            if (errorCode != null) {
                showError();
            } else {
                setProgressLayout(false);
                rootView.findViewById(R.id.main).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before the first build it shows an inline message saying the shop information is
     * unavailable. After the build, the two known codes show an alert, dim and disable the buy
     * button, and keep the content visible; every other code is cleared and nothing more is shown,
     * since the failing callback has already hidden the progress.
     */
    private void showError() {
        if (isInit) {

            // "404_01" produces an alert that the shop doesn't take orders at the moment.
            if (errorCode != null && errorCode.equals("404_01")) {
                SimpleAlertDialog.show(getContext(), "В данный момент магазин не принимает заказы через 4MyCar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                btn_bay.setAlpha(0.5f);
                btn_bay.setEnabled(false);
                rootView.findViewById(R.id.main).setVisibility(View.VISIBLE);
            } else if (errorCode != null && errorCode.equals("404_05")) {
                SimpleAlertDialog.show(getContext(), "Товар недоступен, вернитесь в поиск", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                btn_bay.setAlpha(0.5f);
                btn_bay.setEnabled(false);
                rootView.findViewById(R.id.main).setVisibility(View.VISIBLE);
            } else {
                // Any other code is dropped, and the screen built earlier stays as it was.
                errorCode = null;
            }
        } else {
            txt_error_message.setText("Информация о магазине недоступна");
            txt_error_message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from loadComplite only on the first round in which both models are non-null. isInit
     * is set before the context check, so if the fragment has no context at this point, the screen
     * is not built now or on later resumes.
     */
    private void initScreen() {
        isInit = true;

        ImageView imgBrand = rootView.findViewById(R.id.img_brand);

        if (getContext() == null)
            return;

        // The preview image loads through Glide with a placeholder and no fade animation.
        Glide.with(getContext()).load(goodModel.preview).placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(imgBrand);
        imgBrand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the brand image requests the article's images and opens a gallery at the
                // first one; nothing opens when the answer has no images, and a failure is only
                // logged.
                new FeedbackArticleApi(getContext())
                        .request(goodModel.brand, goodModel.number, new ICallBackTApi<FeedbackArticleModel>() {
                            @Override
                            public void onComplete(FeedbackArticleModel data) {
                                if (data.images != null) {
                                    List<Pair<String, String>> images = new ArrayList<>();
                                    for (FeedbackArticleModel.ImagesModel imagesModel : data.images) {
                                        // Each gallery entry is a pair of preview URL and full
                                        // URL, in the order the server sent them.
                                        images.add(new Pair<>(imagesModel.preview, imagesModel.full));
                                    }
                                    mActivity.newFragment(GalleryFragment.newInstance(images, 0), R.layout.fragment_image, true);
                                }
                            }

                            @Override
                            public void onException(RequestException e) {
                                Log.e(e);
                            }
                        });
            }
        });


        ((TextView) rootView.findViewById(R.id.title)).setText(goodModel.brand + " " + goodModel.number);
        ((TextView) rootView.findViewById(R.id.desc)).setText(goodModel.description);

        ImageView img_shop = rootView.findViewById(R.id.img_shop);
        // The shop logo loads the same way as the good's preview image.
        Glide.with(getContext()).load(marketModel.logo).placeholder(R.drawable.ic_placeholder_camera).dontAnimate().into(img_shop);

        ((TextView) rootView.findViewById(R.id.marketName)).setText(marketModel.name);

        // The five star views in display order, so index i is star i+1.
        List<ImageView> listImage = new ArrayList<>();
        listImage.add(((ImageView) rootView.findViewById(R.id.star1)));
        listImage.add(((ImageView) rootView.findViewById(R.id.star2)));
        listImage.add(((ImageView) rootView.findViewById(R.id.star3)));
        listImage.add(((ImageView) rootView.findViewById(R.id.star4)));
        listImage.add(((ImageView) rootView.findViewById(R.id.star5)));

        // All five stars are first reset to forma_1, then the first round(avgRating) get ic_star;
        // e.g. 3.6 rounds to 4 and gives four filled stars. A rating of zero or less hides the
        // rating row and shows the new-shop label instead.
        if (marketModel.avgRating > 0) {
            for (ImageView imageView : listImage) {
                imageView.setImageResource(R.drawable.forma_1);
            }
            for (int i = 0; i < Math.round(marketModel.avgRating); i++) {
                listImage.get(i).setImageResource(R.drawable.ic_star);
            }

            rootView.findViewById(R.id.rating_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.new_magazin).setVisibility(View.GONE);

            ((TextView) rootView.findViewById(R.id.rating)).setText(marketModel.totalCount + " отзыва");
        } else {
            rootView.findViewById(R.id.rating_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.new_magazin).setVisibility(View.VISIBLE);
        }

        // The recommendation badge is shown only for recommended shops, and a tap on it opens a
        // simple dialog with an ok button.
        if (marketModel.is4MCRecommended) {
            rootView.findViewById(R.id.is4MCRecommended).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.is4MCRecommended).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setMessage("4MyCar рекомендует!");
                    dialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            });
        } else
            rootView.findViewById(R.id.is4MCRecommended).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.humDeadline)).setText(goodModel.humDeadline);


        // A negative availability hides the availability line, though its text is still set
        // further down.
        if (goodModel.availability < 0)
            rootView.findViewById(R.id.humAvailability).setVisibility(View.GONE);


        // The used-item label is explicitly shown or hidden, so its state always follows the
        // current good.
        if (goodModel.alreadyUsedItem)
            rootView.findViewById(R.id.used).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.used).setVisibility(View.GONE);


        ((TextView) rootView.findViewById(R.id.humAvailability)).setText(goodModel.humAvailability);
        ((TextView) rootView.findViewById(R.id.delivery)).setText(getStringPaymentType(marketModel.payType)  +
                "  "+ (goodModel.hasDelivery ? "Доставка ≈ " + goodModel.humDeliveryPrice : ""));
        TextView textView = rootView.findViewById(R.id.minimalOrderCost);
        // The minimum-order line is hidden only when the minimum is "0" and the shop has no
        // ex-works option. Otherwise, "0" with ex-works shows just the pickup word, and a minimum
        // such as "500" shows the order-from text with 500 and the currency designation, preceded
        // by the pickup word when hasExWorks is true.
        if (humMinimalOrderCost.equals("0") && !marketModel.hasExWorks) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            String addHumCost = "";

            if (marketModel.hasExWorks)
                addHumCost = "Самовывоз ";

            textView.setText(humMinimalOrderCost.equals("0") ? addHumCost :
                    addHumCost + "Заказ от " + humMinimalOrderCost + " " + goodModel.marketCurrencyDesignation);
        }


        // Sets the same button state as the good callback in onResume; it has to come before the
        // status check below, which overrides the label for an inactive shop.
        if (goodModel.inCart) {
            btn_bay.setText("В корзине " + goodModel.inCartCount + " шт.");
            rootView.findViewById(R.id.ll_counter).setVisibility(View.GONE);
        } else {
            btn_bay.setText("Купить");
            rootView.findViewById(R.id.ll_counter).setVisibility(View.VISIBLE);
        }

        // Status 3 is the only value that leaves the button active; any other value replaces the
        // label, dims the button and disables it.
        if (marketModel.status != 3) {
            btn_bay.setText("Магазин неактивен");
            btn_bay.setAlpha(0.5f);
            btn_bay.setEnabled(false);
        }

        // setMoreText reads getLayout and getLineCount, which only reflect the new text after a
        // layout pass, so it runs 100 ms after the text is set.
        if (marketModel.orderConditions.isEmpty()) {
            rootView.findViewById(R.id.orderConditions).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.orderConditions).setVisibility(View.VISIBLE);
            final TextView orderConditions = ((TextView) rootView.findViewById(R.id.orderConditions));
            orderConditions.setText(marketModel.orderConditions);
            orderConditions.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMoreText(orderConditions);
                }
            }, 100);
        }

        // The distributor description is collapsed the same way as the order conditions.
        if (goodModel.distributorDescription.isEmpty()) {
            rootView.findViewById(R.id.distributorDescription).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.distributorDescription).setVisibility(View.VISIBLE);
            final TextView distributorDescription = ((TextView) rootView.findViewById(R.id.distributorDescription));
            distributorDescription.setText(goodModel.distributorDescription);
            distributorDescription.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMoreText(distributorDescription);
                }
            }, 100);
        }

        ((TextView) rootView.findViewById(R.id.price)).setText(goodModel.humPrice);

        // The address row is hidden only when city, street and building are all empty, and the
        // text is set in every case. A tap builds a geo URI from gpsx and gpsy labelled with the
        // shop name, e.g. geo:55.7,37.6?z=17&q=55.7,37.6(Name).
        if (marketModel.city.isEmpty() && marketModel.street.isEmpty() && marketModel.building.isEmpty()) {
            ((View) rootView.findViewById(R.id.address).getParent()).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.address)).setText(marketModel.city + ", " + marketModel.street + " " + marketModel.building);
        rootView.findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String geoUri = String.format(Locale.getDefault(), "geo:%s,%s?z=17&q=%s,%s(%s)", marketModel.gpsx, marketModel.gpsy, marketModel.gpsx, marketModel.gpsy, marketModel.name);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                startActivity(intent);
            }
        });

        // Each phone becomes a span that opens the dialer, and every number except the last is
        // followed by a newline, so two numbers give two lines without a trailing break.
        SimpleSpanBuilder builder = new SimpleSpanBuilder();
        for (int i = 0; i < marketModel.phones.size(); i++) {
            if (i == marketModel.phones.size() - 1)
                builder.append(marketModel.phones.get(i), clickPhone(marketModel.phones.get(i)));
            else
                builder.append(marketModel.phones.get(i) + "\n", clickPhone(marketModel.phones.get(i)));
        }


        // With no phones the builder is empty and the phone row is hidden; LinkMovementMethod is
        // what delivers taps to the clickable spans.
        if (builder.toString().length() == 0) {
            ((View) rootView.findViewById(R.id.phone).getParent()).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.phone)).setText(builder.build());
        ((TextView) rootView.findViewById(R.id.phone)).setMovementMethod(LinkMovementMethod.getInstance());

        // The working hours are rendered as HTML, and the row is hidden when they are empty.
        if (marketModel.workTime.isEmpty()) {
            ((View) rootView.findViewById(R.id.time_work).getParent()).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.time_work)).setText(Html.fromHtml(marketModel.workTime));

        // The email row is hidden when there is no address; a tap opens a mailto URI.
        if (marketModel.email.isEmpty()) {
            ((View) rootView.findViewById(R.id.email).getParent()).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.email)).setText(marketModel.email);

        // The call button dials the first phone, so it needs at least one phone in the list.
        rootView.findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + marketModel.phones.get(0)));
                startActivity(phoneIntent);
            }
        });

        rootView.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("mailto:" + marketModel.email));
                startActivity(emailIntent);
            }
        });

        // Uses the same geo URI as the address tap.
        rootView.findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String geoUri = String.format(Locale.getDefault(), "geo:%s,%s?z=17&q=%s,%s(%s)", marketModel.gpsx, marketModel.gpsy, marketModel.gpsx, marketModel.gpsy, marketModel.name);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                startActivity(intent);
            }
        });


        // Each known specialization string shows its icon and unknown strings are ignored; this
        // loop only makes icons visible, never hides them.
        for (String str : marketModel.specializations) {
            if (str.equals("cars"))
                rootView.findViewById(R.id.spec_car).setVisibility(View.VISIBLE);

            if (str.equals("commercial"))
                rootView.findViewById(R.id.spec_truck).setVisibility(View.VISIBLE);

            if (str.equals("trailers"))
                rootView.findViewById(R.id.spec_trailer).setVisibility(View.VISIBLE);

            if (str.equals("special"))
                rootView.findViewById(R.id.spec_traktor).setVisibility(View.VISIBLE);

            if (str.equals("motos"))
                rootView.findViewById(R.id.spec_bike).setVisibility(View.VISIBLE);
        }

        // Each known pay method shows its icon; plasticCard shows two card icons at once.
        for (String str : marketModel.payMethods) {
            if (str.equals("cash"))
                rootView.findViewById(R.id.cash).setVisibility(View.VISIBLE);
            if (str.equals("plasticCard")) {
                rootView.findViewById(R.id.visa).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.mastercard).setVisibility(View.VISIBLE);
            }
            if (str.equals("electronic"))
                rootView.findViewById(R.id.electronic).setVisibility(View.VISIBLE);
            if (str.equals("cashless"))
                rootView.findViewById(R.id.cashless).setVisibility(View.VISIBLE);
        }

        // Opens the reviews screen for this shop, passing the whole shop model.
        rootView.findViewById(R.id.otzivi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().newFragment(RewiesFragment.newInstance(marketModel), R.layout.fragment_reviews, true);
            }
        });

        // The about entry is visible only when the shop has conditions text, and a tap opens the
        // about screen with the shop model.
        if (marketModel.conditions.isEmpty())
            rootView.findViewById(R.id.about).setVisibility(View.GONE);
        else
            rootView.findViewById(R.id.about).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().newFragment(AboutShopFragment.newInstance(marketModel), R.layout.fragment_about_app, true);
            }
        });
    }

    /**
     * Returns a span that opens the dialer with the given number; super keeps the default link
     * color, and the underline is then switched off.
     */
    private ClickableSpan clickPhone(final String phoneNumber) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d("phone", phoneNumber);
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(phoneIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
    }

    /**
     * Collapses text that runs past three lines to roughly three lines followed by a gray "...
     * больше" suffix, and makes the view switch between the collapsed and the full text on each
     * tap. Text of three lines or fewer is left untouched, with no listener added.
     */
    private void setMoreText(final TextView textView) {
        Layout layout = textView.getLayout();

        String text = textView.getText().toString();

        Log.d("textView.getLineCount()", textView.getLineCount());
        if (textView.getLineCount() <= 3)
            return;

        String subString = "";
        int start = 0;
        for (int i = 0; i < textView.getLineCount() - 1; i++) {
            int end = layout.getLineEnd(i);
            subString = subString + text.substring(start, end);
            start = end;
        }

        textView.setMaxLines(3);
        Log.d(subString.length(), text.length());
        // The text is cut only when the last line holds some text; subString is split on spaces
        // and joined again with a space after each word.
        if (subString.length() < text.length()) {
            String[] array = subString.split("\\ ");
            String str = "";
            for (int i = 0; i < array.length; i++) {
                str = str + array[i] + " ";
            }
            String newText = "";
            // If the last word is shorter than 10 characters, the last 10 characters of the joined
            // text are dropped, which is the suffix length; otherwise the whole last word is
            // dropped. E.g. "red car wheel" joins to "red car wheel " (14 chars), and since
            // "wheel" has 5 chars, newText keeps the first 4: "red ".
            if (array[array.length - 1].length() < 10) {
                newText = str.substring(0, str.length() - 10);
            } else {
                for (int i = 0; i < array.length - 1; i++) {
                    newText = newText + array[i] + " ";
                }
            }
            // The suffix is exactly 10 characters long, so the gray span from 0 to 10 colors all
            // of it.
            Spannable span = new SpannableString("... больше");
            span.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 10,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(TextUtils.concat(newText, span));


            // With 3 max lines, a tap restores the captured full text with an effectively
            // unlimited line count; otherwise it sets 4 lines and runs setMoreText again 100 ms
            // later, once the new layout has been measured.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textView.getMaxLines() == 3) {
                        textView.setText(text);
                        textView.setMaxLines(10000);
                    } else {
                        textView.setMaxLines(4);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMoreText(textView);
                            }
                        }, 100);
                    }
                }
            });
        }
    }

    /**
     * Inflates the cart menu and then passes it to updateMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cart, menu);
        updateMenu(menu);
    }

    /**
     * Maps the shop's pay type code to its label: 1 prepayment, 2 partial payment, 3 payment to
     * the courier. Any other code gives an empty string, which leaves only the delivery part of
     * the delivery line.
     */
    private String getStringPaymentType(int paymentType) {
        switch (paymentType) {
            case 1:
                return "Предоплата";

            case 2:
                return "Частичная оплата";

            case 3:
                return "Оплата курьеру";

            default:
                return "";
        }
    }
}
