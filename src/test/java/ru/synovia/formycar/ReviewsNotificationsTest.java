package ru.synovia.formycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.fragment.RewiesFragment;
import ru.synovia.formycar.fragment.ShopFragment;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.utils.MyFirebaseMessagingService2;
import ru.synovia.formycar.utils.Utils;

/**
 * Reviews of a shop, the user's pushes and the about screen, through the real screens against
 * the backend stand-in.
 */
public class ReviewsNotificationsTest extends BackendTestCase {

    /**
     * Set by each test before it calls the helpers that read the screen; the row helpers are
     * static and take the list instead.
     */
    private MainActivity activity;

    /**
     * The password goes out as its md5 hash, and the returned user id and token are committed
     * before launch so the app reads them on start.
     */
    private void signIn(String phone, String password) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("username", phone));
        pairs.add(new BasicNameValuePair("password", Utils.md5(password)));
        AuthLoginModel login = await(callback -> new AuthLoginApi<AuthLoginModel>(context).requestPost(pairs, callback));
        // commit() writes synchronously, so the values are in place before the activity that reads
        // them is built.
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, login.token).commit();
    }

    /** Opens the shop screen of the MANN-FILTER W712/52 offer as the offer lists do, then its reviews. */
    private RecyclerView openReviews(int resellerId, int routeId) {
        // Opens the shop fragment directly through the activity, bypassing the offer list.
        activity.newFragment(ShopFragment.newInstance("W712/52", "MANN-FILTER", resellerId, routeId, "0"), R.layout.fragment_shop, true);
        return clickReviews();
    }

    private RecyclerView clickReviews() {
        // The reviews button may not exist yet while the shop fragment is being created, hence the
        // null check before isShown.
        idleUntil(() -> activity.findViewById(R.id.otzivi) != null && activity.findViewById(R.id.otzivi).isShown());
        activity.findViewById(R.id.otzivi).performClick();
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_reviews));
        RecyclerView list = activity.findViewById(R.id.reviews);
        // The adapter is only set once the reviews answer has arrived, so waiting for it means the
        // first page is in.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** Lays the list out tall enough for all its rows, as if scrolled through, and returns them. */
    private static List<View> rows(RecyclerView list) {
        // A 40000 px high exact measure makes RecyclerView bind every item at once; for example
        // all twelve reviews plus the extra rows become children. Each call lays out again, so the
        // result always reflects the current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The texts of the views with this id in the shown rows, top to bottom. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView text = row.findViewById(id);
            // Rows whose root view is not VISIBLE are skipped, so hidden rows add no text.
            if (text != null && row.getVisibility() == View.VISIBLE)
                texts.add(text.getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first row whose view with this id shows exactly this text, and fails the test if
     * there is none.
     */
    private static View row(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(id);
            if (view != null && view.getText().toString().equals(text))
                return row;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The text of the view with this id in the review row with this note. */
    private static String text(RecyclerView list, String note, int id) {
        // The note text is what identifies a review row here, so the notes used must be unique in
        // the list.
        return ((TextView) row(list, R.id.note, note).findViewById(id)).getText().toString();
    }

    @Test
    public void reviewsPageByTenVotesChangeCountsAndOnlyBuyersMayWrite() throws Exception {
        // Eleven reviews for reseller 21 on top of the one already seeded make twelve, so a page
        // of ten leaves two. The phone ends in i % 10: i = 1 and i = 11 both end in 1, and i = 10
        // ends in 0.
        for (int i = 1; i <= 11; i++)
            stub("POST", "stub/review", "{\"resellerId\": 21, \"rating\": 4, \"phone\": \"7999111000" + i % 10 + "\", \"note\": \"Отзыв " + i + "\"}");
        signIn("+79990000003", "111111");
        activity = AppStartTest.launch();
        RecyclerView list = openReviews(21, 701);

        // Every review row has a mobile view, so its count is the number of reviews on screen.
        assertEquals(10, texts(list, R.id.mobile).size());
        assertEquals("Еще 2 отзыва", texts(list, R.id.btn_more).get(0));
        // The more button loads the next page, which should bring the list to all twelve.
        row(list, R.id.btn_more, "Еще 2 отзыва").findViewById(R.id.btn_more).performClick();
        idleUntil(() -> texts(list, R.id.mobile).size() == 12);
        assertEquals("Доставка задержалась на день", texts(list, R.id.note).get(11));
        // With every review loaded, no more button is left.
        assertTrue(texts(list, R.id.btn_more).isEmpty());

        // The two newest reviews, which the first page shows again below.
        String first = texts(list, R.id.note).get(0), second = texts(list, R.id.note).get(1);
        // Each vote goes to the backend, and the count on the row changes only after the answer,
        // hence the polling.
        row(list, R.id.note, first).findViewById(R.id.useful).performClick();
        idleUntil(() -> text(list, first, R.id.useful).equals("Да 1"));
        row(list, R.id.note, second).findViewById(R.id.useless).performClick();
        idleUntil(() -> text(list, second, R.id.useless).equals("Нет 1"));

        // Opened again, the list shows the votes the stand-in kept.
        activity.onBackPressed();
        // After going back to the shop, clickReviews opens a new reviews screen that fetches the
        // list again, so the counts checked below come from the backend.
        RecyclerView again = clickReviews();
        assertEquals("Да 1", text(again, first, R.id.useful));
        assertEquals("Нет 1", text(again, second, R.id.useless));

        // The second child carries the write button. For this user and shop the click shows a
        // dialog instead of the review screen.
        rows(again).get(1).findViewById(R.id.btn_reviews).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Отзывы могут отправлять только покупатели, совершившие покупку в данном магазине"));
    }

    /** The number of filled stars in a row. */
    private static int stars(View row) {
        // A star counts as filled when its drawable was created from R.drawable.ic_star; the
        // resource id comes from the drawable's shadow.
        int filled = 0;
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5})
            if (shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_star)
                filled++;
        return filled;
    }

    /** Picks the stars, types the note and sends the review screen, then waits for the reviews again. */
    private void sendReview(int star, String note) {
        // Waits for the review screen, then picks the star, types the note and sends it.
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_my_review));
        activity.findViewById(star).performClick();
        ((EditText) activity.findViewById(R.id.note)).setText(note);
        activity.findViewById(R.id.btn_send).performClick();
        // Sending returns to the reviews list; its rows may still be reloading.
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_reviews));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buyerWritesReviewSeesItAsTheirsAndEditsIt() {
        signIn("+79990000001", "123456");
        activity = AppStartTest.launch();
        RecyclerView list = openReviews(12, 301);
        // For this signed-in buyer the write button on the second child is shown.
        View write = rows(list).get(1).findViewById(R.id.btn_reviews);
        assertTrue(write.isShown());
        write.performClick();
        // The note is sent with leading and trailing spaces; the list below shows it trimmed.
        sendReview(R.id.my_star4, "  Свечи подошли, спасибо  ");
        // Exactly one edit button appears once the user's own review is in the list.
        idleUntil(() -> texts(list, R.id.edit_review).size() == 1);
        assertEquals("Свечи подошли, спасибо", texts(list, R.id.note).get(0));
        // The user's own review shows how many found it useful in a sentence instead of the vote
        // buttons.
        assertEquals("Ваш отзыв считают полезным - 0 человек", texts(list, R.id.useful).get(0));
        assertEquals(4, stars(rows(list).get(1)));
        // Once the user has a review, the write button on the next row is no longer shown.
        assertFalse(rows(list).get(2).findViewById(R.id.btn_reviews).isShown());

        View edit = rows(list).get(1).findViewById(R.id.edit_review);
        // NATIVE graphics mode gives views real sizes, so a width above zero shows the edit button
        // was actually laid out.
        assertTrue(edit.isShown() && edit.getWidth() > 0);
        edit.performClick();
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_my_review));
        // Opened from the edit button, the review screen takes an edit title and the current note.
        assertEquals("Изменить отзыв", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Свечи подошли, спасибо", ((EditText) activity.findViewById(R.id.note)).getText().toString());
        sendReview(R.id.my_star2, "Одна свеча оказалась с браком");
        // The list may still show the old note for a moment, so this waits for the new one.
        idleUntil(() -> texts(list, R.id.note).get(0).equals("Одна свеча оказалась с браком"));
        assertEquals(2, stars(rows(list).get(1)));
    }

    private static String push(int userId, String title, String message) throws IOException {
        return JsonParser.parseString(stub("POST", "stub/push", "{\"userId\": " + userId + ", \"title\": \"" + title
                + "\", \"message\": \"" + message + "\", \"sender\": \"Автодеталь\"}")).getAsJsonObject().get("internalMessageId").getAsString();
    }

    @Test
    public void notificationsListPagesByThirtyGroupedByDate() throws Exception {
        // Thirty-one pushes plus the message already seeded make thirty-two, so a page of thirty
        // leaves two to load.
        for (int i = 1; i <= 31; i++)
            push(1, "Заказ № 1001", "Сообщение " + i);
        signIn("+79990000001", "123456");
        activity = AppStartTest.launch();
        idleUntil(() -> activity.findViewById(R.id.notification_left_menu).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.notification_left_menu).performClick();
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_notification));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 31);
        // The newest push comes first, its text prefixed with the sender.
        assertEquals("Автодеталь: Сообщение 31", texts(list, R.id.message).get(0));

        // Scrolled to its end, the list asks for the next thirty.
        idleUntil(() -> texts(list, R.id.message).size() == 32);
        // Last comes the older seeded message, which arrives with the second page.
        assertEquals("Автодеталь: Заказ № 1001 оформлен", texts(list, R.id.message).get(31));
        // SimpleDateFormat uses the default locale here, as the date headers do.
        String today = new SimpleDateFormat("d MMMM yyyy").format(new Date());
        String ordered = new SimpleDateFormat("d MMMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        // Exactly two date groups are expected, today's and the one of the seeded order message.
        assertEquals(List.of(today, ordered), texts(list, R.id.date));
    }

    /** The push the stand-in keeps under this id. */
    private static JsonObject keptPush(String internalMessageId) {
        // A failed stub call is rethrown unchecked, so keptPush can be used inside idleUntil
        // lambdas.
        try {
            for (JsonElement push : JsonParser.parseString(stub("GET", "stub/pushes", null)).getAsJsonObject().getAsJsonArray("pushes"))
                if (push.getAsJsonObject().get("id").getAsString().equals(internalMessageId))
                    return push.getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new AssertionError("no push " + internalMessageId);
    }

    /** Hands that push to the app's messaging service, as the device would. */
    private static void deliver(String internalMessageId) {
        JsonObject push = keptPush(internalMessageId);
        // setupService creates the service through onCreate; the message data carries title, body
        // and internalMessageId, as the device would hand them over.
        Robolectric.setupService(MyFirebaseMessagingService2.class).onMessageReceived(new RemoteMessage(Map.of("title",
                push.get("title").getAsString(), "body", push.get("message").getAsString(), "internalMessageId", internalMessageId), null));
    }

    @Test
    public void pushWhileAppIsOpenShowsDialogAndReportsDelivery() throws Exception {
        signIn("+79990000001", "123456");
        activity = AppStartTest.launch();
        String id = push(1, "Заказ № 1001", "Заказ собран");
        deliver(id);
        // With an activity open, the push is shown as a dialog rather than as a notification.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Заказ № 1001", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Заказ собран", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The delivered flag is set on the backend only after the app reports the push, so it is
        // polled.
        idleUntil(() -> keptPush(id).get("delivered").getAsBoolean());
    }

    @Test
    public void pushWhileAppIsClosedPostsNotificationWhoseTapOpensTheList() throws Exception {
        signIn("+79990000001", "123456");
        // The activity is built and then destroyed, so no screen is open when the pushes arrive,
        // while the stored sign-in remains.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Notifications are enabled on the shadow manager so that posting them is allowed.
        shadowOf(notifications).setNotificationsEnabled(true);

        // Two pushes are delivered; the checks below expect the first entry in the shadow's list
        // to carry the later one.
        deliver(push(1, "Заказ № 1001", "Заказ собран"));
        String id = push(1, "Заказ № 1001", "Заказ передан в доставку");
        deliver(id);
        idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Заказ № 1001", shadowOf(notification).getContentTitle().toString());
        assertEquals("Заказ передан в доставку", shadowOf(notification).getContentText().toString());

        // The notification's pending intent keeps the id of the push that was tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(id, tap.getStringExtra("internalMessageId"));
        // The tap goes through the splash like a launch, and MainActivity opens straight on the
        // notification list.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(activity.isVisibleFragment(R.layout.fragment_notification));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("Автодеталь: Заказ передан в доставку", texts(list, R.id.message).get(0));
    }

    @Test
    public void reviewsRefreshAndNotificationsFailingOfflineStopLoading() {
        signIn("+79990000001", "123456");
        activity = AppStartTest.launch();
        idleUntil(() -> activity.findViewById(R.id.notification_left_menu).getVisibility() == View.VISIBLE);
        openReviews(12, 301);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        goOffline();
        // Offline, the Api classes fail at once, so onRefresh must clear the refreshing state
        // without any idling.
        swipe.setRefreshing(true);
        ((RewiesFragment) activity.getVisibleFragment()).onRefresh();
        assertFalse(swipe.isRefreshing());

        // Clears earlier toasts so the one checked below is from the notification screen.
        ShadowToast.reset();
        activity.findViewById(R.id.notification_left_menu).performClick();
        idleUntil(() -> activity.isVisibleFragment(R.layout.fragment_notification));
        // After the offline failure the progress layout is hidden, not left spinning.
        assertFalse(activity.findViewById(R.id.progress_layout).isShown());
        assertEquals("Отсутствует интернет", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Answers the location request of the start as a user who refuses it. Until it is answered,
     * the fragments' next activity result is handed to that request.
     */
    private void refuseLocation() {
        // Takes the request code and permissions from the last recorded request and answers every
        // one as denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsVersionAndSendsFeedbackWithScreenshot() throws Exception {
        activity = AppStartTest.launch();
        // The location request is answered first so that the image pick below reaches the about
        // screen.
        refuseLocation();
        activity.findViewById(R.id.about_left_menu).performClick();
        idle();
        assertEquals("Версия 1.4.5", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        ((EditText) activity.findViewById(R.id.feedback_text)).setText("Не открывается корзина");
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("oleg@example.ru");

        // A small 8×8 PNG is written into the app's cache dir to be picked as the screenshot.
        File screenshot = new File(context.getCacheDir(), "screenshot.png");
        try (OutputStream out = new FileOutputStream(screenshot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView images = activity.findViewById(R.id.recycler_view);
        // The first row of the image list opens a content picker for a result.
        rows(images).get(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick is answered with a file Uri to the PNG, and the picked image adds a second row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        idle();
        assertEquals(2, rows(images).size());

        activity.findViewById(R.id.send_feedback).performClick();
        // The toast appears only after the backend has accepted the feedback.
        idleUntil(() -> "Сообщение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject feedback = JsonParser.parseString(stub("GET", "stub/feedback", null)).getAsJsonObject()
                .getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("Не открывается корзина", feedback.get("text").getAsString());
        assertEquals("oleg@example.ru", feedback.get("email").getAsString());
        // The one picked image is sent along with the text and email.
        assertEquals(1, feedback.getAsJsonArray("screenshots").size());
        // After sending, the image list is back to a single row.
        assertEquals(1, rows(images).size());
    }
}
