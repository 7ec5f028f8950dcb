/*
 * Shows the signed-in user's profile and lets them edit name, email, password and phone in bottom
 * sheets, link or unlink VK, Facebook and Google accounts, turn on push notifications and sign
 * out. onResume calls updateProfile, which fetches the profile, caches it in shared preferences
 * and in profileModel, fills the views and then calls setPush; each save goes through saveProfile,
 * which reloads the profile on success. Changing the phone takes two steps: phoneConfirm() asks
 * the server to send a code and sets isPasswordSend, and the same button then submits the code
 * through phoneConfirm(password). After a reload, a profile with no phone and no linked social
 * account leads to exit().
 */
package ru.synovia.formycar.fragment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.vk.sdk.VKSdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.PhoneConfirmApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.ProfileEditApi;
import ru.synovia.formycar.api.ProfilePushIdApi;
import ru.synovia.formycar.api.ProfileRemoveExternalApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.RestoreApi;
import ru.synovia.formycar.model.MetaDataModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.model.RestoreModel;
import ru.synovia.formycar.utils.MaskPhoneSingle;
import ru.synovia.formycar.utils.SimpleAlertDialog;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class PersonalFragment extends BaseFragment  {
    /**
     * Set to true once the server accepts a new phone number with an empty message. While true,
     * btn_next_phone submits the code instead of requesting a new one; hideBottomSheet resets it
     * to false.
     */
    private boolean isPasswordSend;
    /**
     * The four sheets start collapsed. Each one is expanded by its own edit button, and
     * hideBottomSheet hides all four together.
     */
    private BottomSheetBehavior<LinearLayout> phoneBottomSheetBehavior;
    private BottomSheetBehavior<LinearLayout> nameBottomSheetBehavior;
    private BottomSheetBehavior<LinearLayout> emailBottomSheetBehavior;
    private BottomSheetBehavior<LinearLayout> passwordBottomSheetBehavior;
    /**
     * Holds the last profile loaded by updateProfile. phoneConfirm() and checkLastSocSet read its
     * phone, so they depend on at least one successful load having happened.
     */
    private ProfileModel profileModel;
    private EditText etxt_phone;
    private EditText etxt_password_phone;
    private Button btn_next_phone;
    /**
     * Created disabled. setPush decides whether to enable it and which listener to attach.
     */
    private SwitchCompat switch_push;
    /**
     * onRequestPermissionsResult forwards results here only when this is non-null.
     */
    private PermissionUtil.PermissionRequestObject mRequestObject;

    /**
     * Used by all four close buttons and called after every save. Because it hides every sheet at
     * once, closing one sheet closes whichever sheet is open. It also returns the phone sheet to
     * its first step: the code field and resend link are hidden, and the phone field is cleared
     * and editable again.
     */
    View.OnClickListener hideBottomSheet = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the flag cleared, the next press of btn_next_phone requests a fresh code
            // instead of submitting the old one.
            isPasswordSend = false;
            rootView.findViewById(R.id.etxt_password_phone).setVisibility(View.GONE);
            rootView.findViewById(R.id.restore_password_enter).setVisibility(View.GONE);
            etxt_phone.setText("");
            etxt_phone.setEnabled(true);
            etxt_phone.setFocusable(true);
            // toggleSelectableState reverses the field's current state, so it is called only to
            // turn a selectable field back into an editable one.
            if (etxt_phone.isTextSelectable()) toggleSelectableState(etxt_phone);
            etxt_password_phone.setText("");
            nameBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            emailBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            passwordBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            phoneBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            Utils.hideKeyboard(getActivity()); //force to hide
            // The new-password fields are looked up here on each call rather than kept in fields,
            // and they are cleared so a reopened sheet starts empty.
            EditText etxt_password_new_1 = (EditText) rootView.findViewById(R.id.etxt_password_new_1);
            EditText etxt_password_new_2 = (EditText) rootView.findViewById(R.id.etxt_password_new_2);
            etxt_password_new_1.setText("");
            etxt_password_new_2.setText("");
        }
    };

    /**
     * When isNoRotated() is true, the existing rootView is returned as it is, so the listeners and
     * bottom-sheet setup below are not attached a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(null);

        if (isNoRotated()) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_personal, container, false);

        // The content stays hidden until updateProfile finishes. Both its success and its error
        // callback make it visible again.
        rootView.findViewById(R.id.ll_main).setVisibility(View.GONE);
        rootView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        // The add buttons start a provider's sign-in flow. The linked account names
        // (profile_soc_*) act as remove buttons.
        rootView.findViewById(R.id.add_soc_vk).setOnClickListener(clickSocBtn);
        rootView.findViewById(R.id.add_soc_fb).setOnClickListener(clickSocBtn);
        rootView.findViewById(R.id.add_soc_google).setOnClickListener(clickSocBtn);

        rootView.findViewById(R.id.profile_soc_vk).setOnClickListener(clickRemoveSocSeti);
        rootView.findViewById(R.id.profile_soc_fb).setOnClickListener(clickRemoveSocSeti);
        rootView.findViewById(R.id.profile_soc_google).setOnClickListener(clickRemoveSocSeti);


        // setHideable(true) is what allows hideBottomSheet to move this sheet to STATE_HIDDEN; the
        // same setup is repeated for the other three sheets.
        phoneBottomSheetBehavior = BottomSheetBehavior.from((LinearLayout) rootView.findViewById(R.id.ll_edit_phone));
        phoneBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        phoneBottomSheetBehavior.setHideable(true);
        rootView.findViewById(R.id.btn_edit_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        nameBottomSheetBehavior = BottomSheetBehavior.from((LinearLayout) rootView.findViewById(R.id.ll_edit_name));
        nameBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        nameBottomSheetBehavior.setHideable(true);
        rootView.findViewById(R.id.btn_edit_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        emailBottomSheetBehavior = BottomSheetBehavior.from((LinearLayout) rootView.findViewById(R.id.ll_edit_email));
        emailBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        emailBottomSheetBehavior.setHideable(true);
        rootView.findViewById(R.id.btn_edit_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        passwordBottomSheetBehavior = BottomSheetBehavior.from((LinearLayout) rootView.findViewById(R.id.ll_edit_password));
        passwordBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        passwordBottomSheetBehavior.setHideable(true);
        rootView.findViewById(R.id.btn_edit_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });


        rootView.findViewById(R.id.btn_close_name).setOnClickListener(hideBottomSheet);
        rootView.findViewById(R.id.btn_close_email).setOnClickListener(hideBottomSheet);
        rootView.findViewById(R.id.btn_close_password).setOnClickListener(hideBottomSheet);
        rootView.findViewById(R.id.btn_close_phone).setOnClickListener(hideBottomSheet);

        // Sends only firstName, with no check on its value, so an empty name is sent as is.
        // saveProfile runs asynchronously and the sheet is closed at once, without waiting for the
        // result.
        rootView.findViewById(R.id.btn_save_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValuePair> params = new ArrayList<>();
                EditText etxt_name = (EditText) rootView.findViewById(R.id.etxt_name);
                params.add(new BasicNameValuePair("firstName", etxt_name.getText().toString()));
                saveProfile(params);
                hideBottomSheet.onClick(v);
            }
        });

        etxt_phone = (EditText) rootView.findViewById(R.id.etxt_phone);
        etxt_password_phone = (EditText) rootView.findViewById(R.id.etxt_password_phone);
        btn_next_phone = (Button) rootView.findViewById(R.id.btn_save_phone);

        MaskPhoneSingle mask = new MaskPhoneSingle();
        mask.init(etxt_phone, btn_next_phone);

        // The same button serves both steps. While isPasswordSend is false it requests a code for
        // the entered number; after that it submits the typed code.
        btn_next_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity()); //force to hide
                if (!isPasswordSend) {
                    phoneConfirm();
                } else {
                    phoneConfirm(etxt_password_phone.getText().toString());
                }
            }
        });

        // Runs the first step again for the same number to get a new code. isPasswordSend is left
        // as true, so the main button still submits a code.
        rootView.findViewById(R.id.restore_password_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity()); //force to hide
                phoneConfirm();
            }
        });

        // The email is sent as typed, with no format check.
        rootView.findViewById(R.id.btn_save_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValuePair> params = new ArrayList<>();
                EditText etxt_email = (EditText) rootView.findViewById(R.id.etxt_email);
                params.add(new BasicNameValuePair("email", etxt_email.getText().toString()));
                saveProfile(params);
                hideBottomSheet.onClick(v);
            }
        });

        // Both fields must be non-blank and equal. Trimming is used only in the blank check; the
        // untrimmed second value is what gets sent. For example, "abc " and "abc " pass and "abc "
        // is sent, while "abc" and "abc " are rejected as not matching.
        rootView.findViewById(R.id.btn_save_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValuePair> params = new ArrayList<>();
                EditText etxt_password_new_1 = (EditText) rootView.findViewById(R.id.etxt_password_new_1);
                EditText etxt_password_new_2 = (EditText) rootView.findViewById(R.id.etxt_password_new_2);
                if (etxt_password_new_1.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Введите пароль", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etxt_password_new_2.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Введите пароль", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!etxt_password_new_1.getText().toString().equals(etxt_password_new_2.getText().toString())) {
                    Toast.makeText(getContext(), "Пароли не совпадают", Toast.LENGTH_SHORT).show();
                    return;
                }
                params.add(new BasicNameValuePair("password", etxt_password_new_2.getText().toString()));
                saveProfile(params);
                hideBottomSheet.onClick(v);
            }
        });

        // The switch stays disabled until setPush compares the profile's pushId with the device
        // token.
        switch_push = (SwitchCompat)rootView.findViewById(R.id.switch_push);
        switch_push.setEnabled(false);


        return rootView;
    }

    /**
     * Clears the cached profile, passes empty values to storeUser, switches the menu to guest
     * mode, asks the server to clear this device's push token and opens MainFragment. The
     * callbacks of the token request are empty, so navigation and sign-out go ahead whether or not
     * that request succeeds.
     */
    private void exit() {
        Utils.getSharedPreferencesEditor(getContext()).putString("profile", null).commit();
        storeUser("", "");

        ((MainActivity)getBaseActivity()).setGeustLeftMenu();
        String token = FirebaseInstanceId.getInstance().getToken();
        new ProfilePushIdApi(getContext()).requestCleareToken(token, new ICallBackTApi<MetaDataModel>() {
            @Override
            public void onComplete(MetaDataModel result) {

            }

            @Override
            public void onException(RequestException e) {

            }
        });

        getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
        // If the host is not a MainActivity, the three provider sign-outs are skipped without an
        // error, after navigation has already happened.
        try {
            MainActivity ma = (MainActivity) getBaseActivity();
            ma.signOutGoogle();
            ma.signOutVk();
            ma.signOutFb();
        }
        catch (ClassCastException ignored) {

        }
    }

    /**
     * Maps each name view to a provider key: "google", "fb" or "vk". The same key is matched in
     * removeSocSeti and sent to ProfileRemoveExternalApi; any other view id is ignored.
     */
    View.OnClickListener clickRemoveSocSeti = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkInternet()) return;
            switch (v.getId()) {
                case R.id.profile_soc_google:
                    checkLastSocSet("google");
                    break;
                case R.id.profile_soc_fb:
                    checkLastSocSet("fb");
                    break;
                case R.id.profile_soc_vk:
                    checkLastSocSet("vk");
                    break;
            }
        }
    };

    /**
     * A weak reference to this fragment, used by clickSocBtn. The listener returns early if the
     * fragment or its activity is gone.
     */
    final WeakReference<Fragment> weakParent = new WeakReference<>(this);
    View.OnClickListener clickSocBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkInternet()) return;
            Fragment parent = weakParent.get();
            if(parent == null) return;
            FragmentActivity activity = parent.getActivity();
            if(activity == null) return;

            // Only starts each sign-in flow. Google goes through MainActivity.signIn, Facebook
            // requests the public_profile and user_friends permissions, and VK requests the email
            // scope.
            switch (v.getId()) {
                case R.id.add_soc_google:
                    ((MainActivity)getActivity()).signIn();
                    break;
                case R.id.add_soc_fb:
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
                    break;
                case R.id.add_soc_vk:
                    VKSdk.login(activity, "email");
                    break;
            }
        }
    };

    /**
     * Shows progress and sends the changed fields. On success the progress indicator stays on and
     * updateProfile takes over, hiding it when the reload finishes. On failure the indicator is
     * hidden and an error toast is shown.
     */
    private void saveProfile(List<NameValuePair> params) {
        setProgressLayout(true);
        new ProfileEditApi(getContext()).request(params, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String result) {
                updateProfile();
            }

            @Override
            public void onException(RequestException e) {
                setProgressLayout(false);
                Toast.makeText(getContext(), "Произошла ошибка сохранения", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decides whether removing a provider needs a warning. If the profile has a phone, the
     * provider is removed at once. Without a phone, the linked providers are counted: with phone
     * "" and VK plus Google linked, the count is 2 and the removal goes ahead; with only Facebook
     * linked, the count is 1 and the warning dialog is shown. profileModel.phone must be non-null,
     * because its length() is read.
     */
    private void checkLastSocSet(final String socset) {


        Log.d("phone", profileModel.phone);
        if (profileModel.phone.length() == 0) {
            int countExterals = 0;

            if (profileModel.vk_name != null) { countExterals++; }
            if (profileModel.fb_name != null) { countExterals++; }
            if (profileModel.google_name != null) { countExterals++; }

            // The empty branch is deliberate: a count of exactly one falls through to the warning
            // dialog below, and any other count removes the provider directly.
            if (countExterals == 1) {
            } else {
                removeSocSeti(socset);
                return;
            }

            // The provider is removed only after OK is pressed; pressing Cancel just closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Удаление единственной привязки социальной сети приведет к удалению аккаунта. Заказы данного аккаунта будут более недоступны.");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    removeSocSeti(socset);
                }
            });

            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        } else {
            removeSocSeti(socset);
        }
    }

    /**
     * Signs out of the provider on the device first, then asks the server to unlink it. The local
     * sign-out happens even if the server request fails later.
     */
    private void removeSocSeti(String socset) {
        try {
            MainActivity ma = (MainActivity) getBaseActivity();
            switch (socset) {
                case "google":
                    ma.signOutGoogle();
                    break;
                case "vk":
                    ma.signOutVk();
                    break;
                case "fb":
                    ma.signOutFb();
                    break;
            }

        }
        catch (ClassCastException ignored) { }

        // Both outcomes reload the profile, so the linked-account rows always show what the server
        // reports.
        new ProfileRemoveExternalApi(getContext()).request(socset, new ICallBackTApi<String>() {
            @Override
            public void onComplete(String result) {
                updateProfile();
            }

            @Override
            public void onException(RequestException e) {
                updateProfile(); //  обновить данные все равно, ошибку не показывать
            }
        });
    }

    /**
     * Stateless: the field's current isTextSelectable value chooses the branch, so two calls in a
     * row return the field to its first state. The editable branch sets the movement method,
     * cursor, focus and click flags itself after turning selection off.
     */
    public static void toggleSelectableState(final EditText editText) {
        if (editText.isTextSelectable()) {
            editText.setTextIsSelectable(false);
            editText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            editText.setCursorVisible(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setClickable(true);
            editText.setLongClickable(true);

        } else {
            editText.setTextIsSelectable(true);
            editText.setCursorVisible(false);
        }
    }


    /**
     * Fetches the profile and, on success, saves the phone and the serialized profile in shared
     * preferences, keeps the model in profileModel and fills the views. model.phone and
     * model.email must be non-null, because their length() is read.
     */
    private void updateProfile() {
        setProgressLayout(true);
        new ProfileApi<ProfileModel>(getContext()).request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel model) {
                Utils.getSharedPreferencesEditor(mActivity)
                        .putString(Utils.STORAGE_FIELD_PHONE, model.phone).commit();
                Utils.getSharedPreferencesEditor(getContext()).putString("profile", Utils.toString(model)).commit();
                // needLogout becomes true when the phone is empty, and any linked provider resets
                // it to false. Only a profile with no phone and no provider logs out. For example,
                // phone "" with only fb_name set leaves needLogout false.
                boolean needLogout = false;
                profileModel = model;
                rootView.findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
                setProgressLayout(false);
                ((TextView)rootView.findViewById(R.id.profile_name)).setText(model.firstName);
                ((EditText)rootView.findViewById(R.id.etxt_name)).setText(model.firstName);
                ((TextView)rootView.findViewById(R.id.profile_phone)).setText(model.phone);
                ((TextView)rootView.findViewById(R.id.profile_email)).setText(model.email);
                ((EditText)rootView.findViewById(R.id.etxt_email)).setText(model.email);

                if (model.phone.length() == 0) {
                    ((TextView)rootView.findViewById(R.id.profile_phone)).setText("Телефон не указан");
                    needLogout = true;
                }

                if (model.email.length() == 0) {
                    ((TextView)rootView.findViewById(R.id.profile_email)).setText("Email не указан");
                }

                // For each provider, a non-null name hides its add button and shows the linked row
                // with that name; a null name does the reverse.
                if (model.vk_name != null) {
                    rootView.findViewById(R.id.add_soc_vk).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ll_vk).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.profile_soc_vk)).setText(model.vk_name);
                    needLogout = false;
                } else {
                    rootView.findViewById(R.id.add_soc_vk).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ll_vk).setVisibility(View.GONE);
                }

                if (model.fb_name != null) {
                    rootView.findViewById(R.id.add_soc_fb).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ll_fb).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.profile_soc_fb)).setText(model.fb_name);
                    needLogout = false;
                } else {
                    rootView.findViewById(R.id.add_soc_fb).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ll_fb).setVisibility(View.GONE);
                }

                if (model.google_name != null) {
                    rootView.findViewById(R.id.add_soc_google).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ll_google).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.profile_soc_google)).setText(model.google_name);
                    needLogout = false;
                } else {
                    rootView.findViewById(R.id.add_soc_google).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ll_google).setVisibility(View.GONE);
                }
                // Both sections are shown by default and hidden only in the edge cases below. All
                // three providers linked hides the add section; none linked hides the remove
                // section.
                rootView.findViewById(R.id.ll_remove_soc).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_add_soc).setVisibility(View.VISIBLE);

                if (model.vk_name != null && model.google_name != null && model.fb_name != null) {
                    rootView.findViewById(R.id.ll_add_soc).setVisibility(View.GONE);
                    rootView.findViewById(R.id.ll_remove_soc).setVisibility(View.VISIBLE);
                }

                if (model.vk_name == null && model.google_name == null && model.fb_name == null) {
                    rootView.findViewById(R.id.ll_add_soc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ll_remove_soc).setVisibility(View.GONE);
                }

                // The push switch is set up from the new model before exit() can navigate away.
                setPush(profileModel);
                if (needLogout) exit();

            }

            // On failure the content is only revealed and progress hidden; profileModel keeps its
            // previous value, which is null on the first load.
            @Override
            public void onException(RequestException e) {
                rootView.findViewById(R.id.ll_main).setVisibility(View.VISIBLE);
                setProgressLayout(false);
            }
        });
    }

    /**
     * Compares the stored pushId with the current device token. If pushId is null or differs, the
     * switch is enabled and unchecked, and turning it on registers this token. If they match, the
     * switch shows on and stays locked, and checkEnableNotification may unlock it when system
     * notifications are off. For example, pushId "A" with token "A" gives a locked, checked
     * switch.
     */
    private void setPush(ProfileModel model) {
        final String tokenPush = FirebaseInstanceId.getInstance().getToken();
        // This runs after every reload, so the earlier listener is dropped before the switch is set.
        switch_push.setOnCheckedChangeListener(null);
        switch_push.setChecked(false);
        switch_push.setEnabled(false);

        Log.d("pushId", model.pushId, model.pushId != null && model.pushId.equals(tokenPush));
        if ((model.pushId == null || model.pushId.equals(tokenPush) == false)) {
            switch_push.setEnabled(true);
            switch_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only turning the switch on does anything; turning it off sends no request.
                    if (isChecked) {
                        // The switch is locked while the request is in flight. If the request
                        // succeeds and notifications are allowed, it stays checked and locked.
                        switch_push.setEnabled(false);
                        // The user id comes from shared preferences and defaults to an empty
                        // string when it is absent.
                        final String userId = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "");
                        new ProfilePushIdApi(getContext()).requestRewriteToken(userId, tokenPush, new ICallBackTApi<MetaDataModel>() {

                            @Override
                            public void onComplete(MetaDataModel result) {
                                // The server has accepted the token but the system blocks
                                // notifications, so the switch is reset and the user is sent to
                                // the settings dialog.
                                if (!checkNotification()) {
                                    switch_push.setChecked(false);
                                    switch_push.setEnabled(true);
                                    showNotifySettingsDialog();
                                }
                            }

                            @Override
                            public void onException(RequestException e) {
                                SimpleAlertDialog.show(getContext(), "Произошла ошибка включения уведомления, проверьте интрнет соединение или попробуйте позже", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                // setChecked(false) calls this listener again with isChecked
                                // false, which it ignores, so no second request is made.
                                switch_push.setChecked(false);
                            }
                        });
                    }
                }
            });

        } else if (model.pushId != null) {
            switch_push.setChecked(true);
            switch_push.setEnabled(false);
            checkEnableNotification();
        }
    }

    /**
     * Below Android O, only the app-level flag counts. From O on, the app-level flag must be on,
     * and then any channel whose importance is not IMPORTANCE_NONE gives true. For example,
     * channels NONE and DEFAULT give true, a single NONE channel gives false, and no channels at
     * all gives the app-level result.
     */
    private boolean checkNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            boolean result = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            if (result) {
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    // Each channel is fetched again by id before its importance is read.
                    NotificationChannel chNew = notificationManager.getNotificationChannel(channel.getId());
                    Log.d("notify", channel.getId(), channel.getName(), chNew.getImportance() != NotificationManager.IMPORTANCE_NONE);
                    if (chNew.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                        return true;
                    }
                }
                if (channels.size() > 0) {
                    return false;
                }
            }
            return result;

        } else {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        }
    }

    /**
     * Used only when the server already holds this device's token. If the system blocks
     * notifications, the switch is unlocked and unchecked, and turning it on opens the settings
     * dialog instead of calling the server. The listener is attached after setChecked(false), so
     * that reset does not open the dialog.
     */
    private void checkEnableNotification() {
        if (checkNotification() == false) {
            switch_push.setChecked(false);
            switch_push.setEnabled(true);
            switch_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        showNotifySettingsDialog();
                    }
                }
            });

        }
    }

    /**
     * Offers the app's system settings page or a cancel button.
     */
    private void showNotifySettingsDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();  // окно диалога
        alertDialog.setMessage("Для получения уведомлений включите их в настройках приложения");    // сообщение
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Настройки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Removing the listener leaves the switch inert until onResume calls updateProfile
                // again and setPush re-evaluates the token and notification state.
                switch_push.setOnCheckedChangeListener(null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The unchecked state reaches the current listener with isChecked false,
                        // and the listener ignores it.
                        switch_push.setChecked(false);
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Reloads the profile every time the fragment resumes, including on return from the system
     * settings page.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).unselectItemLeftMenu();
        updateProfile();
    }

    /**
     * First step of changing the phone number. The entered text is normalized by getPhoneNumber,
     * and '+' is dropped only for the comparison. For example, "+7 (900) 000-00-00" becomes
     * "+79000000000" and then "79000000000"; if that equals the stored phone, the request is
     * refused. The number sent to the server keeps its '+'.
     */
    private void phoneConfirm() {

        if (profileModel.phone.equals(getPhoneNumber(etxt_phone.getText().toString()).replaceAll("\\+", ""))) {
            Toast.makeText(getContext(), "Введите новый телефон!", Toast.LENGTH_SHORT).show();
            return;
        }
        setProgressLayout(true);
        new PhoneConfirmApi(getContext()).request(getPhoneNumber(etxt_phone.getText().toString()), new ICallBackTApi<MetaDataModel>() {
            @Override
            public void onComplete(MetaDataModel result) {
                setProgressLayout(false);
                // An empty message means success. The phone field is then locked, the code field
                // and resend link appear, and isPasswordSend switches the button to its second
                // step.
                if (result.message.isEmpty()) {
                    etxt_phone.setEnabled(false);
                    etxt_phone.setFocusable(false);
                    rootView.findViewById(R.id.etxt_password_phone).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.restore_password_enter).setVisibility(View.VISIBLE);
                    isPasswordSend = true;
                } else {
                    Toast.makeText(getContext(), result.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                setProgressLayout(false);
            }
        });
    }

    /**
     * Second step: a blank code is rejected locally, otherwise the number and code are sent
     * together.
     */
    private void phoneConfirm(String password) {
        if (password.trim().isEmpty()) {
            Toast.makeText(getContext(), "Введите пароль", Toast.LENGTH_SHORT).show();
            return;
        }
        setProgressLayout(true);
        new PhoneConfirmApi(getContext()).request(getPhoneNumber(etxt_phone.getText().toString()), password, new ICallBackTApi<MetaDataModel>() {
            @Override
            public void onComplete(MetaDataModel result) {
                setProgressLayout(false);
                if (result.message.isEmpty()) {
                    rootView.findViewById(R.id.etxt_password_phone).setVisibility(View.GONE);
                    ((TextView)rootView.findViewById(R.id.profile_phone)).setText(etxt_phone.getText().toString());
                    profileModel.phone = etxt_phone.getText().toString();
                    // etxt_phone is passed only to satisfy the listener signature; hideBottomSheet
                    // does not use its argument.
                    hideBottomSheet.onClick(etxt_phone);
                    getActivity().findViewById(R.id.notification_left_menu).setVisibility(View.VISIBLE);
                    Utils.getSharedPreferencesEditor(mActivity)
                            .putString(Utils.STORAGE_FIELD_PHONE, profileModel.phone).commit();
                    updateProfile();
                } else {
                    Toast.makeText(getContext(), result.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                setProgressLayout(false);
            }
        });
    }

    /**
     * Posts the normalized phone to RestoreApi and shows a toast with the status and message when
     * the status is not 200.
     */
    private void restorePassword() {
        RestoreApi<RestoreModel> restoreApi = new RestoreApi<>(getContext());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone", getPhoneNumber(etxt_phone.getText().toString())));
        restoreApi.requestPost(params, new ICallBackTApi<RestoreModel>() {
            @Override
            public void onComplete(RestoreModel result) {
                if (result.metaData.status != 200) {
                    Toast.makeText(getContext(), result.metaData.status + " " + result.metaData.message, Toast.LENGTH_SHORT).show();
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
        // When no request object exists, the method returns early and super is not called either.
        if (mRequestObject == null) {
            return;
        }
        mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Removes spaces, '-', '(' and ')' but keeps '+' and the digits. For example, "+7 (900)
     * 000-00-00" becomes "+79000000000".
     */
    private String getPhoneNumber(String phoneNumber) {
        return phoneNumber.replaceAll(" ", "").replaceAll("\\-","").replaceAll("\\(","").replaceAll("\\)","");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cart, menu);
        updateMenu(menu);
    }

    /**
     * Lets outside code fill in the confirmation code. It acts only while the phone sheet is
     * expanded and the code field is visible, which is after the first step has succeeded; the
     * button's click then submits the code because isPasswordSend is true.
     */
    public void sendPassword(String password) {
        TextView etxt_password_phone = (TextView) rootView.findViewById(R.id.etxt_password_phone);


        if (phoneBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            if (etxt_password_phone.getVisibility() == View.VISIBLE) {
                etxt_password_phone.setText(password);
                btn_next_phone.callOnClick();
            }
        }
    }
}
