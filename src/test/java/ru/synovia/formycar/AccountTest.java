/*
 * Robolectric tests that drive the account screens of MainActivity against the backend that
 * BackendTestCase sets up. The helpers look up views in the launched activity, type one character
 * at a time, click only enabled views, and let queued work run with idle before the next step.
 * Many tests first prepare state outside the UI: a login made through AuthLoginApi and written to
 * the same preferences the app reads, stub calls for SMS and the server clock, or a content
 * provider under the sister app's authority. They then check the screen, the backend's profile and
 * the values our own provider returns.
 */
package ru.synovia.formycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.ProfilePushIdApi;
import ru.synovia.formycar.fragment.EnterFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.fragment.PersonalFragment;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.MetaDataModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.MyFirebaseInstanceIDService;
import ru.synovia.formycar.utils.Utils;

/**
 * The account: phone sign-in, social sign-in, profile, token sharing and the push token.
 */
public class AccountTest extends BackendTestCase {

    /**
     * Every view helper looks up views in this activity, so each test must launch or build it
     * before touching views.
     */
    private MainActivity activity;

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into a field one character at a time, as a keyboard does. */
    private void type(int id, String text) {
        // Appending and idling after each character lets listeners on the field, such as the phone
        // mask, see every intermediate text: "+", then "+7", then "+79", and so on.
        EditText field = (EditText) view(id);
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            idle();
        }
    }

    private void retype(int id, String text) {
        ((EditText) view(id)).setText("");
        // Because the field is cleared first, the typed text replaces the old content instead of
        // being added to it.
        type(id, text);
    }

    private void click(int id) {
        // performClick runs the click listener even on a disabled view, so this check keeps the
        // test to buttons a user could actually press.
        assertTrue(view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    private static String dialogMessage() {
        // Reads the standard message view of the newest dialog; it throws if no dialog has been
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Launches the app and opens sign-in from the drawer header. */
    private void openEnter() {
        activity = AppStartTest.launch();
        // The same drawer item opens sign-in for a guest and the profile once a login is stored,
        // as openProfile below relies on.
        click(R.id.enter_left_menu_CHTO_ZA_BUG);
        assertTrue(activity.getVisibleFragment() instanceof EnterFragment);
    }

    /** Launches the app with the account of the phone signed in, and opens the profile. */
    private AuthLoginModel openProfile(String phone, String password) {
        // The login is stored before the launch, so the app starts already signed in.
        AuthLoginModel login = signedIn(phone, password);
        activity = AppStartTest.launch();
        openProfile();
        return login;
    }

    /** Opens the profile from the drawer header, as the user does. */
    private void openProfile() {
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        click(R.id.enter_left_menu_CHTO_ZA_BUG);
        assertTrue(activity.getVisibleFragment() instanceof PersonalFragment);
        // Waits until the profile content is visible rather than just until the fragment is
        // created.
        idleUntil(() -> view(R.id.ll_main).isShown());
    }

    /** Signs the account of the phone in and stores its login, as the next start finds it. */
    private AuthLoginModel signedIn(String phone, String password) {
        AuthLoginModel login = login(phone, password);
        // commit writes synchronously, so the next launch reads these two fields at once.
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, login.token).commit();
        return login;
    }

    private AuthLoginModel login(String phone, String password) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", phone));
        // The password goes to the backend as Utils.md5 of the plain text, the same form the app
        // sends.
        params.add(new BasicNameValuePair("password", Utils.md5(password)));
        // await blocks until the callback fires and returns its result, so the login can be used
        // as a plain value.
        return await(callback -> new AuthLoginApi<AuthLoginModel>(context).requestPost(params, callback));
    }

    /** The profile the backend keeps for the account, read through the app's ProfileApi. */
    private ProfileModel profileOnServer(String userId, String token) {
        // ProfileApi takes no user argument here, so the login is written to the preferences
        // first; this replaces whatever login the app had stored.
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, token).commit();
        return await(callback -> new ProfileApi<ProfileModel>(context).request(callback));
    }

    /** Delivers the last SMS the backend sent to the phone, as the SMS Retriever does. */
    private void smsArrives(String phone) throws IOException {
        // The stub returns a JSON object with an sms array for the phone; the text of its last
        // element is delivered.
        JsonArray sms = JsonParser.parseString(stub("GET", "stub/sms?phone=" + phone, null)).getAsJsonObject().getAsJsonArray("sms");
        // The broadcast has the form of an SMS Retriever result: a SUCCESS status plus the message
        // text.
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms.get(sms.size() - 1).getAsJsonObject().get("text").getAsString()));
        idle();
    }

    /** Clicks a sign-in button and answers the sign-in it starts with the result. */
    private void signIn(int button, String action, int resultCode, Intent result) {
        click(button);
        // The click must have started an activity for result with the expected action; its result
        // is then fed back to the activity as if that sign-in screen had returned it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        idle();
    }

    private static Intent token(String extra, String token) {
        // Result intent carrying the token under whichever extra key the given SDK reads.
        return new Intent().putExtra(extra, token);
    }

    // ---- phone sign-in

    @Test
    public void unknownPhoneRegistersAndTheSmsPasswordSignsIn() throws IOException {
        // An unregistered number leads to the registration step, keeps the masked phone, sends the
        // name, and waits on the login step; the delivered SMS then signs the user in, and the
        // drawer shows the registered name.
        openEnter();
        type(R.id.etxt_phone_check, "+79995550011");
        click(R.id.next_check);
        idleUntil(() -> view(R.id.registration).isShown());
        assertFalse(view(R.id.check).isShown());
        // The mask formats the typed digits, so +79995550011 appears as +7 (999) 555-00-11.
        assertEquals("+7 (999) 555-00-11", text(R.id.etxt_phone_registration));
        type(R.id.etxt_name_registration, "Пётр");
        click(R.id.next_registration);
        idleUntil(() -> view(R.id.enter).isShown());
        smsArrives("79995550011");
        idleUntil(() -> text(R.id.text_enter_login).equals("Пётр"));
        assertTrue(activity.getVisibleFragment() instanceof MainFragment);
    }

    @Test
    public void knownPhoneGoesToLoginWhereAWrongPasswordIsRefused() {
        openEnter();
        // A number begun under another country's mask and cleared at once starts over.
        type(R.id.etxt_phone_check, "+3580");
        retype(R.id.etxt_phone_check, "+79990000001");
        click(R.id.next_check);
        idleUntil(() -> view(R.id.enter).isShown());
        assertFalse(view(R.id.check).isShown());
        assertEquals("+7 (999) 000-00-01", text(R.id.etxt_phone_enter));
        type(R.id.etxt_password_enter, "654321");
        click(R.id.next_enter);
        idleUntil(() -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        // The drawer still shows the guest label, so the refused login stored nothing.
        assertEquals("Вход/Регистрация", text(R.id.text_enter_login));
    }

    @Test
    public void restoreSendsANewSmsAndASecondRestoreWithinAMinuteAsksToWait() throws IOException {
        openEnter();
        type(R.id.etxt_phone_check, "+79990000002");
        click(R.id.next_check);
        idleUntil(() -> view(R.id.enter).isShown());
        click(R.id.restore_password_enter);
        // The first restore is awaited until its dialog shows; the second refusal is asserted
        // right after its click.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().contains("\"Забыли пароль?\""));
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.restore_password_enter);
        assertEquals("Вы только что запросили пароль. Пожалуйста, подождите 1 минуту.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // The SMS carrying the restored password signs the user in with no typing.
        smsArrives("79990000002");
        idleUntil(() -> text(R.id.text_enter_login).equals("Мария"));
    }

    // ---- social sign-in

    @Test
    public void socialButtonsStartTheirSignInAndATokenSignsInWithAGreeting() {
        openEnter();
        // Cancelled results from the three buttons all leave the user a guest; only the VK result
        // carries an error text, which ends up as the latest toast.
        signIn(R.id.btn_fb, LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        signIn(R.id.btn_g, GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, new Intent());
        signIn(R.id.btn_vk, VKSdk.ACTION_LOGIN, Activity.RESULT_CANCELED, new Intent().putExtra(VKSdk.EXTRA_ERROR, "Доступ запрещён"));
        assertEquals("Доступ запрещён", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getVisibleFragment() instanceof EnterFragment);
        assertEquals("Вход/Регистрация", text(R.id.text_enter_login));

        // The network drops while VK signs in.
        click(R.id.btn_vk);
        Intent vk = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Going offline between starting the VK sign-in and getting its result makes the app show
        // the no-internet toast; back online, the same token signs in and opens a greeting dialog.
        goOffline();
        shadowOf(activity).receiveResult(vk, Activity.RESULT_OK, token(VKSdk.EXTRA_TOKEN, "name:Anna"));
        idle();
        assertEquals("Отсутствует интернет", ShadowToast.getTextOfLatestToast());
        startBackendAndGoOnline(context);
        signIn(R.id.btn_vk, VKSdk.ACTION_LOGIN, Activity.RESULT_OK, token(VKSdk.EXTRA_TOKEN, "name:Anna"));
        idleUntil(() -> text(R.id.text_enter_login).equals("Anna"));
        assertTrue(dialogMessage().startsWith("Здравствуйте, Anna!"));
        assertTrue(activity.getVisibleFragment() instanceof MainFragment);
    }

    // ---- profile

    @Test
    public void profileShowsTheAccountAndSavesEdits() {
        openProfile("79990000001", "123456");
        assertEquals("Иван", text(R.id.profile_name));
        assertEquals("79990000001", text(R.id.profile_phone));
        assertEquals("ivan@example.ru", text(R.id.profile_email));
        assertFalse(view(R.id.ll_remove_soc).isShown());

        click(R.id.btn_edit_name);
        retype(R.id.etxt_name, " Иван Петрович ");
        click(R.id.btn_save_name);
        // The name is saved without the spaces typed around it.
        idleUntil(() -> text(R.id.profile_name).equals("Иван Петрович"));
        click(R.id.btn_edit_email);
        retype(R.id.etxt_email, "petrovich@example.ru");
        click(R.id.btn_save_email);
        idleUntil(() -> text(R.id.profile_email).equals("petrovich@example.ru"));
        click(R.id.btn_edit_password);
        type(R.id.etxt_password_new_1, "777777");
        type(R.id.etxt_password_new_2, "777778");
        click(R.id.btn_save_password);
        // Mismatched new passwords are refused with a toast, checked right after the click.
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        retype(R.id.etxt_password_new_2, "777777");
        click(R.id.btn_save_password);
        idleUntil(() -> !view(R.id.progress_layout).isShown());
        // A fresh login with the new password must succeed, with status 200 in the reply's
        // metadata.
        assertEquals(200, login("79990000001", "777777").metaData.status);
    }

    @Test
    public void profileEditIsRetriedAfterAClockCorrection() throws IOException {
        openProfile("79990000002", "654321");
        // Shifts the stub backend's clock by an hour before the edit; the test passes only if the
        // save still goes through and the new name appears.
        stub("POST", "stub/clock?offset=3600", null);
        click(R.id.btn_edit_name);
        retype(R.id.etxt_name, "Маша");
        click(R.id.btn_save_name);
        idleUntil(() -> text(R.id.profile_name).equals("Маша") && !view(R.id.progress_layout).isShown());
    }

    @Test
    public void phoneChangesInTwoStepsWithTheSmsPassword() throws IOException {
        openProfile("79990000001", "123456");
        click(R.id.btn_edit_name);
        click(R.id.btn_close_name);
        click(R.id.btn_edit_phone);
        assertFalse(((EditText) view(R.id.etxt_phone)).isTextSelectable());
        type(R.id.etxt_phone, "+79990000002");
        click(R.id.btn_save_phone);
        // A number that is already registered is refused with a toast, and no password field
        // appears.
        idleUntil(() -> "Номер уже зарегистрирован. Войдите с паролем".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(view(R.id.etxt_password_phone).isShown());

        retype(R.id.etxt_phone, "+79995550022");
        click(R.id.btn_save_phone);
        // A free number opens the password field for the code sent to that number.
        idleUntil(() -> view(R.id.etxt_password_phone).isShown());
        type(R.id.etxt_password_phone, "000000");
        click(R.id.btn_save_phone);
        idleUntil(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        // Delivering the SMS for the new number completes the change without a typed password, and
        // the password field is hidden again.
        smsArrives("79995550022");
        idleUntil(() -> text(R.id.profile_phone).equals("79995550022"));
        assertFalse(view(R.id.etxt_password_phone).isShown());
    }

    @Test
    public void networksAreLinkedAndUnlinkedInTheProfile() {
        signedIn("79990000001", "123456");
        activity = AppStartTest.launch();
        // The profile is not cached yet when the drawer opens, as on a slow network.
        Utils.getSharedPreferencesEditor(context).remove("profile").commit();
        openProfile();
        // Each linking result returns the app to MainFragment, so the profile is opened again
        // before the next link or check.
        signIn(R.id.add_soc_fb, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, token(LoginManager.EXTRA_TOKEN, "name:ivan.fb"));
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment);
        openProfile();
        signIn(R.id.add_soc_google, GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, token(GoogleSignIn.EXTRA_ID_TOKEN, "name:ivan.g"));
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment);
        openProfile();
        assertEquals("ivan.fb", text(R.id.profile_soc_fb));
        assertEquals("ivan.g", text(R.id.profile_soc_google));
        assertFalse(view(R.id.ll_vk).isShown());
        assertEquals("Иван", text(R.id.text_enter_login));

        // Clicking a linked network's name unlinks it: its row hides and its add button shows,
        // while the other link stays.
        click(R.id.profile_soc_fb);
        idleUntil(() -> !view(R.id.ll_fb).isShown());
        assertTrue(view(R.id.add_soc_fb).isShown());
        assertTrue(view(R.id.ll_google).isShown());
    }

    @Test
    public void theOnlyNetworkOfAnAccountWithoutPhoneIsUnlinkedOnlyAfterConfirmation() {
        openEnter();
        // A VK sign-in creates an account without a phone; its greeting dialog is dismissed before
        // the profile is opened.
        signIn(R.id.btn_vk, VKSdk.ACTION_LOGIN, Activity.RESULT_OK, token(VKSdk.EXTRA_TOKEN, "name:Anna"));
        idleUntil(() -> text(R.id.text_enter_login).equals("Anna"));
        ShadowDialog.getLatestDialog().dismiss();
        openProfile();
        assertEquals("Телефон не указан", text(R.id.profile_phone));
        assertEquals("Anna", text(R.id.profile_soc_vk));

        click(R.id.profile_soc_vk);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().startsWith("Удаление единственной привязки"));
        // Cancelling the confirmation keeps the link; confirming it removes the link and returns
        // to the guest menu.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(view(R.id.ll_vk).isShown());
        click(R.id.profile_soc_vk);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment);
        assertEquals("Вход/Регистрация", text(R.id.text_enter_login));
    }

    @Test
    public void pushSwitchPointsTheBackendAtThisDevice() {
        // Points the backend's push id for user "1" at another device first, so the switch starts
        // off.
        await((ICallBackTApi<MetaDataModel> callback) -> new ProfilePushIdApi<MetaDataModel>(context)
                .requestRewriteToken("1", "token-of-another-device", callback));
        AuthLoginModel login = openProfile("79990000001", "123456");
        CompoundButton push = (CompoundButton) view(R.id.switch_push);
        assertFalse(push.isChecked());
        click(R.id.switch_push);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Polls the backend until it holds this device's token for the account.
        idleUntil(() -> token.equals(profileOnServer(login.userId, login.token).pushId));
        // Back on the screen, the profile is reloaded.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing and resuming the activity reloads the profile; afterwards the switch shows on
        // and is disabled.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idleUntil(() -> push.isChecked() && !push.isEnabled());
    }

    @Test
    public void withNotificationsBlockedThePushSwitchOffersTheSettingsOnlyWhenTurnedOn() {
        await((ICallBackTApi<MetaDataModel> callback) -> new ProfilePushIdApi<MetaDataModel>(context)
                .requestRewriteToken("1", "token-of-another-device", callback));
        // Notifications are blocked for the app before it starts.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AuthLoginModel login = signedIn("79990000001", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openProfile();
        click(R.id.switch_push);
        // Turning the switch on with notifications blocked opens a dialog that offers the
        // settings.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().startsWith("Для получения уведомлений"));
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.dismiss();
        // The user leaves the app and comes back; the name field shows when the profile is reloaded.
        ((EditText) view(R.id.etxt_name)).setText("");
        // A full leave-and-return cycle; the name field being filled again shows that the profile
        // was reloaded.
        controller.pause().stop().restart().start().resume().postResume();
        idleUntil(() -> text(R.id.etxt_name).equals("Иван"));
        profileOnServer(login.userId, login.token);
        idle();
        // Another profile read must not open a new dialog: the latest one is still the dismissed
        // settings dialog.
        assertEquals(settings, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutReturnsToTheGuestMenuAndClearsTheSharedLoginAndPushId() {
        AuthLoginModel login = openProfile("79990000001", "123456");
        // While signed in, the backend holds this device's token as the push id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), profileOnServer(login.userId, login.token).pushId);
        click(R.id.exit);
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment);
        assertEquals("Вход/Регистрация", text(R.id.text_enter_login));
        // Logout stores empty strings for the token and user id instead of removing them.
        assertEquals("", Utils.getSharedPreferences(context).getString(Utils.STORAGE_FIELD_TOKEN, null));
        assertEquals(Map.of("userId", "", "token", ""), ourProvider());
        // Logout also clears the push id on the backend, which the test polls for.
        idleUntil(() -> profileOnServer(login.userId, login.token).pushId.isEmpty());
    }

    // ---- token sharing and the push token

    /** The sister app's provider: rows of key and value. */
    public static class SisterProvider extends ContentProvider {
        /**
         * Static, so sisterAppSignedIn can fill it before the provider is created; query returns
         * rows only for requested keys that are present here.
         */
        static final Map<String, String> values = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            // The wanted keys come from selectionArgs; uri, projection and selection are ignored.
            // ourProvider asks our own provider in the same form.
            for (String key : selectionArgs)
                if (values.containsKey(key)) cursor.addRow(new Object[]{key, values.get(key)});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Map<String, String> ourProvider() {
        Map<String, String> values = new HashMap<>();
        // Asks our own authority for the two keys as selectionArgs and expects rows of key and
        // value; the map holds only the keys that came back.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + context.getString(R.string.api_authority_formycar)),
                null, null, new String[]{"userId", "token"}, null)) {
            while (cursor.moveToNext())
                values.put(cursor.getString(cursor.getColumnIndexOrThrow("key")), cursor.getString(cursor.getColumnIndexOrThrow("value")));
        }
        return values;
    }

    /** Puts the login into the sister app's provider. */
    private AuthLoginModel sisterAppSignedIn(String phone, String password) {
        AuthLoginModel login = login(phone, password);
        // Cleared first, because the map is static and would otherwise keep values from an earlier
        // test.
        SisterProvider.values.clear();
        SisterProvider.values.put("userId", login.userId);
        SisterProvider.values.put("token", login.token);
        // Registers SisterProvider under the api_authority_vinvin authority, so the app can query
        // it at launch.
        Robolectric.buildContentProvider(SisterProvider.class).create(context.getString(R.string.api_authority_vinvin));
        return login;
    }

    @Test
    public void sisterAppsLoginIsImportedAndOursIsMirrored() {
        // With no local login, the launch takes the sister app's login, shows that account and
        // mirrors it into our provider.
        AuthLoginModel sister = sisterAppSignedIn("79990000003", "111111");
        activity = AppStartTest.launch();
        idleUntil(() -> text(R.id.text_enter_login).equals("Олег"));
        assertEquals(Map.of("userId", "3", "token", sister.token), ourProvider());
    }

    @Test
    public void aLocalLoginIsKeptOverTheSisterAppsOne() {
        sisterAppSignedIn("79990000003", "111111");
        // A login already stored in our preferences wins: its account is shown, and our provider
        // mirrors it rather than the sister app's.
        AuthLoginModel local = login("79990000002", "654321");
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, local.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, local.token).commit();
        activity = AppStartTest.launch();
        idleUntil(() -> text(R.id.text_enter_login).equals("Мария"));
        assertEquals(Map.of("userId", "2", "token", local.token), ourProvider());
    }

    @Test
    public void refreshedPushTokenIsSentForTheStoredUser() {
        AuthLoginModel login = login("79990000002", "654321");
        await((ICallBackTApi<MetaDataModel> callback) -> new ProfilePushIdApi<MetaDataModel>(context)
                .requestRewriteToken(login.userId, "token-before-refresh", callback));
        // Only the user id is stored, and the refresh must send the new token for that user.
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId).commit();
        // onTokenRefresh is called directly on a created service instead of waiting for a real
        // token change.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        idleUntil(() -> token.equals(profileOnServer(login.userId, login.token).pushId));
    }
}
