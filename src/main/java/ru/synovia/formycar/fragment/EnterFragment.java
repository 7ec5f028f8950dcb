/*
 * Drives phone-based sign-in and sign-up inside one view that holds three panels: check, enter and
 * registration. The handlers switch between these panels by toggling their visibility. The check
 * panel asks the server about the phone number and then opens either the enter panel or the
 * registration panel. A successful registration also leads to the enter panel. The enter panel
 * posts the phone and an MD5 of the password, stores the returned userId and token in app
 * preferences and in a content-provider-backed store, and then leaves the screen. Password restore
 * is throttled by a timestamp kept in preferences, and sendPassword lets outside code fill the
 * password and trigger the login click.
 */
package ru.synovia.formycar.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.changs.spprovider.SpProvider;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.CheckApi;
import ru.synovia.formycar.api.CreateProfileApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.RestoreApi;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.CheckModel;
import ru.synovia.formycar.model.CreateProfileModel;
import ru.synovia.formycar.model.RestoreModel;
import ru.synovia.formycar.utils.MaskPhone;
import ru.synovia.formycar.utils.SimpleAlertDialog;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class EnterFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the backFragment flag.
     */
    private static final String ARG_BACK_FRAGMENT = "ARG_BACK_FRAGMENT";

    private PermissionUtil.PermissionRequestObject mRequestObject;
    /**
     * Self reference used by clickSocBtn to reach the host activity through parent.getActivity().
     */
    final Fragment parent = this;
    /**
     * Panel containers and their "next" buttons; the click handlers move the user between panels
     * by hiding one container and showing another.
     */
    private View check, enter, registration, next_check, next_enter, next_registration;
    private EditText etxt_phone_check, etxt_phone_registration, etxt_phone_enter, etxt_name_registration, etxt_password_enter;

    /**
     * Decides where a successful login goes: true pops back to the previous fragment, false opens
     * MainFragment.
     */
    private boolean backFragment = false;


    /**
     * The flag travels in the arguments bundle rather than a field, so onCreate can read it back
     * when the fragment is recreated.
     */
    public static EnterFragment newInstance(boolean backFragment) {
        EnterFragment fragment = new EnterFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BACK_FRAGMENT, backFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor; backFragment
        // then stays false.
        if (getArguments() != null) {
            backFragment = getArguments().getBoolean(ARG_BACK_FRAGMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Вход/Регистрация");
        // When isNoRotated() is true, the existing rootView is returned as is, and the inflation
        // and listener wiring below are skipped.
        if (isNoRotated()) return rootView;
        rootView = inflater.inflate(R.layout.fragment_enter, container, false);

        check = rootView.findViewById(R.id.check);
        enter = rootView.findViewById(R.id.enter);
        registration = rootView.findViewById(R.id.registration);

        next_check = rootView.findViewById(R.id.next_check);
        next_enter = rootView.findViewById(R.id.next_enter);
        next_registration = rootView.findViewById(R.id.next_registration);

        etxt_phone_check = (EditText) rootView.findViewById(R.id.etxt_phone_check);
        etxt_phone_registration = (EditText) rootView.findViewById(R.id.etxt_phone_registration);
        etxt_phone_enter = (EditText) rootView.findViewById(R.id.etxt_phone_enter);

        // The screen always starts on the check panel; the MaskPhone call below receives the three
        // phone fields together with the three next buttons.
        check.setVisibility(View.VISIBLE);

        (new MaskPhone()).init(
                etxt_phone_check,
                etxt_phone_registration,
                etxt_phone_enter,
                next_check,
                next_registration,
                next_enter
        );

        TextView text_registration = (TextView) rootView.findViewById(R.id.text_registration);
        // The agreement text comes from textPolConf; a click anywhere on this TextView opens the
        // policy document in an ACTION_VIEW handler.
        text_registration.setText(textPolConf());
        text_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/document/d/DOCUMENT_ID/pub"));
                startActivity(intent);
            }
        });

        etxt_name_registration = (EditText) rootView.findViewById(R.id.etxt_name_registration);
        etxt_password_enter = (EditText) rootView.findViewById(R.id.etxt_password_enter);
        rootView.findViewById(R.id.restore_password_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Restore uses the phone from the enter panel, not from the check panel.
                restorePassword();
            }
        });

        rootView.findViewById(R.id.next_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());

                // The phone is normalized by getPhoneNumber before being sent, so masked input
                // with spaces, dashes and brackets reaches the API as a compact string.
                String phone = getPhoneNumber(etxt_phone_check.getText().toString());
                CheckApi<CheckModel> checkApi = new CheckApi<>(getActivity());
                checkApi.request(phone, new ICallBackTApi<CheckModel>() {

                    @Override
                    public void onComplete(CheckModel data) {
                        // Status 200 means the phone is known and opens the enter panel; 404 with
                        // errorCode 7 opens the registration panel; any other result only shows
                        // "status errorCode" in a toast and leaves the check panel open.
                        if (data.metaData.status == 200) {
                            check.setVisibility(View.GONE);
                            enter.setVisibility(View.VISIBLE);
                            setTitle("Вход");
                            // The phone is carried over already normalized, so the user does not
                            // retype it on the next panel.
                            etxt_phone_enter.setText(getPhoneNumber(etxt_phone_check.getText().toString()));
                        } else if (data.metaData.status == 404 && data.metaData.errorCode == 7) {
                            check.setVisibility(View.GONE);
                            registration.setVisibility(View.VISIBLE);
                            setTitle("Регистрация");
                            etxt_phone_registration.setText(getPhoneNumber(etxt_phone_check.getText().toString()));
                        } else {
                            Toast.makeText(getContext(), data.metaData.status + " " + data.metaData.errorCode, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onException(RequestException e) {
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("onException", e);
                    }
                });
            }
        });

        rootView.findViewById(R.id.next_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After trim, an empty name and a name made only of spaces both have length 0, so
                // both are rejected before any request is made.
                if (etxt_name_registration.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "В качестве имени пользователя нельзя использовать одни только пробелы", Toast.LENGTH_SHORT).show();
                } else {
                    Utils.hideKeyboard(getActivity());
                    createUser();
                }

            }
        });

        rootView.findViewById(R.id.next_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing progress and disabling the button blocks double submits until one of the
                // callbacks runs.
                setProgressLayout(true);
                rootView.findViewById(R.id.next_enter).setEnabled(false);

                Utils.hideKeyboard(getActivity());

                final AuthLoginApi<AuthLoginModel> authLoginApi = new AuthLoginApi<>(getContext());
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", getPhoneNumber(etxt_phone_enter.getText().toString())));
                // The password is never sent as typed; only its MD5 from Utils.md5 goes into the
                // form.
                params.add(new BasicNameValuePair("password", Utils.md5(etxt_password_enter.getText().toString())));

                authLoginApi.requestPost(params, new ICallBackTApi<AuthLoginModel>() {

                    @Override
                    public void onComplete(AuthLoginModel data) {
                        // The button is re-enabled on every completed response, successful or not.
                        rootView.findViewById(R.id.next_enter).setEnabled(true);

                        if(data.metaData.status == 200 ) {
                            // Credentials land in the app's own preferences, together with a
                            // showAlertHello flag set to true.
                            SharedPreferences.Editor ed = Utils.getSharedPreferencesEditor(getContext());
                            ed.putString(Utils.STORAGE_FIELD_USERID, data.userId);
                            ed.putString(Utils.STORAGE_FIELD_TOKEN, data.token);
                            ed.putBoolean("showAlertHello", true);
                            ed.apply();

                            // The same userId and token are also written through SpProvider to the
                            // content URI built from the api_authority_formycar string, so readers
                            // of that provider receive them too.
                            Uri uri = Uri.parse("content://" + getString(R.string.api_authority_formycar));
                            SpProvider shPrefs = new SpProvider(getActivity(), uri);
                            SharedPreferences.Editor edSyncProvider = shPrefs.edit();
                            edSyncProvider.putString(Utils.STORAGE_FIELD_USERID, data.userId);
                            edSyncProvider.putString(Utils.STORAGE_FIELD_TOKEN, data.token);
                            edSyncProvider.apply();

                            ((MainActivity) getBaseActivity()).setProfileLeftMenu(true);
                            // On success the progress layout is not cleared here; the fragment is
                            // left either by backFragmet or by replacing it with MainFragment.
                            if(backFragment) {
                                getBaseActivity().backFragmet();
                            } else {
                                getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
                            }
                        } else {
                            // Only the failure paths hide progress, so the form becomes usable
                            // again after an error.
                            setProgressLayout(false);
                            rootView.findViewById(R.id.next_enter).setEnabled(true);
                            Toast.makeText(getActivity(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onException(RequestException e) {
                        setProgressLayout(false);
                        rootView.findViewById(R.id.next_enter).setEnabled(true);
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });

        rootView.findViewById(R.id.btn_vk).setOnClickListener(clickSocBtn);
        rootView.findViewById(R.id.btn_fb).setOnClickListener(clickSocBtn);
        rootView.findViewById(R.id.btn_g).setOnClickListener(clickSocBtn);

        return rootView;
    }

    /**
     * Shared handler for the three social buttons, dispatching on the clicked view's id.
     */
    View.OnClickListener clickSocBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens when checkInternet() reports no connection.
            if(! checkInternet()) return;
            FragmentActivity activity;
            // A detached fragment has no activity, and the SDK login calls need one, so the click
            // is dropped.
            if ( (activity = parent.getActivity()) == null ) return;
            switch (v.getId()) {
                case R.id.btn_vk:
                    // VK login asks only for the "email" scope; Facebook asks for the
                    // public_profile and user_friends read permissions.
                    VKSdk.login(activity, "email");
                    break;
                case R.id.btn_fb:
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
                    break;
                // Google sign-in is delegated to MainActivity.signIn(), so the host activity must
                // be a MainActivity.
                case R.id.btn_g:
                    ((MainActivity)getActivity()).signIn();
                    break;
            }
        }
    };

    /**
     * Posts guestId, phone and firstName. guestId is whatever userId is currently stored, or "" if
     * none is stored yet, and the name is trimmed to match the check done before the call.
     */
    private void createUser() {
        final CreateProfileApi<CreateProfileModel> createProfileApi = new CreateProfileApi<CreateProfileModel>(getContext());
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("guestId", Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "")));
        params.add(new BasicNameValuePair("phone", getPhoneNumber(etxt_phone_registration.getText().toString())));
        params.add(new BasicNameValuePair("firstName", etxt_name_registration.getText().toString().trim()));
        createProfileApi.requestPost(params, new ICallBackTApi<CreateProfileModel>() {

            @Override
            public void onComplete(CreateProfileModel data) {
                Log.d(Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, ""), data.userId);
                Log.d(data.metaDataModel.status);

                // The three status checks never overlap: 200 shows the SMS dialog and opens the
                // enter panel, 422 opens the enter panel without a dialog, and every other status
                // only shows a toast.
                if (data.metaDataModel.status == 200) {
                    showAlert(true);
                    registration.setVisibility(View.GONE);
                    enter.setVisibility(View.VISIBLE);
                    setTitle("Вход");
                    etxt_phone_enter.setText(getPhoneNumber(etxt_phone_registration.getText().toString()));
                }
                if (data.metaDataModel.status == 422) {
                    registration.setVisibility(View.GONE);
                    enter.setVisibility(View.VISIBLE);
                    setTitle("Вход");
                    etxt_phone_enter.setText(getPhoneNumber(etxt_phone_registration.getText().toString()));
                }
                if (data.metaDataModel.status != 200 && data.metaDataModel.status != 422) {
                    Toast.makeText(getContext(), data.metaDataModel.status + " " + data.metaDataModel.errorCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("onException", e);
            }
        });
    }

    private void restorePassword() {
        // A value of 0 means no earlier request was recorded. Example: with a stored 1,000,000 ms
        // and a current time of 1,030,000 ms, 1,000,000 + 60,000 = 1,060,000 is later than now, so
        // the wait dialog is shown; from 1,060,001 ms on, a new request is allowed.
        final long lastRestorePassword = Utils.getSharedPreferences(getContext()).getLong("lastRestorePassword", 0);
        // Allow at most one password request per minute
        if(lastRestorePassword > 0 && lastRestorePassword + 1 * 60 * 1000 > (new Date()).getTime()) {
            SimpleAlertDialog.show(
                    getContext(),
                    "Вы только что запросили пароль. Пожалуйста, подождите 1 минуту.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            return;
        }

        // The timestamp is stored with a synchronous commit before the request is made, so even a
        // failed request starts a new one-minute window.
        Utils.getSharedPreferencesEditor(getContext()).putLong("lastRestorePassword", (new Date()).getTime()).commit();

        final RestoreApi<RestoreModel> restoreApi = new RestoreApi<>(getContext());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", getPhoneNumber(etxt_phone_enter.getText().toString())));

        restoreApi.requestPost(params, new ICallBackTApi<RestoreModel>() {

            @Override
            public void onComplete(RestoreModel data) {
                if(data.metaData.status == 200) {
                    // lastRestorePassword still holds the value read before the update. A positive
                    // value means an earlier request exists and gives the "retry in 1 minute"
                    // dialog; a first-ever request gets the generic SMS dialog from
                    // showAlert(false).
                    if (lastRestorePassword > 0) {
                        SimpleAlertDialog.show(
                                getContext(),
                                "Новый пароль вам отправлен в SMS. Запросить пароль повторно вы можете через 1 минуту.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );
                    } else {
                        showAlert(false);
                    }
                } else {
                    // Error toasts here show the server message, while the check and registration
                    // flows show the errorCode instead.
                    Toast.makeText(getContext(), data.metaData.status + " " + data.metaData.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a request object, the result is neither forwarded nor passed to super.
        if (mRequestObject == null) {
            return;
        }
        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Removes only spaces, '-', '(' and ')', and every other character passes through unchanged.
     * For example, "+7 (912) 345-67-89" becomes "+79123456789".
     */
    private String getPhoneNumber(String phone) {

        phone = phone.replaceAll(" ","");
        phone = phone.replaceAll("\\-","");
        phone = phone.replaceAll("\\(","");
        phone = phone.replaceAll("\\)","");

        return phone;
    }

    private void showAlert(boolean isRegistration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // false is used after a password restore and points the user to "Забыли пароль?"; true is
        // used after registration and points to the "Далее" button.
        if (isRegistration == false)
            builder.setMessage("На номер вашего телефона отправлено SMS-сообщение с паролем. Если SMS-сообщение не пришло в течение нескольких минут, нажмите \"Забыли пароль?\" и мы отправим SMS еще раз.");
        else
            builder.setMessage("На номер вашего телефона отправлено SMS-сообщение с паролем. Если SMS-сообщение не пришло в течение нескольких минут, нажмите \"Далее\" и мы отправим SMS еще раз.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds the agreement line from two spans joined by a single space; only the policy part gets
     * a white foreground color, which spans its whole length.
     */
    protected CharSequence textPolConf() {
        SpannableString agreement = new SpannableString("Нажимая на кнопку “Далее”, вы соглашаетесь с ");
        SpannableString policy = new SpannableString("политикой конфиденциальности");
        policy.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffffff")), 0, policy.length(), 0);

        return TextUtils.concat(agreement, " ", policy);
    }

    /**
     * Each time the fragment resumes, the left-menu selection is cleared through MainActivity, so
     * the host activity must be a MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).unselectItemLeftMenu();
    }

    /**
     * Acts only while the enter panel is visible. It fills the password field and runs the
     * next_enter click handler, so the full login request is sent; otherwise the password is
     * ignored.
     */
    public void sendPassword(String password) {
        if (enter.getVisibility() == View.VISIBLE) {
            etxt_password_enter.setText(password);
            next_enter.callOnClick();
        }
    }

}
