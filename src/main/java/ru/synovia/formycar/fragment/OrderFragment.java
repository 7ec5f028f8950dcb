/*
 * Runs the checkout screen: one layout holds four panels (phone check, authorization,
 * registration, order form), and setVisible shows exactly one of them at a time. On view creation
 * a stored non-empty token leads to a profile fetch, which opens the order form when the profile
 * has a phone and phone confirmation otherwise. With no token, a phone check sends the user to
 * login or registration. A successful login stores the user, moves the cart when the client id
 * changed, reloads the profile and opens the order form, whose submit builds a JSON order from
 * SharedPreferences and form fields. The flow methods share the bound view fields, the arguments
 * read in onCreate and the stored user id, token, currency and region.
 */
package ru.synovia.formycar.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.CheckApi;
import ru.synovia.formycar.api.CreateProfileApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.PhoneConfirmApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.RestoreApi;
import ru.synovia.formycar.api.cart.GetMarketCartApi;
import ru.synovia.formycar.api.cart.MakeOrderApi;
import ru.synovia.formycar.api.cart.MoveCartApi;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.CartMarketModel;
import ru.synovia.formycar.model.CheckModel;
import ru.synovia.formycar.model.CreateProfileModel;
import ru.synovia.formycar.model.MetaDataModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.model.RestoreModel;
import ru.synovia.formycar.utils.MaskPhone;
import ru.synovia.formycar.utils.SimpleAlertDialog;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class OrderFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use these same
     * constants or the values fall back to 0 and false.
     */
    private static final String ARG_RESELLER_ID = "param1";
    private static final String ARG_HAS_DELIVERY = "param2";
    /**
     * Phone inputs of the check, registration and authorization panels; their text may carry mask
     * formatting, so every use goes through getPhoneNumber before it is sent or copied.
     */
    private EditText etxt_phone_check, etxt_phone_registration, etxt_phone_authorization;
    /**
     * The four panels that setVisible switches between; they are bound in onCreateView, and every
     * flow method calls setVisible, so they must be bound before any flow starts.
     */
    private View ll_checkPhone, ll_registration, ll_authorization, ll_make_order;
    /**
     * Next buttons of the panels. Each flow method installs a fresh click listener, so the method
     * entered most recently decides what a click does, and sendPassword relies on that listener.
     */
    private View next_authorization, next_registration, next_check;
    /**
     * Pending permission request built in getSMSPermision; it stays null until such a request is
     * made, and onRequestPermissionsResult hands the system answer to it.
     */
    private PermissionUtil.PermissionRequestObject mRequestObject;

    /**
     * Seller the order is placed with; it is copied unchanged into the resellerId property of the
     * order JSON.
     */
    private int resellerId;
    /**
     * Controls both the visibility of the delivery checkbox and whether isNeedDelivery is added to
     * the order JSON.
     */
    private boolean hasDelivery;

    public static OrderFragment newInstance(int resellerId, boolean hasDelivery) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RESELLER_ID, resellerId);
        args.putBoolean(ARG_HAS_DELIVERY, hasDelivery);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, so resellerId is 0 and the delivery
        // option stays hidden.
        if (getArguments() != null) {
            resellerId = getArguments().getInt(ARG_RESELLER_ID);
            hasDelivery = getArguments().getBoolean(ARG_HAS_DELIVERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Оформить заказ");

        // When isNoRotated reports true, the existing rootView is returned as it is, so views are
        // not re-bound and no flow is restarted.
        if (isNoRotated()) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_order, container, false);

        ll_checkPhone = rootView.findViewById(R.id.ll_checkPhone);
        ll_registration = rootView.findViewById(R.id.ll_registration);
        ll_authorization = rootView.findViewById(R.id.ll_authorization);
        ll_make_order = rootView.findViewById(R.id.ll_make_order);

        next_check = rootView.findViewById(R.id.next_check);
        next_authorization = rootView.findViewById(R.id.next_authorization);
        next_registration = rootView.findViewById(R.id.next_registration);

        etxt_phone_check = (EditText) rootView.findViewById(R.id.etxt_phone_check);
        etxt_phone_registration = (EditText) rootView.findViewById(R.id.etxt_phone_registration);
        etxt_phone_authorization = (EditText) rootView.findViewById(R.id.etxt_phone_authorization);

        TextView registrationText = (TextView) rootView.findViewById(R.id.text_registration);
        // The agreement line is a styled CharSequence from textPolConf; tapping anywhere on it
        // opens the link below through ACTION_VIEW in whatever app handles it.
        registrationText.setText(textPolConf());
        registrationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/DOCUMENT_ID/pub"));
                startActivity(intent);
            }
        });

        Log.d("onCreateView oldClientId", Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, ""));

        // Token presence picks the entry path: a non-empty stored token goes straight to the
        // profile check, while an empty or missing token starts with the phone lookup.
        if (Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_TOKEN, "").length() > 0) {
            checkPhoneInProfile();
        } else {
            checkPhoneRegAuth();
        }

        // Применяем маску для всех полей
        MaskPhone maskPhone = new MaskPhone();
        maskPhone.init(etxt_phone_check, etxt_phone_registration, etxt_phone_authorization, next_check, next_registration, next_authorization);
        return rootView;
    }

    /**
     * Fetches the profile for the stored token and routes on its phone field. Progress shows while
     * the request runs and is hidden on both outcomes; on failure a toast shows and no panel is
     * switched to.
     */
    private void checkPhoneInProfile() {
        Log.d("checkPhoneInProfile");
        setProgressLayout(true);
        ProfileApi profileApi = new ProfileApi<>(getContext());
        profileApi.request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel profileModel) {
                // The check panel is shown first so a panel is visible even when phoneConfirm is
                // chosen; makeOrder then switches to the order panel.
                setVisible(ll_checkPhone);
                setProgressLayout(false);
                // Expects phone to be non-null. A non-empty phone opens the order form with this
                // profile; an empty phone means it must be confirmed first.
                if (profileModel.phone.length() > 0) {
                    makeOrder(profileModel);
                } else {
                    phoneConfirm();
                }
            }

            @Override
            public void onException(RequestException e) {
                // The callback can arrive after the fragment is detached, when getContext returns
                // null and the toast cannot be built.
                if (getContext() != null) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                setProgressLayout(false);
            }
        });
    }

    /**
     * Wires the check panel for a profile that lacks a phone. Clicking next sends the stripped
     * phone to PhoneConfirmApi and, on success, copies it into the authorization field before
     * choosing the authorization mode.
     */
    private void phoneConfirm() {
        Log.d("phoneConfirm");
        setVisible(ll_checkPhone);
        next_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PhoneConfirmApi phoneConfirmApi = new PhoneConfirmApi(getContext());
                phoneConfirmApi.request(getPhoneNumber(etxt_phone_check.getText().toString()), new ICallBackTApi<MetaDataModel>() {
                    @Override
                    public void onComplete(MetaDataModel metaDataModel) {
                        etxt_phone_authorization.setText(getPhoneNumber(etxt_phone_check.getText().toString()));
                        // An empty server message selects the new-account mode, with the SMS alert
                        // and a password confirmation request; any message selects the ordinary
                        // login mode.
                        if (metaDataModel.message.isEmpty()) {
                            authorization(true);
                        } else {
                            authorization(false);
                        }
                    }

                    @Override
                    public void onException(RequestException e) {
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Wires the check panel for a user with no token. Clicking next asks CheckApi whether the
     * stripped phone is known and opens the matching panel with the phone prefilled.
     */
    private void checkPhoneRegAuth() {
        Log.d("checkPhoneRegAuth");
        setVisible(ll_checkPhone);
        next_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setProgressLayout(true);
                CheckApi checkApi = new CheckApi<>(getContext());
                checkApi.request(getPhoneNumber(etxt_phone_check.getText().toString()), new ICallBackTApi<CheckModel>() {
                    @Override
                    public void onComplete(CheckModel checkModel) {
                        setProgressLayout(false);
                        // Status 200 means the phone is known and leads to login; status 404
                        // together with errorCode 7 leads to registration. Any other pair only
                        // raises a toast with both numbers, for example status 500 with code 0
                        // appends "500 0", and the check panel stays open.
                        if (checkModel.metaData.status == 200) {
                            // Aвторизация
                            authorization(false);
                            etxt_phone_authorization.setText(getPhoneNumber(etxt_phone_check.getText().toString()));
                        } else if (checkModel.metaData.status == 404 && checkModel.metaData.errorCode == 7) {
                            // Регистрация
                            registration();
                            etxt_phone_registration.setText(getPhoneNumber(etxt_phone_check.getText().toString()));
                        } else {
                            Toast.makeText(getContext(), "Произошла ошибка: " + checkModel.metaData.status + " " + checkModel.metaData.errorCode, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onException(RequestException e) {
                        setProgressLayout(false);
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the authorization panel in one of two modes. isNewAccount true confirms a password
     * sent for a profile that had no phone; false performs a normal login. Either mode also wires
     * the restore-password link.
     */
    private void authorization(boolean isNewAccount) {
        Log.d("authorization", isNewAccount);
        setVisible(ll_authorization);

        // The keyboard is hidden before restorePassword so its dialogs and progress are not
        // covered.
        ll_authorization.findViewById(R.id.restore_password_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity());
                restorePassword();
            }
        });

        // New-account mode: the user is told an SMS was sent, the phone stays editable, and next
        // sends the phone and raw password to PhoneConfirmApi. An empty reply message means the
        // phone is confirmed and the profile is reloaded through makeOrder.
        if (isNewAccount) {
            showAlertSendSMS(false);
            etxt_phone_authorization.setEnabled(true);
            next_authorization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText password = (EditText) ll_authorization.findViewById(R.id.etxt_password_authorization);
                    // The blank check trims, so a password of only spaces is refused, but a
                    // password that passes is sent untrimmed.
                    if (password.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), "Введите пароль", Toast.LENGTH_SHORT).show();
                    } else {
                        PhoneConfirmApi phoneConfirmApi = new PhoneConfirmApi(getContext());
                        phoneConfirmApi.request(getPhoneNumber(etxt_phone_authorization.getText().toString()), password.getText().toString(), new ICallBackTApi<MetaDataModel>() {
                            @Override
                            public void onComplete(MetaDataModel metaData) {
                                if (metaData.message.isEmpty()) {
                                    makeOrder();
                                } else {
                                    Toast.makeText(getContext(), metaData.message, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onException(RequestException e) {
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            // Login mode: the phone field is locked once next is pressed, and the credentials go
            // to AuthLoginApi as form fields.
            next_authorization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("baseapi next_authorization");
                    etxt_phone_authorization.setEnabled(false);
                    final EditText password = (EditText) ll_authorization.findViewById(R.id.etxt_password_authorization);
                    if (password.getText().toString().trim().isEmpty()) {
                        Toast.makeText(getContext(), "Введите пароль", Toast.LENGTH_SHORT).show();
                    } else {
                        setProgressLayout(true);
                        Utils.hideKeyboard(getActivity());
                        AuthLoginApi authLoginApi = new AuthLoginApi<>(getContext());
                        List<NameValuePair> nameValues = new ArrayList<>();
                        nameValues.add(new BasicNameValuePair("username", getPhoneNumber(etxt_phone_authorization.getText().toString())));
                        // The password is passed through Utils.md5 before it is put in the form,
                        // unlike the new-account mode which sends it as typed.
                        nameValues.add(new BasicNameValuePair("password", Utils.md5(password.getText().toString())));

                        authLoginApi.requestPost(nameValues, new ICallBackTApi<AuthLoginModel>() {
                            @Override
                            public void onComplete(AuthLoginModel authLoginModel) {
                                setProgressLayout(false);
                                if (authLoginModel.metaData.status == 200) {
                                    SharedPreferences sp = Utils.getSharedPreferences(getContext());
                                    // Read before storeUser runs, so the comparison below uses the
                                    // id stored before this login, not the one it returns.
                                    String oldClientId = sp.getString(Utils.STORAGE_FIELD_USERID, "");
                                    storeUser(authLoginModel.userId, authLoginModel.token);
                                    ((MainActivity) getBaseActivity()).setProfileLeftMenu(true);
                                    // A change of client id moves the cart first. For example a
                                    // stored id "15" and a returned id "42" call moveCart("15",
                                    // "42"), and an empty stored id also differs, so moveCart("",
                                    // id) runs; only equal ids go straight to makeOrder.
                                    if (!oldClientId.equals(authLoginModel.userId)) {
                                        moveCart(oldClientId, authLoginModel.userId);
                                    } else {
                                        makeOrder();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onException(RequestException e) {
                                setProgressLayout(false);
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Moves cart contents from one client id to another. Only a successful move continues to
     * makeOrder; on failure a toast shows and the user stays on the authorization panel with the
     * new login already stored.
     */
    private void moveCart(String fromClientId, String toClientId) {
        Log.d("moveCart");
        setProgressLayout(true);
        MoveCartApi moveCartApi = new MoveCartApi(getContext());
        moveCartApi.request(fromClientId, toClientId, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String t) {
                setProgressLayout(false);
                makeOrder();
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                Toast.makeText(getContext(), "Ошибка! Перенести корзину в новый аккаунт не удалось", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the registration panel and points its next button at createUser, which validates the
     * form itself.
     */
    private void registration() {
        Log.d("registration");
        setVisible(ll_registration);
        next_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUser();
            }
        });
    }

    /**
     * Fills the order form from the profile and wires its controls; the submit button builds the
     * order JSON and sends it through MakeOrderApi.
     */
    private void makeOrder(ProfileModel profileModel) {
        Log.d("makeOrder", profileModel);
        setVisible(ll_make_order);

        TextView order_name  = (TextView) ll_make_order.findViewById(R.id.order_name);
        TextView order_phone = (TextView) ll_make_order.findViewById(R.id.order_phone);
        TextView order_email = (TextView) ll_make_order.findViewById(R.id.order_email);

        final EditText order_comment = (EditText) ll_make_order.findViewById(R.id.order_comment);
        final CheckBox order_need_delivery = (CheckBox) ll_make_order.findViewById(R.id.need_delivery);

        order_name.setText(profileModel.firstName);
        order_phone.setText(profileModel.phone);
        // An empty email hides its row rather than leaving a blank line; the text is set in both
        // branches.
        if (profileModel.email.isEmpty()) {
            order_email.setVisibility(View.GONE);
            order_email.setText(profileModel.email);
        } else {
            order_email.setVisibility(View.VISIBLE);
            order_email.setText(profileModel.email);
        }

        if (hasDelivery) {
            order_need_delivery.setVisibility(View.VISIBLE);
        } else {
            order_need_delivery.setVisibility(View.GONE);
        }

        // The hint only guides input: with delivery checked the comment is expected to carry the
        // address, which the submit check below enforces.
        order_need_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    order_comment.setHint("Адрес доставки и ваше пожелание к заказу");
                } else {
                    order_comment.setHint("Ваше пожелание к заказу");
                }
            }
        });

        ll_make_order.findViewById(R.id.btn_make_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = Utils.getSharedPreferences(getContext());
                JsonObject rootWebSend = new JsonObject();
                // The stored user id must be a decimal integer string for Integer.valueOf; when no
                // id is stored, the default "0" gives clientId 0.
                rootWebSend.addProperty("clientId",    Integer.valueOf(sp.getString(Utils.STORAGE_FIELD_USERID, "0")));
                rootWebSend.addProperty("resellerId",  resellerId);
                // Currency falls back to 1 and region to an empty string when nothing is stored.
                rootWebSend.addProperty("currencyId",  sp.getInt(Utils.STORAGE_FIELD_CURRENCY, 1));
                rootWebSend.addProperty("region",      sp.getString(Utils.STORAGE_FIELD_REGION, ""));
                rootWebSend.addProperty("comment",     order_comment.getText().toString());
                rootWebSend.addProperty("useCache",    true);

                // isNeedDelivery is added only when delivery is offered. With delivery checked and
                // an empty comment, an alert is shown and the click returns before any request or
                // progress. The check uses length, not trim, so a comment of only spaces passes.
                if (hasDelivery) {
                    rootWebSend.addProperty("isNeedDelivery", order_need_delivery.isChecked());

                    if ((order_need_delivery.isChecked()) && (order_comment.getText().toString().length() == 0)) {
                        SimpleAlertDialog.show(getContext(), "Укажите адрес доставки!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        return;
                    }
                }

                // Progress is shown only after validation, so the early return above never leaves
                // the progress layout visible.
                setProgressLayout(true);
                MakeOrderApi orderApi = new MakeOrderApi(getContext());
                orderApi.request(rootWebSend, new ICallBackTApi<String>() {
                    @Override
                    public void onComplete(String t) {
                        setProgressLayout(false);
                        // The success dialog cannot be cancelled, so the user must press its
                        // button, which triggers the cart refresh that decides where to navigate.
                        SimpleAlertDialog.show(getContext(), "Поздравляем! Вы успешно оформили заказ!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setProgressLayout(true);
                                final GetMarketCartApi getMarketCartApi = new GetMarketCartApi(getContext());
                                getMarketCartApi.request(new ICallBackTApi<ArrayList<CartMarketModel>>() {
                                    @Override
                                    public void onComplete(ArrayList<CartMarketModel> cartMarketModels) {
                                        setProgressLayout(false);
                                        // A non-empty cart clears the back stack and opens the
                                        // main screen with the cart above it; an empty cart opens
                                        // only the main screen without clearing the stack.
                                        if (cartMarketModels.size() > 0) {
                                            getBaseActivity().clearBackStack();
                                            getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
                                            getBaseActivity().newFragment(new CartFragment(), R.layout.fragment_cart, true);
                                        } else {
                                            getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
                                        }
                                    }

                                    @Override
                                    public void onException(RequestException e) {
                                        setProgressLayout(false);
                                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        // A failed cart fetch still leaves checkout, falling back
                                        // to the main screen after the toast.
                                        getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
                                    }

                                });
                            }
                        }).setCancelable(false);
                    }
                    @Override
                    public void onException(RequestException e) {
                        setProgressLayout(false);
                        // The order failure dialog shows the server message, cannot be cancelled,
                        // and leaves the filled form open for a retry.
                        SimpleAlertDialog.show(getContext(), e.getMessage(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).setCancelable(false);
                    }
                });
            }
        });
    }

    /**
     * Reloads the profile after login, confirmation or a cart move and routes on its phone: with a
     * phone the order form opens and the phone is saved under STORAGE_FIELD_PHONE, otherwise phone
     * confirmation starts.
     */
    private void makeOrder() {
        Log.d("makeOrder");
        setProgressLayout(true);
        ProfileApi profileApi = new ProfileApi<>(getContext());
        profileApi.request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel profileModel) {
                setProgressLayout(false);
                if (profileModel.phone.length() > 0) {
                    makeOrder(profileModel);
                    // commit writes the phone synchronously; it is stored only once a non-empty
                    // phone has been seen.
                    Utils.getSharedPreferencesEditor(mActivity)
                            .putString(Utils.STORAGE_FIELD_PHONE, profileModel.phone)
                            .commit();
                } else {
                    phoneConfirm();
                }
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Every panel is hidden before the target is shown, so exactly one panel is visible
     * afterwards, including when the target was already visible.
     */
    private void setVisible(View view) {
        ll_checkPhone.setVisibility(View.GONE);
        ll_authorization.setVisibility(View.GONE);
        ll_registration.setVisibility(View.GONE);
        ll_make_order.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Requests a new password by SMS for the phone in the authorization field, limited to once per
     * minute through the timestamp stored under lastRestorePassword.
     */
    private void restorePassword() {

        final long lastRestorePassword = Utils.getSharedPreferences(getContext()).getLong("lastRestorePassword", 0);

        // A stored 0 means no earlier request, so the limit is skipped. For example, a last
        // request at 1,000,000 ms and a current time of 1,030,000 ms give 1,060,000 > 1,030,000,
        // so the wait dialog shows and nothing is sent.
        if ((lastRestorePassword > 0) && (lastRestorePassword + (60*1000) > new Date().getTime())) {
            SimpleAlertDialog.show(getContext(), "Вы только что запросили пароль. Пожалуйста, подождите 1 минуту.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            return;
        }

        // The timestamp is written before the request, so a failed request also starts the
        // one-minute wait.
        Utils.getSharedPreferencesEditor(getContext()).putLong("lastRestorePassword", new Date().getTime()).commit();

        setProgressLayout(true);
        RestoreApi restoreApi = new RestoreApi<>(getContext());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", getPhoneNumber(etxt_phone_authorization.getText().toString())));
        restoreApi.requestPost(params, new ICallBackTApi<RestoreModel>() {
            @Override
            public void onComplete(RestoreModel restoreModel) {
                setProgressLayout(false);
                if (restoreModel.metaData.status == 200) {
                    // The value read before the request decides the message: a first request shows
                    // the standard SMS alert, and a repeat gets the text about the one-minute
                    // wait.
                    if (lastRestorePassword > 0) {
                        SimpleAlertDialog.show(getContext(), "Новый пароль вам отправлен в SMS. Запросить пароль повторно вы можете через 1 минуту.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                    } else {
                        showAlertSendSMS(false);
                    }
                } else {
                    // A non-200 reply shows the status and server message in a toast, for example
                    // "500 " followed by the message.
                    Toast.makeText(getContext(), restoreModel.metaData.status + " " + restoreModel.metaData.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ensures RECEIVE_SMS is asked for before continuing with createUser or restorePassword. Both
     * grant and denial continue with the same action, so the answer does not block it. The code
     * given to ask is the one the system passes back through onRequestPermissionsResult.
     */
    private void getSMSPermision(final boolean createUser) {
        Log.d("getSMSPermision", createUser);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            mRequestObject = PermissionUtil.with(this)
                    .request(Manifest.permission.RECEIVE_SMS)
                    .onAllGranted(new Func() {
                        @Override
                        protected void call() {
                            if (createUser) {
                                createUser();
                            } else {
                                restorePassword();
                            }
                        }
                    })
                    .onAnyDenied(new Func() {
                        @Override
                        protected void call() {
                            if (createUser) {
                                createUser();
                            } else {
                                restorePassword();
                            }

                        }
                    })
                    .ask(1243);
        } else {
            if (createUser) {
                createUser();
            } else {
                restorePassword();
            }
        }
    }

    /**
     * Validates the registration form and creates a profile linked to the current guest id. The
     * name is required and trimmed, and the email is optional, sent as typed only when it is not
     * blank.
     */
    private void createUser() {
        Log.d("createUser");
        EditText etxt_email_registration = (EditText) ll_registration.findViewById(R.id.etxt_email_registration);
        EditText etxt_name_registration = (EditText) ll_registration.findViewById(R.id.etxt_name_registration);
        if (etxt_name_registration.getText().toString().trim().isEmpty()) {
            Toast.makeText(getContext(), "Укажите имя", Toast.LENGTH_SHORT).show();
        } else {
            List<NameValuePair> params = new ArrayList<>();
            // guestId is the stored user id, or an empty string when none is stored.
            params.add(new BasicNameValuePair("guestId", Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "")));
            params.add(new BasicNameValuePair("phone", getPhoneNumber(etxt_phone_registration.getText().toString())));
            if (!etxt_email_registration.getText().toString().trim().isEmpty()) {
                params.add(new BasicNameValuePair("email", etxt_email_registration.getText().toString()));
            }
            params.add(new BasicNameValuePair("firstName", etxt_name_registration.getText().toString().trim()));

            CreateProfileApi createProfileApi = new CreateProfileApi<>(getContext());
            createProfileApi.requestPost(params, new ICallBackTApi<CreateProfileModel>() {
                @Override
                public void onComplete(CreateProfileModel createProfileModel) {
                    // Outcomes are checked separately, and one status can match at most one of
                    // them. On 200 the new-user SMS alert shows and the authorization panel opens
                    // with the phone prefilled; on 422 the same panel opens without the alert; on
                    // 400 with errorCode 4 a toast about the email format shows. Any other status
                    // gives no feedback.
                    if (createProfileModel.metaDataModel.status == 200) {
                        Log.d("createUser", createProfileModel.userId);
                        showAlertSendSMS(true);

                        Utils.hideKeyboard(getActivity());

                        authorization(false);
                        etxt_phone_authorization.setText(getPhoneNumber(etxt_phone_registration.getText().toString()));
                    }
                    if (createProfileModel.metaDataModel.status == 422) {
                        Utils.hideKeyboard(getActivity());

                        authorization(false);
                        etxt_phone_authorization.setText(getPhoneNumber(etxt_phone_registration.getText().toString()));
                    }
                    if (createProfileModel.metaDataModel.status == 400 && createProfileModel.metaDataModel.errorCode == 4) {
                        Toast.makeText(getContext(), "Email в неверном формате", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onException(RequestException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds and shows a dismiss-only alert about the SMS password. The two texts differ only in
     * the button the user is told to press to get the SMS again: the restore link for logins, or
     * next for new users.
     */
    private void showAlertSendSMS(boolean newUserId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!newUserId) {
            builder.setMessage("На номер вашего телефона отправлено SMS-сообщение с паролем. Если SMS-сообщение не пришло в течение нескольких минут, нажмите \"Забыли пароль?\" и мы отправим SMS еще раз.");
        } else {
            builder.setMessage("На номер вашего телефона отправлено SMS-сообщение с паролем. Если SMS-сообщение не пришло в течение нескольких минут, нажмите \"Далее\" и мы отправим SMS еще раз.");
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // System results are forwarded only when getSMSPermision created a pending request;
        // otherwise the method returns at once.
        if (mRequestObject == null) {
            return;
        }

        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Joins a plain sentence and a link phrase with a space, colouring the whole second span; the
     * click handler set in onCreateView covers the entire text view.
     */
    protected CharSequence textPolConf() {
        SpannableString first_partt = new SpannableString("Нажимая на кнопку “Далее”, вы соглашаетесь с ");
        SpannableString second_part = new SpannableString("политикой конфиденциальности");
        second_part.setSpan(new ForegroundColorSpan(Color.parseColor("#1064a0")), 0, second_part.length(), 0);
        return TextUtils.concat(first_partt, " ", second_part);
    }

    /**
     * Removes spaces, hyphens and parentheses but keeps digits and a leading plus, so "+7 (912)
     * 345-67-89" becomes "+79123456789".
     */
    private String getPhoneNumber(String phone) {
        return phone.replaceAll(" ", "").replaceAll("\\-", "").replaceAll("\\(", "").replaceAll("\\)", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resize mode applies only while this screen is in the foreground; onPause switches the
        // window back to pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Accepts a password from outside the fragment and submits it, but only while the
     * authorization panel is visible; otherwise the call is ignored. callOnClick runs whichever
     * next listener authorization installed last, login or confirmation.
     */
    public void sendPassword(String password) {
        Log.d("sendPassword");
        if (ll_authorization.getVisibility() == View.VISIBLE) {
            final EditText etxt_password_authorization = (EditText) rootView.findViewById(R.id.etxt_password_authorization);
            etxt_password_authorization.setText(password);

            next_authorization.callOnClick();
        }
    }

}
