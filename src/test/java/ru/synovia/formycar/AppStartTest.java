package ru.synovia.formycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.synovia.formycar.fragment.AboutAppFragment;
import ru.synovia.formycar.fragment.EnterFragment;
import ru.synovia.formycar.fragment.HistoryFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.utils.Utils;

/**
 * The app starts from its launcher and navigates by its drawer.
 */
public class AppStartTest extends BackendTestCase {

    /** Starts the launcher and then the main screen it hands on to. */
    static MainActivity launch() {
        // setup() runs the splash through create, start and resume; the activity it starts is only
        // recorded by the shadow, not launched.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // Building MainActivity from the recorded intent hands it whatever extras the splash put
        // into that intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return activity;
    }

    @Test
    public void launcherOpensSearchScreenAndFirstRunCreatesGuest() {
        MainActivity activity = launch();
        assertTrue(activity.getVisibleFragment() instanceof MainFragment);
        assertTrue(activity.findViewById(R.id.search_articul).isShown());
        // The guest user id is stored only after a backend answer arrives, so this polls with
        // idleUntil instead of a single idle; the sign-in label is checked after that.
        idleUntil(() -> !Utils.getSharedPreferences(activity).getString(Utils.STORAGE_FIELD_USERID, "").isEmpty());
        assertEquals("Вход/Регистрация", ((TextView) activity.findViewById(R.id.text_enter_login)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndGuestsAreSentToSignIn() {
        MainActivity activity = launch();
        // No one has signed in here, so the order and notification items below both end on
        // EnterFragment, and so does the enter item.
        activity.findViewById(R.id.history_search_left_menu).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof HistoryFragment);
        activity.findViewById(R.id.about_left_menu).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof AboutAppFragment);
        activity.findViewById(R.id.order_left_menu).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof EnterFragment);
        activity.findViewById(R.id.notification_left_menu).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof EnterFragment);
        activity.findViewById(R.id.main_screen_left_menu).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof MainFragment);
        activity.findViewById(R.id.enter_left_menu_CHTO_ZA_BUG).performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof EnterFragment);
    }

    @Test
    public void backOnMainScreenAsksBeforeLeaving() {
        MainActivity activity = launch();
        // On the main screen back asks for confirmation instead of finishing at once.
        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Вы действительно хотите закрыть приложение?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
