/*
 * Runs the main screen: a toolbar with a left drawer menu whose items swap screens through
 * newFragment, plus sign-in through Google, Facebook and VK. All three providers pass their token
 * to doAuthRequest, and its server reply feeds successAuth. successAuth stores user id and token
 * in shared preferences and moves the drawer from guest state to profile state. onCreate also
 * syncs the login with two content providers, and while resumed a receiver sends SMS passwords to
 * open entry screens and shows push messages as dialogs. Back presses are steered by the back,
 * exit and secondary flags, and the static isOpen flag tells whether the activity is in the
 * foreground.
 */
package ru.synovia.formycar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.changs.spprovider.SpProvider;

import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.ProfileApi;
import ru.synovia.formycar.api.ProfilePushIdApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.SocialDirectApi;
import ru.synovia.formycar.api.cart.GetMarketCartApi;
import ru.synovia.formycar.fragment.AboutAppFragment;
import ru.synovia.formycar.fragment.CartFragment;
import ru.synovia.formycar.fragment.CartShopFragment;
import ru.synovia.formycar.fragment.EnterFragment;
import ru.synovia.formycar.fragment.HistoryFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.fragment.MyOrdersFragment;
import ru.synovia.formycar.fragment.NotificationFragment;
import ru.synovia.formycar.fragment.OrderFragment;
import ru.synovia.formycar.fragment.PersonalFragment;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.AuthSocialModel;
import ru.synovia.formycar.model.CartMarketModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.utils.MyFirebaseMessagingService2;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class MainActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult by signIn and matched in onActivityResult to
     * route the result to Google handling; other codes that VK does not consume go to Facebook's
     * callbackManager.
     */
    private static final short RC_SIGN_IN = 4004;

    /**
     * Переменная выхода назад
     */
    private boolean exit = false, back = false;

    /**
     * Переменная для ссостояня авторизации пользователя
     */
    public boolean isRegistration = true;
    /**
     * Read by onBackPressed: while true and the main screen is visible, back returns from the
     * second step list to the first instead of popping a fragment; cleared there once that
     * happens.
     */
    public boolean secondary;
    /**
     * Must receive activity results (see onActivityResult) for the Facebook LoginManager callback
     * registered in onCreate to fire.
     */
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    /**
     * Keeps the toolbar title under "title" so onCreate can show it in place of the logo after the
     * activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        outState.putString("title", toolbar.getTitle().toString());
    }

    /**
     * Starts Google sign-in; the outcome comes back through onActivityResult with RC_SIGN_IN and
     * goes on to handleSignInResult.
     */
    public void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Init activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Marks the activity as open as early as creation; onResume sets it again and onPause
        // clears it.
        isOpen=true;
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        // Client shared by signIn and signOutGoogle.
        googleSignInClient = GoogleSignIn.getClient(this, gso);


        // Callbacks reach the activity through this weak reference, so an error that arrives after
        // the activity is gone is dropped instead of shown on a dead context.
        WeakReference<MainActivity> weakThis = new WeakReference<>(this);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");

                // A successful Facebook login hands its access token to the server exchange under
                // the type "fb".
                doAuthRequest(loginResult.getAccessToken().getToken(), "fb");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                MainActivity mainActivity = weakThis.get();
                if (mainActivity == null) {
                    return;
                }
                Toast.makeText(mainActivity, exception.getMessage(), Toast.LENGTH_LONG).show();

            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_logo);

        drawer = findViewById(R.id.drawer_layout);
        // Each time the drawer starts settling (opening or closing), the profile part of the menu
        // is refreshed without a greeting; with no cached profile this sends a profile request,
        // whose failure falls back to the guest menu.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    setProfileLeftMenu(false);
                }
            }
        };
        // The hamburger icon shows only with an empty back stack; otherwise the home button acts
        // as back, see onOptionsItemSelected.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            toggle.setDrawerIndicatorEnabled(false);
        else
            toggle.setDrawerIndicatorEnabled(true);
        // After recreation the saved title replaces the logo.
        if (savedInstanceState != null) {
            Log.d("2", savedInstanceState.getString("title"));
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setTitle(savedInstanceState.getString("title"));
        }

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Drawer login entry: with no stored "token" it opens the enter screen, otherwise the
        // personal screen.
        findViewById(R.id.enter_left_menu_CHTO_ZA_BUG).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.closeDrawer(Gravity.START);
                boolean isGeust = Utils.getSharedPreferences(MainActivity.this).getString("token", "").isEmpty();
                Log.d("isGeust", isGeust, Utils.getSharedPreferences(MainActivity.this).getString("token", ""));
                if (isGeust)
                    newFragment(new EnterFragment(), R.layout.fragment_enter, false);
                else
                    newFragment(new PersonalFragment(), R.layout.fragment_personal, false);

            }
        });



        // All six menu items share one listener that branches on the clicked view id.
        findViewById(R.id.main_screen_left_menu).setOnClickListener(clickLeftMenuItem);
        findViewById(R.id.order_left_menu).setOnClickListener(clickLeftMenuItem);
        findViewById(R.id.garag_left_menu).setOnClickListener(clickLeftMenuItem);
        findViewById(R.id.history_search_left_menu).setOnClickListener(clickLeftMenuItem);
        findViewById(R.id.about_left_menu).setOnClickListener(clickLeftMenuItem);
        findViewById(R.id.notification_left_menu).setOnClickListener(clickLeftMenuItem);

        // A first screen is chosen only when the back stack is empty. An "openScreen" extra of
        // "notification" opens the notification screen, and any other case opens the main screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            if (getIntent().getExtras() != null) {
                if ("notification".equals((String) getIntent().getExtras().get("openScreen"))) {
                    // The extra is blanked after use, so this intent no longer asks for the
                    // notification screen.
                    getIntent().putExtra("openScreen", "");
                    newFragment(new NotificationFragment(), R.layout.fragment_notification, false);
                } else
                    newFragment(new MainFragment(), R.layout.fragment_main, false);
            } else
                newFragment(new MainFragment(), R.layout.fragment_main, false);

        // Reads the token and user id published by the provider at api_authority_vinvin, asking
        // for just those two fields.
        SpProvider pr = new SpProvider(this,
                Uri.parse("content://" + getString(R.string.api_authority_vinvin)),
                Utils.STORAGE_FIELD_TOKEN, Utils.STORAGE_FIELD_USERID);
        String lpToken = pr.getString(Utils.STORAGE_FIELD_TOKEN, "");
        String lpUserId = pr.getString(Utils.STORAGE_FIELD_USERID, "");

        String myToken = Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_TOKEN, "");

        // They are copied into local preferences only when both are non-empty and no local token
        // exists, so an existing local login is never overwritten.
        if (lpToken != null && !lpToken.isEmpty() && lpUserId != null && !lpUserId.isEmpty() && myToken.isEmpty()) {
            Utils.getSharedPreferencesEditor(getApplicationContext())
                    .putString(Utils.STORAGE_FIELD_TOKEN, lpToken)
                    .putString(Utils.STORAGE_FIELD_USERID, lpUserId)
                    .commit();
        }

        // Publishes the local user id and token to the formycar provider on every creation; when
        // not logged in, empty strings are written.
        SpProvider prProvide = new SpProvider(this,
                Uri.parse("content://" + getString(R.string.api_authority_formycar)));

        prProvide.edit()
                .putString(Utils.STORAGE_FIELD_USERID, Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_USERID, ""))
                .putString(Utils.STORAGE_FIELD_TOKEN, Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_TOKEN, ""))
                .apply();

        // An empty stored token means guest state; otherwise the profile menu is shown without a
        // greeting.
        if (Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_TOKEN, "").isEmpty())
            setGeustLeftMenu();
        else
            setProfileLeftMenu(false);

        updatePushId();
    }

    /**
     * Update push id on start
     */
    private void updatePushId() {
        // Runs only with a stored user id; the push token is sent and both the result and any
        // error are ignored.
        String _userId = Utils.getSharedPreferences(this).getString(Utils.STORAGE_FIELD_USERID, "");

        if (!_userId.isEmpty()) {
            Log.d("updatePushId on start");
            new ProfilePushIdApi<>(this).requestAddToken(_userId, FirebaseInstanceId.getInstance().getToken(), new ICallBackTApi() {
                @Override
                public void onComplete(Object data) {

                }

                @Override
                public void onException(RequestException exc) {

                }
            });
        }
    }

    /**
     * View.OnClickListener for left menu
     */
    View.OnClickListener clickLeftMenuItem = new View.OnClickListener() {
        // Closes the drawer first, then picks a screen. Orders and notifications send guests to
        // the enter screen, and the garage item does so too but does nothing for a logged-in user.
        // History and about open for anyone.
        @Override
        public void onClick(View v) {
            drawer.closeDrawer(Gravity.START);
            boolean isGeust = Utils.getSharedPreferences(MainActivity.this).getString("token", "").isEmpty();
            Log.d("isGeust", isGeust, v.getId());

            switch (v.getId()) {
                case R.id.main_screen_left_menu:
                    // If the main screen is already visible it is not recreated; its search is
                    // cleared instead.
                    if (!isVisibleFragment(R.layout.fragment_main))
                        newFragment(new MainFragment(), R.layout.fragment_main, false);
                    else
                        ((MainFragment) getVisibleFragment()).clearSearch();
                    break;
                case R.id.order_left_menu:
                    if (isGeust)
                        newFragment(new EnterFragment(), R.layout.fragment_enter, false);
                    else
                        newFragment(new MyOrdersFragment(), R.layout.fragment_my_orders, false);
                    break;
                case R.id.garag_left_menu:
                    if (isGeust)
                        newFragment(new EnterFragment(), R.layout.fragment_enter, false);
                    break;
                case R.id.history_search_left_menu:
                    newFragment(new HistoryFragment(), R.layout.fragment_history, false);
                    break;
                case R.id.about_left_menu:
                    newFragment(new AboutAppFragment(), R.layout.fragment_about_app, false);
                    break;
                case R.id.notification_left_menu:
                    if (isGeust)
                        newFragment(new EnterFragment(), R.layout.fragment_enter, false);
                    else
                        newFragment(new NotificationFragment(), R.layout.fragment_notification, false);
                    break;
                default:
                    break;
            }
        }


    };


    /**
     * Clears the highlight from all six menu items before colouring the given one, so at most one
     * of them stays highlighted.
     */
    public void selectItemLeftMenu(int id) {
        unselectItemLeftMenu();
        findViewById(id).setBackgroundColor(Color.parseColor("#384248"));
    }

    /**
     * Sets the six items to a fully transparent background, which removes any highlight.
     */
    public void unselectItemLeftMenu() {
        findViewById(R.id.main_screen_left_menu).setBackgroundColor(Color.parseColor("#00000000"));
        findViewById(R.id.order_left_menu).setBackgroundColor(Color.parseColor("#00000000"));
        findViewById(R.id.garag_left_menu).setBackgroundColor(Color.parseColor("#00000000"));
        findViewById(R.id.history_search_left_menu).setBackgroundColor(Color.parseColor("#00000000"));
        findViewById(R.id.about_left_menu).setBackgroundColor(Color.parseColor("#00000000"));
        findViewById(R.id.notification_left_menu).setBackgroundColor(Color.parseColor("#00000000"));

    }

    /**
     * Set status user Geust
     */
    public void setGeustLeftMenu() {
        // Order and garage are dimmed to 40% opacity but stay clickable; their clicks lead guests
        // to the enter screen. The label loses its icon, and notifications are hidden.
        isRegistration = true;
        findViewById(R.id.order_left_menu).setAlpha((float) 0.4);
        findViewById(R.id.garag_left_menu).setAlpha((float) 0.4);
        ((TextView) findViewById(R.id.text_enter_login)).setText("Вход/Регистрация");
        ((TextView) findViewById(R.id.text_enter_login)).setCompoundDrawables(null, null, null, null);
        (findViewById(R.id.notification_left_menu)).setVisibility(View.GONE);
    }


    /**
     * Set status user is Enter
     */
    public void setProfileLeftMenu(boolean showAlert) {
        // A cached profile under "profile" is deserialized, its phone is copied into preferences,
        // and it is shown at once. Without a cache, or when the cache cannot be read,
        // updateProfile fetches it from the server.
        String text = Utils.getSharedPreferences(this).getString("profile", null);
        if (text != null) {
            isRegistration = false;
            try {
                ProfileModel profileModel = (ProfileModel) Utils.fromString(text);
                Utils.getSharedPreferencesEditor(this).putString(Utils.STORAGE_FIELD_PHONE, profileModel.phone).commit();
                setProfile(showAlert, profileModel);
                return;
            } catch (Exception ex) {
                Log.e("profileModel", ex.getMessage());
                updateProfile(showAlert);
            }
        }
        updateProfile(showAlert);
    }

    /**
     * Request profile information
     *
     * @param showAlert
     */
    private void updateProfile(boolean showAlert){
        Log.e("updateProfile profileModel");
        // On success the profile is cached in serialized form, together with its phone, so later
        // calls of setProfileLeftMenu skip the request. Any request failure puts the menu back
        // into guest state.
        new ProfileApi(this).request(new ICallBackTApi<ProfileModel>() {
            @Override
            public void onComplete(ProfileModel data) {
                Utils.getSharedPreferencesEditor(MainActivity.this).putString("profile", Utils.toString(data)).commit();
                Utils.getSharedPreferencesEditor(MainActivity.this).putString(Utils.STORAGE_FIELD_PHONE, data.phone).commit();
                setProfile(showAlert, data);
            }

            @Override
            public void onException(final RequestException exc) {
                setGeustLeftMenu();
            }
        });
    }

    /**
     * Shows the first name with a settings icon and restores full opacity. Notifications become
     * visible only with a non-empty phone; nothing here hides them again. As the guest menu sets
     * isRegistration, a shown profile clears it, whichever screen fetched the profile.
     */
    public void setProfile(boolean showAlertHello, ProfileModel profileModel) {
        isRegistration = false;
        ((TextView) findViewById(R.id.text_enter_login)).setText(profileModel.firstName);
        ((TextView) findViewById(R.id.text_enter_login)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_settings), null);
        findViewById(R.id.order_left_menu).setAlpha((float) 1.0);
        findViewById(R.id.garag_left_menu).setAlpha((float) 1.0);
        if (showAlertHello) {
            showAlertHello(profileModel.firstName);
        }
        if (profileModel.phone != null && profileModel.phone.length() > 0) {
            (findViewById(R.id.notification_left_menu)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show alert dialog Hello for advanture profile
     *
     * @param firstName
     */
    private void showAlertHello(final String firstName) {
        // The flag defaults to true when absent and is cleared right after the dialog is shown, so
        // the greeting appears once until successAuth sets the flag again.
        if (Utils.getSharedPreferences(this).getBoolean("showAlertHello", true) == true) {
            AlertDialog.Builder alertBld = new AlertDialog.Builder(this);
            alertBld.setMessage(
                    "Здравствуйте, " + firstName + "! Вы успешно вошли в сервис поиска запчастей " +
                            "4MyCar. " +
                            "В этом приложении собраны лучшие цены от лучших продавцов!");
            alertBld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // Without cancel the dialog closes only through its ok button.
            alertBld.setCancelable(false);
            alertBld.create().show();
            Utils.getSharedPreferencesEditor(this).putBoolean("showAlertHello", false).commit();
        }
    }

    /**
     * Click listener menu
     *
     * @param item
     * @return Boolean use listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("onOptionsItemSelected", item.getItemId());
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden on any home press, whether it opens the drawer or goes back.
            Utils.hideKeyboard(this);
        }
        // While the hamburger icon is enabled, the toggle takes home presses to open or close the
        // drawer. With it disabled, home falls through to the case below.
        if (toggle.isDrawerIndicatorEnabled() && toggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Setting back makes the call below pop straight to the default handler, skipping
                // the drawer, search-step and quit checks.
                back = true;
                onBackPressed();
                return true;
            case R.id.action_cart:
                Log.d("ACTION CART");
                // The cart badge keeps the item count as an Integer in its tag. A count of 0 shows
                // a toast; any other count opens the cart.
                TextView t = item.getActionView().findViewById(R.id.actionbar_notifcation_textview);
                if ((Integer) t.getTag() == 0) {
                    Toast.makeText(this, "Корзина пустая", Toast.LENGTH_SHORT).show();
                } else {
                    openCart();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Override back function
     */
    @Override
    public void onBackPressed() {
        // The checks run in order: exit, then the one-shot back flag, then an open drawer, then
        // screen logic. For example, with the main screen visible, two back stack entries and
        // secondary false, the flag is set and the recursive call pops through the default
        // handler.
        Log.d("back=", back, "exit=", exit);
        if (exit)
            super.onBackPressed();
        else {
            if (back) {
                Log.d("super.onBackPressed()");
                back = false;
                super.onBackPressed();
            }

            else if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                Log.d(secondary, getVisibleFragment(), getCountFragment());
                // With secondary true and the main screen visible, back only steps the search
                // lists; if the second list is already hidden, nothing happens.
                if (getCountFragment() > 0 || secondary == true) {
                    if (isVisibleFragment(R.layout.fragment_main) && getCountFragment() > 0 && secondary == false) {
                        back = true;
                        onBackPressed();
                    } else if (isVisibleFragment(R.layout.fragment_main)) {
                        MainFragment mainFragment = ((MainFragment) getVisibleFragment());
                        // Going back from the second step shows the first list again only if its
                        // adapter has items, and always shows the list's parent.
                        if (mainFragment.second_step_recycler_view.getVisibility() == View.VISIBLE) {
                            // return from the second step list to the first one
                            if (mainFragment.first_step_recycler_view.getAdapter().getItemCount() > 0)
                                mainFragment.first_step_recycler_view.setVisibility(View.VISIBLE);
                            else
                                mainFragment.first_step_recycler_view.setVisibility(View.GONE);
                            mainFragment.second_step_recycler_view.setVisibility(View.GONE);
                            ((View) mainFragment.first_step_recycler_view.getParent()).setVisibility(View.VISIBLE);
                            secondary = false;
                        }
                    } else {
                        back = true;
                        onBackPressed();
                    }

                } else {
                    // With an empty back stack and no secondary step, back asks before quitting;
                    // confirming sets exit so the recursive call reaches the default handler.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage("Вы действительно хотите закрыть приложение?");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exit = true;
                            onBackPressed();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Fetches the market carts. Exactly one cart opens that reseller's shop directly; zero or
     * several open the general cart screen. Failures show a short error toast.
     */
    public void openCart() {

        new GetMarketCartApi(MainActivity.this).request(new ICallBackTApi<ArrayList<CartMarketModel>>() {
            @Override
            public void onComplete(ArrayList<CartMarketModel> data) {
                if (data.size() == 1)
                    newFragment(CartShopFragment.newInstance(data.get(0).resellerId), R.layout.fragment_cart_shop, true);
                else
                    newFragment(new CartFragment(), R.layout.fragment_cart, true);
            }

            @Override
            public void onException(RequestException exc) {
                Toast.makeText(MainActivity.this, "Ошибка", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        isOpen=true;
        // Listens for two actions: SMS passwords and push messages.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ReciveSMS.BROADCAST_ACTION);
        filter.addAction(MyFirebaseMessagingService2.BROADCAST_ACTION);

        // Registered here and removed in onPause, so broadcasts are handled only while the
        // activity is in the foreground. RECEIVER_NOT_EXPORTED keeps out broadcasts sent by other
        // apps.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }
    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        isOpen=false;
        super.onPause();
    }

    /**
     * For an SMS, the password is passed to each visible one of the enter, order and personal
     * screens, each checked on its own. For a push, a dialog with the "messageTitle" and
     * "messageBody" extras is always shown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BroadcastReceiver", intent.getAction());
            if (intent.getAction().equals(ReciveSMS.BROADCAST_ACTION)) {
                if (isVisibleFragment(R.layout.fragment_enter))
                    ((EnterFragment) getFragment(R.layout.fragment_enter)).sendPassword(intent.getExtras().getString(ReciveSMS.PASSWORD));

                if (isVisibleFragment(R.layout.fragment_order))
                    ((OrderFragment) getFragment(R.layout.fragment_order)).sendPassword(intent.getExtras().getString(ReciveSMS.PASSWORD));

                if (isVisibleFragment(R.layout.fragment_personal))
                    ((PersonalFragment) getFragment(R.layout.fragment_personal)).sendPassword(intent.getExtras().getString(ReciveSMS.PASSWORD));
            }
            if (intent.getAction().equals(MyFirebaseMessagingService2.BROADCAST_ACTION)) {
                if (isVisibleFragment(R.layout.fragment_notification)) {
                    // If the notification screen is visible, a fresh one is added over it in
                    // frame_layout so the new message appears.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_layout, new NotificationFragment());
                    transaction.commit();
                }

                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

                alertDialog.setTitle(intent.getExtras().getString("messageTitle"));
                alertDialog.setMessage(intent.getExtras().getString("messageBody"));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();

            }
        }
    };

    /**
     * Static, so it is shared by every instance. It is true from creation or resume until pause,
     * and is read from outside this class.
     */
    public static boolean isOpen;

    /**
     * A signed-in account's ID token goes to the server under the type "google". A null account is
     * ignored, and failures are only logged with their status code.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account == null)
                return;
            doAuthRequest(account.getIdToken(), "google");

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * The provider token, its type and the current isRegistration go to the server. A reply
     * carrying both a user id and a password continues to successAuth. Otherwise a non-empty
     * server message is toasted, and nothing happens when there is none.
     */
    public void doAuthRequest(String accessToken, String type) {
        WeakReference<MainActivity> weakContext = new WeakReference<>(this);
        MainActivity context = weakContext.get();
        if (context == null) {
            return;
        }

        new SocialDirectApi(context).requestGet(accessToken, type, isRegistration, new ICallBackTApi<AuthSocialModel>() {
            @Override
            public void onComplete(AuthSocialModel data) {
                if (data.userId != null && data.password != null) {
                    successAuth(data.userId, data.password);
                } else if (data.metaData != null && data.metaData.message != null && !data.metaData.message.isEmpty()) {
                    Toast.makeText(context, data.metaData.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onException(RequestException exc) {
                Toast.makeText(context, exc.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the user id and password as a username/password form. On status 200 the id and token
     * are stored, the greeting flag is set from isRegistration as it stands when the reply
     * arrives, the profile menu is shown with a greeting, and the main screen opens.
     */
    private void successAuth(String userId, String password) {
        final AuthLoginApi api = new AuthLoginApi<>(this);
        final List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("username", userId));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        final WeakReference<MainActivity> weakContext = new WeakReference<>(this);
        api.requestPost(nameValuePairs, new ICallBackTApi<AuthLoginModel>() {
            @Override
            public void onComplete(AuthLoginModel data) {
                MainActivity context = weakContext.get();
                if (context == null) {
                    return;
                }
                // Other statuses toast the error description only when it is non-empty.
                if (data.metaData.status == 200) {
                    Utils.getSharedPreferencesEditor(context)
                            .putString(Utils.STORAGE_FIELD_USERID, data.userId)
                            .putString(Utils.STORAGE_FIELD_TOKEN, data.token)
                            .putBoolean("showAlertHello", isRegistration)
                            .commit();
                    context.setProfileLeftMenu(true);
                    context.newFragment(new MainFragment(), R.layout.fragment_main, false);
                } else if (data.error_description != null && !data.error_description.isEmpty()) {
                    Toast.makeText(context, data.error_description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(RequestException exc) {
                Toast.makeText(MainActivity.this, exc.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * VK gets the first chance at every result; when it reports the result as its own, the method
     * returns early and the rest, including super, is skipped. Otherwise RC_SIGN_IN goes to Google
     * and anything else to Facebook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WeakReference<MainActivity> weakThis = new WeakReference<>(this);
        if (VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                doAuthRequest(res.accessToken, "vk");
            }

            @Override
            public void onError(final VKError error) {
                MainActivity mainActivity = weakThis.get();
                if (mainActivity == null) {
                    return;
                }
                if (error.errorMessage != null && !error.errorMessage.isEmpty()) {
                    Toast.makeText(mainActivity, error.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }))
            return;

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends only the Google client session; the token and user id in preferences are left as they
     * are.
     */
    public void signOutGoogle() {
        googleSignInClient.signOut();
    }

    /**
     * Logs out of the VK SDK only; local login data is untouched here.
     */
    public void signOutVk() {
        VKSdk.logout();
    }

    /**
     * Logs out of Facebook only; local login data is untouched here.
     */
    public void signOutFb() {
        LoginManager.getInstance().logOut();
    }

}
