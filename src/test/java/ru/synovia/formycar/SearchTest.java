/*
 * Drives MainActivity in Robolectric through choosing a city, searching by article number and by
 * words, article photos and the search history. A search first fills a first-step list of
 * articles. Tapping one of them fills a second-step list of offers in the same activity. The
 * static helpers share one approach: a list is measured and laid out at 1080 by 20000 pixels so
 * its rows get bound, and rows are then matched by the text of one child view. Most tests start
 * from launchInMoscow, which refuses location so the city is settled before any search runs.
 */
package ru.synovia.formycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.koushikdutta.async.http.BasicNameValuePair;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.synovia.formycar.adapter.SecondStepSearchAdapter;
import ru.synovia.formycar.api.ArticleSearchApi;
import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.fragment.AddPhotoFragment;
import ru.synovia.formycar.fragment.CityFragment;
import ru.synovia.formycar.fragment.GalleryFragment;
import ru.synovia.formycar.fragment.HistoryFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.fragment.SendPhotoFragment;
import ru.synovia.formycar.model.ArticleModel;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.utils.Utils;

/**
 * Search: the city, search by number and by words, article photos and the search history.
 */
public class SearchTest extends BackendTestCase {

    /**
     * Both location permissions, granted together before launch when a test lets the app find its
     * city from a simulated fix.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Lays the list out and returns the texts of the views with this id in the rows it shows. */
    private static List<String> texts(RecyclerView list, int id) {
        // A fixed 1080-pixel width and a 20000-pixel height let the list bind a child for each
        // adapter row, including rows a real screen would leave below the fold.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Only views that are shown count, so a row whose view with this id is hidden adds
            // nothing; the country case in pickedCityOrCountryIsStoredAndSentWithSearches expects
            // an empty list this way.
            if (view != null && view.isShown())
                texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The row of the list whose view with this id shows the text. */
    private static View row(RecyclerView list, int id, String text) {
        // Called only for its layout, so the children searched below are bound; unlike texts, the
        // match here ignores whether the view is shown.
        texts(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // The whole text must be equal, so a row showing only part of the wanted text is not
            // matched.
            if (view != null && ((TextView) view).getText().toString().equals(text))
                return list.getChildAt(i);
        }
        // The failure names the wanted text and lists the texts the list does show, so a wrong row
        // is easy to spot.
        throw new AssertionError("no row " + text + " in " + texts(list, id));
    }

    private static String city(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_city)).getText().toString();
    }

    /** Types the text into the search field and presses the keyboard's search action. */
    private static void search(MainActivity activity, String text) {
        AutoCompleteTextView field = activity.findViewById(R.id.search_articul);
        field.setText(text);
        // Firing IME_ACTION_SEARCH on the field runs its editor action as the keyboard's search
        // key would; setText alone only fills the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView firstStep(MainActivity activity) {
        RecyclerView first = activity.findViewById(R.id.first_step_recycler_view);
        // Waits until the first-step list is on screen, which follows the search's answer.
        idleUntil(() -> first.isShown());
        return first;
    }

    /** Taps the row of the first step and waits for the offers of its article. */
    private static RecyclerView openSecondStep(MainActivity activity, String article) {
        // The click goes to the row's item_click view rather than to the row itself, and the row
        // is picked by its article text.
        row(firstStep(activity), R.id.article, article).findViewById(R.id.item_click).performClick();
        RecyclerView second = activity.findViewById(R.id.second_step_recycler_view);
        // Waiting on the tapped article's title as well as on visibility makes sure the offers
        // read afterwards belong to this article and not to a list shown earlier.
        idleUntil(() -> second.isShown() && texts(second, R.id.title).contains(article));
        return second;
    }

    /** Launches with location refused, so the city is the default one. */
    private static MainActivity launchInMoscow() {
        MainActivity activity = AppStartTest.launch();
        // The app asks for location on launch, and the test answers that same request with two
        // denials, one for each permission in LOCATION.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Lets the fallback to the default city and any work queued by the denial finish before
        // the test goes on.
        idle();
        return activity;
    }

    // ---- city

    @Test
    public void locatedCityComesFromPostalCodeAndCity() {
        // Granted before launch, so the app starts locating and first shows its in-progress text
        // instead of a city.
        shadowOf((Application) context).grantPermissions(LOCATION);
        MainActivity activity = AppStartTest.launch();
        assertEquals("Определение города по координатам...", city(activity));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        fix.setTime(System.currentTimeMillis());
        // A network fix at latitude 59.93, longitude 30.31, stamped with the current time, is fed
        // through the location manager's shadow.
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The city line changes some time after the fix, so the test waits for the name before
        // comparing the whole line, two spaces included.
        idleUntil(() -> city(activity).contains("Санкт-Петербург"));
        assertEquals("Ваш город:  Санкт-Петербург", city(activity));
    }

    @Test
    public void refusedLocationGivesMoscow() {
        MainActivity activity = launchInMoscow();
        assertEquals("Ваш город:  Москва", city(activity));
    }

    @Test
    public void pickedCityOrCountryIsStoredAndSentWithSearches() {
        MainActivity activity = launchInMoscow();
        activity.findViewById(R.id.select_city).performClick();
        idle();
        // The city picker is its own fragment, and its list uses the shared recycler_view id.
        assertTrue(activity.getVisibleFragment() instanceof CityFragment);
        row(activity.findViewById(R.id.recycler_view), R.id.city, "Санкт-Петербург").performClick();
        idle();
        assertEquals("Ваш город:  Санкт-Петербург", city(activity));
        search(activity, "W712/52");
        // With the city changed, the first offer comes from a different shop than the one listed
        // under Moscow, which shows that the stored city goes with the search.
        assertEquals("Питер-Авто", texts(openSecondStep(activity, "MANN-FILTER W712/52"), R.id.marketName).get(0));

        activity.findViewById(R.id.select_city).performClick();
        idle();
        // country_3 picks a whole country rather than a city, and the city line then shows just
        // the country name after a leading space.
        activity.findViewById(R.id.country_3).performClick();
        idle();
        assertEquals(" Беларусь", city(activity));
        search(activity, "W712/52");
        RecyclerView second = openSecondStep(activity, "MANN-FILTER W712/52");
        // For that country no offer row has a visible market name, and one analog button is left
        // in the list.
        assertEquals(List.of(), texts(second, R.id.marketName));
        assertEquals(1, texts(second, R.id.btn_show_analog).size());
    }

    @Test
    public void cityPickedFromTheListAsFurtherTypingNarrowedItIsStored() {
        MainActivity activity = launchInMoscow();
        activity.findViewById(R.id.select_city).performClick();
        idle();
        AutoCompleteTextView field = activity.findViewById(R.id.search_city);
        field.setText("мин");
        // Three letters bring two suggestions, and the popup must show both before the app goes
        // offline.
        idleUntil(() -> field.isPopupShowing() && field.getAdapter().getCount() == 2);
        goOffline(); // the answer to the next character does not come
        field.setText("мине");
        // The fourth letter gets no new answer, yet the list narrows from two entries to one, so
        // the narrowing works on the suggestions already held.
        idleUntil(() -> field.getAdapter().getCount() == 1);
        field.setListSelection(0);
        // Completing the single remaining entry stores it as the city even though it was picked
        // from a list narrowed offline.
        field.performCompletion();
        idle();
        assertEquals("Ваш город:  Минеральные Воды", city(activity));
    }

    // ---- search by number

    @Test
    public void tipsAndNumberLeadToOffersAndBackReturnsToBrands() {
        MainActivity activity = launchInMoscow();
        AutoCompleteTextView field = activity.findViewById(R.id.search_articul);
        field.setText("gdb");
        // Advances the main looper by 300 ms so delayed work started by typing can run before the
        // popup is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(field::isPopupShowing);
        assertEquals(1, field.getAdapter().getCount());
        // Reads the tip's number from a view built by the adapter itself, without going through
        // the popup window.
        assertEquals("GDB1330", ((TextView) field.getAdapter().getView(0, null, null).findViewById(R.id.term_number)).getText().toString());
        field.setListSelection(0);
        // Completing a tip goes straight to that article's offers, without the first-step list.
        field.performCompletion();
        RecyclerView second = activity.findViewById(R.id.second_step_recycler_view);
        idleUntil(() -> second.isShown() && texts(second, R.id.title).contains("TRW GDB1330"));
        assertEquals(List.of("Автодеталь", "Запчасти на Ленинградке"), texts(second, R.id.marketName));

        search(activity, "W712/52");
        // One number sold under two brands gives a first step with two articles.
        assertEquals(List.of("FILTRON W712/52", "MANN-FILTER W712/52"), texts(firstStep(activity), R.id.article));
        openSecondStep(activity, "MANN-FILTER W712/52");
        // Four offers for that article; market names and prices line up by index, so the first
        // shop's offer costs 390 and its second one 450.
        assertEquals(List.of("Автодеталь", "Автодеталь", "Запчасти на Ленинградке", "Питер-Авто"), texts(second, R.id.marketName));
        assertEquals(List.of("390 руб.", "450 руб.", "420 руб.", "410 руб."), texts(second, R.id.priceOutCurOut));

        activity.onBackPressed();
        idle();
        // Back hides the offers and shows the same first step again without a new search.
        assertFalse(second.isShown());
        assertEquals(List.of("FILTRON W712/52", "MANN-FILTER W712/52"), texts(firstStep(activity), R.id.article));
    }

    @Test
    public void offersAreSortedAnalogsOpenTheirOwnAndRefreshReloads() throws Exception {
        MainActivity activity = launchInMoscow();
        search(activity, "W712/52");
        RecyclerView second = openSecondStep(activity, "MANN-FILTER W712/52");
        // Opens the sort menu from the row whose sort label still shows the default; the dialog's
        // third entry, position 2, is then picked.
        row(second, R.id.sort, "Лучшее обслуживание").findViewById(R.id.sort).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idleUntil(() -> texts(second, R.id.sort).contains("Быстрее"));
        // After the new sort the first two prices swap to 450 then 390, while the other two keep
        // their places.
        assertEquals(List.of("450 руб.", "390 руб.", "420 руб.", "410 руб."), texts(second, R.id.priceOutCurOut));

        // An analog row inside the offers opens that analog's own offers in the same list.
        row(second, R.id.article, "BOSCH 0 986 452 041").findViewById(R.id.item_click).performClick();
        idleUntil(() -> texts(second, R.id.title).contains("BOSCH 0 986 452 041"));
        assertEquals(List.of("Автодеталь", "Питер-Авто"), texts(second, R.id.marketName));

        // Changes the offer answer for the analog's reseller 12 and route 301 to a price of 555,
        // so a reload can be seen; the spaces in the number are percent-encoded as %20 in the
        // path.
        stub("POST", "stub/offer?resellerId=12&routeId=301&brand=BOSCH&number=0%20986%20452%20041", "{\"price\": 555}");
        ((MainFragment) activity.getVisibleFragment()).onRefresh();
        // The reload shows up once the new price of 555 reaches a visible row.
        idleUntil(() -> texts(second, R.id.priceOutCurOut).contains("555 руб."));
    }

    @Test
    public void moreOffersThatFailToLoadMayBeAskedForAgain() {
        MainActivity activity = launchInMoscow();
        search(activity, "W712/52");
        RecyclerView second = openSecondStep(activity, "MANN-FILTER W712/52");
        // Fetches the article's offers outside the screen and puts them in a fresh adapter, so the
        // more button works from a known model.
        ArticleModel firstOffer = await(callback -> new ArticleSearchApi<ArticleModel>(context).request("MANN-FILTER", "W712/52", 0, 0, 1, 0, 10, callback));
        second.setAdapter(new SecondStepSearchAdapter(activity, firstOffer, null, null));
        View offer = row(second, R.id.marketName, "Автодеталь");
        goOffline();
        // Offline, the tap fails without any idling: the more button stays and the progress bar is
        // hidden again, so the user can tap once more.
        offer.findViewById(R.id.btn_more).performClick();
        assertTrue(offer.findViewById(R.id.btn_more).isShown());
        assertFalse(offer.findViewById(R.id.progressBar).isShown());
        startBackendAndGoOnline(context);
        offer.findViewById(R.id.btn_more).performClick();
        // Back online, the same button loads the other offers, four offer rows in all.
        idleUntil(() -> texts(second, R.id.marketName).size() == 4);
    }

    @Test
    public void searchAnsweredAfterTheScreenWasLeftIsDropped() {
        MainActivity activity = launchInMoscow();
        search(activity, "W712/52");
        activity.findViewById(R.id.history_search_left_menu).performClick();
        // Leaves for the history screen before the search answers; executePendingTransactions
        // makes the switch happen right away.
        activity.getSupportFragmentManager().executePendingTransactions();
        idleFor(1000);
        // A second later the late answer must not have replaced the history screen.
        assertTrue(activity.getVisibleFragment() instanceof HistoryFragment);
    }

    @Test
    public void numberNobodyHasShowsNoResults() {
        MainActivity activity = launchInMoscow();
        search(activity, "ZZ999");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A number with no matches shows this toast and keeps the first-step list hidden.
        assertEquals("Поиск не дал результатов", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.first_step_recycler_view).isShown());
    }

    // ---- search by words

    @Test
    public void wordsListTheMatchingArticles() {
        MainActivity activity = launchInMoscow();
        search(activity, "фильтр масляный");
        // A search by words lists the matching articles from several brands in the order shown.
        assertEquals(List.of("MANN-FILTER W712/52", "FILTRON W712/52", "BOSCH 0 986 452 041", "MAHLE OC 90"),
                texts(firstStep(activity), R.id.article));
        search(activity, "колодки");
        // A second search by words replaces the list, and the wait ends only once the old rows are
        // gone.
        idleUntil(() -> texts(firstStep(activity), R.id.article).equals(List.of("TRW GDB1330")));
    }

    // ---- article photos

    @Test
    public void galleryOpensOnTheArticlesPhotos() {
        MainActivity activity = launchInMoscow();
        search(activity, "W712/52");
        RecyclerView second = openSecondStep(activity, "MANN-FILTER W712/52");
        row(second, R.id.title, "MANN-FILTER W712/52").findViewById(R.id.img).performClick();
        idleUntil(() -> activity.getVisibleFragment() instanceof GalleryFragment);
        ViewPager pager = activity.findViewById(R.id.pager);
        // This article has one photo, so the gallery's pager has one page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedInUserAddsAPhotoThatIsListedUnderModeration() throws Exception {
        // Signs in through the login API with the md5 of the password, then stores the returned
        // user id and token so the app starts as that user.
        AuthLoginModel login = await(callback -> new AuthLoginApi<AuthLoginModel>(context).requestPost(new ArrayList<>(
                List.of(new BasicNameValuePair("username", "79990000002"), new BasicNameValuePair("password", Utils.md5("654321")))), callback));
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, login.token).commit();
        MainActivity activity = launchInMoscow();
        // The profile is saved some time after launch; waiting for it means the user is known
        // before a photo is added.
        idleUntil(() -> Utils.getSharedPreferences(context).getString("profile", null) != null);
        search(activity, "W712/52");
        RecyclerView second = openSecondStep(activity, "MANN-FILTER W712/52");
        row(second, R.id.title, "MANN-FILTER W712/52").findViewById(R.id.btn_add_img).performClick();
        idle();
        RecyclerView photos = activity.findViewById(R.id.recycler_view);
        idleUntil(() -> photos.getAdapter() != null);
        // One photo is listed before the test adds its own.
        assertEquals(1, photos.getAdapter().getItemCount());

        activity.findViewById(R.id.add_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Adding a photo starts a content picker, and the test answers that started intent itself.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Writes a 40 by 30 red JPEG to the cache directory; its file URI goes back as the
        // picker's result.
        File picture = new File(context.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once the pick is received, the send screen opens, and sending returns to the photo
        // screen.
        idleUntil(() -> activity.getVisibleFragment() instanceof SendPhotoFragment);
        activity.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> activity.getVisibleFragment() instanceof AddPhotoFragment);
        activity.onBackPressed(); // before the photo list answers
        // Back lands on the offers again; reopening the photo screen has to load its list anew.
        idleUntil(() -> second.isShown());
        row(second, R.id.title, "MANN-FILTER W712/52").findViewById(R.id.btn_add_img).performClick();
        idleUntil(() -> activity.getVisibleFragment() instanceof AddPhotoFragment);
        RecyclerView again = activity.findViewById(R.id.recycler_view);
        // The reopened screen must list two photos, the sent one awaiting moderation included.
        idleUntil(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 2);
    }

    // ---- history

    @Test
    public void historyShowsTodaysSearchesAndATapSearchesAgain() {
        MainActivity activity = launchInMoscow();
        search(activity, "W712/52");
        // Offers for the second brand of the first search, with the sort changed to the dialog's
        // second entry before the next search.
        RecyclerView offers = openSecondStep(activity, "FILTRON W712/52");
        row(offers, R.id.sort, "Лучшее обслуживание").findViewById(R.id.sort).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idleUntil(() -> texts(offers, R.id.sort).contains("Дешевле"));
        search(activity, "BKR6E");
        openSecondStep(activity, "NGK BKR6E");
        activity.findViewById(R.id.history_search_left_menu).performClick();
        idle();
        RecyclerView history = activity.findViewById(R.id.recycler_view);
        // All searches ran today, so the history has one date group, formatted with the default
        // locale as day, month name and year.
        assertEquals(List.of(new SimpleDateFormat("d MMMM yyyy").format(new Date())), texts(history, R.id.date));
        // Newest first: the second search is listed above the first.
        assertEquals(List.of("NGK BKR6E", "FILTRON W712/52"), texts(history, R.id.brand_number));

        // Tapping a history entry runs that search again and opens the article's offers.
        row(history, R.id.brand_number, "FILTRON W712/52").performClick();
        idle();
        RecyclerView second = activity.findViewById(R.id.second_step_recycler_view);
        idleUntil(() -> second.isShown() && texts(second, R.id.title).contains("FILTRON W712/52"));
        // Only one shop is listed for that article this time.
        assertEquals(List.of("Запчасти на Ленинградке"), texts(second, R.id.marketName));
    }
}
