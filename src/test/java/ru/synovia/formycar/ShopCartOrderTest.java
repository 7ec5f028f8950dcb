/*
 * Walks an offer's shop screen, the cart, checkout and the user's orders through MainActivity in
 * Robolectric. State is set up beforehand through the app's own API classes (adding to the cart,
 * signing in, placing orders), and each call's callback is awaited. The user is whoever has an id
 * in shared preferences: launch waits for it, addToCart and placeOrder read it and signIn writes
 * it, so signIn must come before launch when a test needs a known account. The view helpers wait
 * before acting: screen waits for a visible, resumed fragment of a class, row waits for a laid-out
 * list to show a matching row, and click idles after tapping.
 */
package ru.synovia.formycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.adapter.ChatAdapter;
import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.FeedbackArticleApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.MarketApi;
import ru.synovia.formycar.api.SocialDirectApi;
import ru.synovia.formycar.api.cart.AddCartApi;
import ru.synovia.formycar.api.cart.CountCartApi;
import ru.synovia.formycar.api.cart.MakeOrderApi;
import ru.synovia.formycar.api.cart.OrdersListApi;
import ru.synovia.formycar.fragment.AboutShopFragment;
import ru.synovia.formycar.fragment.CartFragment;
import ru.synovia.formycar.fragment.CartShop2Fragment;
import ru.synovia.formycar.fragment.CartShopFragment;
import ru.synovia.formycar.fragment.ChatFragment;
import ru.synovia.formycar.fragment.GalleryFragment;
import ru.synovia.formycar.fragment.MainFragment;
import ru.synovia.formycar.fragment.MyOrderFragment;
import ru.synovia.formycar.fragment.MyOrdersFragment;
import ru.synovia.formycar.fragment.MyReviewFragment;
import ru.synovia.formycar.fragment.OrderConditionsFragment;
import ru.synovia.formycar.fragment.OrderFragment;
import ru.synovia.formycar.fragment.RewiesFragment;
import ru.synovia.formycar.fragment.ShopFragment;
import ru.synovia.formycar.model.AddCartModel;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.AuthSocialModel;
import ru.synovia.formycar.model.FeedbackArticleModel;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.MyOrdersModel;
import ru.synovia.formycar.utils.Utils;

/**
 * An offer's shop, the cart, checkout and the user's orders, through the real screens.
 */
public class ShopCartOrderTest extends BackendTestCase {

    // ---- offer and shop

    @Test
    public void offerOpensItsShopWhoseContactsPhotosAboutAndReviewsOpenAndBuyFillsTheCart() throws IOException {
        // Overrides the market answer for reseller 12 so its minimal order cost is 500, which the
        // pickup line below then shows.
        stub("POST", "stub/market?resellerId=12", "{\"minimalCost\":500}");
        MainActivity activity = launch();
        // Opens the offers screen directly with brand and number instead of running a search.
        activity.newFragment(MainFragment.newInstance("MANN-FILTER", "W712/52"), R.layout.fragment_main, true);
        View offer = row(activity, R.id.second_step_recycler_view, R.id.marketName, "Автодеталь");
        assertEquals("Тульская", text(offer, R.id.subwayStation));
        // The buy button of an offer opens the shop screen; only the shop's own buy button adds to
        // the cart.
        click(offer.findViewById(R.id.btn_bay));

        View shop = screen(activity, ShopFragment.class);
        // The shop's view exists before its data does, so the test waits for the main block to be
        // shown.
        idleUntil(() -> shop.findViewById(R.id.main).isShown());
        assertEquals("MANN-FILTER W712/52", text(shop, R.id.title));
        assertEquals("Автодеталь", text(shop, R.id.marketName));
        assertEquals("Москва, Варшавское ш. д. 1", text(shop, R.id.address));
        assertEquals("Пн-Пт 9:00-20:00\nСб 10:00-16:00", text(shop, R.id.time_work));
        // The rating line counts reviews, two here.
        assertEquals("2 отзыва", text(shop, R.id.rating));
        assertEquals("Самовывоз Заказ от 500 руб.", text(shop, R.id.minimalOrderCost));

        click(shop.findViewById(R.id.btn_phone));
        // Each contact starts an outside activity whose intent is read from the shadow: a tel URI
        // here, then a mailto URI parsed to its recipient, then a geo URI centred on the shop at
        // zoom 17 with a labelled pin.
        assertEquals("tel:+7 495 000-00-12", nextStarted(activity).getDataString());
        click(shop.findViewById(R.id.email));
        assertEquals("shop12@example.ru", MailTo.parse(nextStarted(activity).getDataString()).getTo());
        click(shop.findViewById(R.id.btn_map));
        assertEquals("geo:55.68,37.62?z=17&q=55.68,37.62(Автодеталь)", nextStarted(activity).getDataString());

        click(shop.findViewById(R.id.about));
        View about = screen(activity, AboutShopFragment.class);
        // The about list's first row holds the description and its second the photos.
        RecyclerView rows = laidOut(about.findViewById(R.id.recycler_view));
        assertEquals("Магазин запчастей для иномарок с 2015 года.", text(rows.getChildAt(0), R.id.conditions).trim());
        // Tapping imageView2 in the photo row opens the gallery on its second page, index 1 of
        // two.
        click(rows.getChildAt(1).findViewById(R.id.imageView2));
        ViewPager pager = screen(activity, GalleryFragment.class).findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Two backs: from the gallery to the about screen, then from there to the shop.
        back(activity);
        back(activity);

        click(screen(activity, ShopFragment.class).findViewById(R.id.otzivi));
        // The reviews screen counts as loaded once a known review note is in its list.
        row(activity, R.id.reviews, R.id.note, "Быстро и недорого");
        assertTrue(activity.getVisibleFragment() instanceof RewiesFragment);
        back(activity);

        screen(activity, ShopFragment.class);
        // One tap on plus raises the quantity from 1 to 2, so buying puts 2 in the cart.
        click(shop.findViewById(R.id.btn_plus));
        click(shop.findViewById(R.id.btn_bay));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Товар успешно добавлен в корзину", message(ShadowDialog.getLatestDialog()));
        assertEquals("В корзине 2 шт.", text(shop, R.id.btn_bay));
        // The badge is updated some time after the add, so the test waits for it to read 2 and be
        // shown.
        idleUntil(() -> "2".equals(badge(activity).getText().toString()) && badge(activity).isShown());
    }

    @Test
    public void shopScreenLoadsOnResumeAfterAFailedFirstLoadAndMayBeLeftWhileLoading() {
        MainActivity activity = launch();
        // One item goes into the cart so the badge can later open a cart, which lets the test
        // leave the shop and come back to it.
        addToCart(12, "NGK", 1);
        goOffline();
        activity.newFragment(ShopFragment.newInstance("W712/52", "MANN-FILTER", 12, 301, "0"), R.layout.fragment_shop, true);
        View shop = screen(activity, ShopFragment.class);
        // Opened offline, the shop shows its error text instead of its data.
        assertEquals("Информация о магазине недоступна", text(shop, R.id.txt_error_message));
        startBackendAndGoOnline(context);
        // refreshMenu makes the toolbar ask for the cart count again, now online, which gives 1.
        activity.refreshMenu();
        idleUntil(() -> "1".equals(badge(activity).getText().toString()));
        openCart(activity);
        screen(activity, CartShopFragment.class);
        back(activity);
        // Coming back from the cart resumes the shop, which loads again: its data shows and the
        // error text is hidden.
        idleUntil(() -> shop.findViewById(R.id.main).isShown());
        assertFalse(shop.findViewById(R.id.txt_error_message).isShown());

        activity.newFragment(ShopFragment.newInstance("W712/52", "FILTRON", 15, 501, "0"), R.layout.fragment_shop, true);
        activity.getSupportFragmentManager().executePendingTransactions();
        // A second shop is opened and left before its answers arrive.
        back(activity); // before the answers come
        idleFor(1000);
        // A second later a shop screen is still the visible one, so the late answers did not
        // switch screens.
        assertTrue(activity.getVisibleFragment() instanceof ShopFragment);
    }

    @Test
    public void shopAndArticleModelsWithPhotosPassThroughABundle() {
        // Both models are fetched from the API and then read back after a parcel round trip.
        MarketModel market = await((ICallBackTApi<MarketModel> callback) -> new MarketApi<>(context).request(12, callback));
        // A field inside the photo list is compared, so the nested photo entries must survive
        // serialization too.
        assertEquals(market.photos.get(1).second, parcelled(market).photos.get(1).second);
        FeedbackArticleModel article = await((ICallBackTApi<FeedbackArticleModel> callback) -> new FeedbackArticleApi(context).request("MANN-FILTER", "W712/52", callback));
        assertEquals(article.images.get(0).full, parcelled(article).images.get(0).full);
    }

    // ---- cart

    @Test
    public void cartBadgeOpensTheCartsWhereQuantityAndDeletionsUpdateTotalsUntilItIsEmpty() {
        MainActivity activity = launch();
        // Shop 12 gets 2 of the 450 article and 1 of the 320 article, and shop 15 gets one item,
        // which makes the badge 2 + 1 + 1 = 4.
        addToCart(12, "MANN-FILTER", 2);
        addToCart(12, "NGK", 1);
        addToCart(15, "FILTRON", 1);
        activity.refreshMenu();
        idleUntil(() -> "4".equals(badge(activity).getText().toString()));

        openCart(activity);
        // The list of all carts has one row for each shop; shop 15 holds one item, priced below
        // its minimal order of 1 000, which is shown as an error.
        View shop15 = row(activity, R.id.recycler_view, R.id.market_name, "Запчасти на Ленинградке");
        assertTrue(activity.getVisibleFragment() instanceof CartFragment);
        assertEquals("Количество товаров: 1", text(shop15, R.id.market_count));
        assertEquals("Минимальная стоимость заказа 1 000 руб.", text(shop15, R.id.market_errors));
        assertEquals("Количество товаров: 3", text(row(activity, R.id.recycler_view, R.id.market_name, "Автодеталь"), R.id.market_count));
        // Deleting shop 15's whole cart asks for confirmation first; afterwards one shop row is
        // left.
        click(shop15.findViewById(R.id.btn_delete));
        confirm();
        RecyclerView markets = activity.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        idleUntil(() -> markets.getAdapter().getItemCount() == 1);

        back(activity);
        // Back on the main screen, the badge drops to 3, the items of shop 12.
        idleUntil(() -> "3".equals(badge(activity).getText().toString()));
        openCart(activity);
        View cart = screen(activity, CartShopFragment.class);
        idleUntil(() -> "3 шт.".equals(text(totals(cart), R.id.count)));
        // Shop 12's totals: 2 × 450 + 1 × 320 = 1 220, with the 300 delivery shown apart from it.
        assertEquals("1 220 руб.", text(totals(cart), R.id.amount));
        assertEquals("+ доставка = 300 руб.", text(totals(cart), R.id.deliveryPrice));

        // Changes of two rows within the delay are both sent, each with the count its click
        // showed, also when the rows are bound again before it is sent.
        click(row(activity, R.id.recycler_view, R.id.brand, "MANN-FILTER W712/52").findViewById(R.id.btn_plus));
        click(row(activity, R.id.recycler_view, R.id.brand, "NGK BKR6E").findViewById(R.id.btn_plus));
        // One second lets the delayed sending of both changes run; each row went up by one, so 3 +
        // 2 = 5 items and 1 220 + 450 + 320 = 1 990.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> "5 шт.".equals(text(totals(cart), R.id.count)));
        assertEquals("1 990 руб.", text(totals(cart), R.id.amount));
        click(row(activity, R.id.recycler_view, R.id.brand, "NGK BKR6E").findViewById(R.id.btn_minus));
        RecyclerView positions = cart.findViewById(R.id.recycler_view);
        // Rebinding every row and laying them out before the delay ends checks that the pending
        // minus, sent later, keeps the count its click showed.
        positions.getAdapter().notifyDataSetChanged();
        laidOut(positions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> "4 шт.".equals(text(totals(cart), R.id.count)));
        // 5 − 1 = 4 items and 1 990 − 320 = 1 670.
        assertEquals("1 670 руб.", text(totals(cart), R.id.amount));

        // A change that fails to be sent leaves the row as loaded, and the error shows below the list.
        click(row(activity, R.id.recycler_view, R.id.brand, "MANN-FILTER W712/52").findViewById(R.id.btn_plus));
        goOffline();
        // Going offline inside the delay makes the send fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View mann = row(activity, R.id.recycler_view, R.id.brand, "MANN-FILTER W712/52");
        // The row stays at its loaded count of 3 rather than the 4 the click showed, and its
        // progress is hidden.
        assertEquals("3", text(mann, R.id.txt_counter));
        assertFalse(mann.findViewById(R.id.progress).isShown());
        // The error text is the second child of the totals line's parent, just below the list.
        assertEquals("Отсутствует интернет", ((TextView) ((ViewGroup) totals(cart).getParent()).getChildAt(1)).getText().toString());
        startBackendAndGoOnline(context);

        click(row(activity, R.id.recycler_view, R.id.brand, "NGK BKR6E").findViewById(R.id.btn_delete));
        confirm();
        idleUntil(() -> "3 шт.".equals(text(totals(cart), R.id.count)));
        // Deleting the row at 320 leaves 3 × 450 = 1 350 for 3 items.
        assertEquals("1 350 руб.", text(totals(cart), R.id.amount));

        click(row(activity, R.id.recycler_view, R.id.brand, "MANN-FILTER W712/52").findViewById(R.id.btn_delete));
        confirm();
        idleUntil(() -> cart.findViewById(R.id.txt_empty_cart).isShown());
        // Deleting the last row empties this shop's cart, which then shows its empty text naming
        // the shop.
        assertEquals("Товары магазина Автодеталь отсутствуют в корзине", text(cart, R.id.txt_empty_cart));

        // Filled again elsewhere, the shop's cart shows its list once it is back on screen.
        addToCart(12, "NGK", 1);
        // Opening and leaving another screen resumes the shop's cart, which then finds the newly
        // added item.
        activity.newFragment(new CartFragment(), R.layout.fragment_cart, true);
        screen(activity, CartFragment.class);
        back(activity);
        idleUntil(() -> "1 шт.".equals(text(totals(cart), R.id.count)));
        // The list is back in place of the empty text.
        assertTrue(cart.findViewById(R.id.l_list).isShown());
        assertFalse(cart.findViewById(R.id.txt_empty_cart).isShown());
        click(row(activity, R.id.recycler_view, R.id.brand, "NGK BKR6E").findViewById(R.id.btn_delete));
        confirm();
        idleUntil(() -> cart.findViewById(R.id.txt_empty_cart).isShown());

        back(activity);
        // With every cart empty the badge reads 0.
        idleUntil(() -> "0".equals(badge(activity).getText().toString()));
        openCart(activity);
        // Tapping the badge with an empty cart only shows this toast.
        assertEquals("Корзина пустая", ShadowToast.getTextOfLatestToast());
    }

    // ---- checkout

    @Test
    public void guestRegistersInsideCheckoutWithTheSmsPasswordAndOrdersWithDelivery() throws IOException {
        MainActivity activity = launch();
        addToCart(12, "MANN-FILTER", 1);
        // A new guest with one item at 450 checks out, and the order screen first asks for a
        // phone.
        checkout(activity, "1 шт.");
        View order = screen(activity, OrderFragment.class);
        idleUntil(() -> order.findViewById(R.id.ll_checkPhone).isShown());
        type(order.findViewById(R.id.etxt_phone_check), "+79995550033");
        click(order.findViewById(R.id.next_check));
        // An unknown number leads to registration, which asks for a name.
        idleUntil(() -> order.findViewById(R.id.ll_registration).isShown());
        type(order.findViewById(R.id.etxt_name_registration), "Пётр");
        click(order.findViewById(R.id.next_registration));
        idleUntil(() -> order.findViewById(R.id.ll_authorization).isShown());
        // The password is the one sent by SMS to that number, as lastSmsPassword returns it.
        type(order.findViewById(R.id.etxt_password_authorization), lastSmsPassword("79995550033"));
        click(order.findViewById(R.id.next_authorization));
        // After sign-in the order form shows, filled with the new account's name and phone.
        idleUntil(() -> order.findViewById(R.id.ll_make_order).isShown());
        assertEquals("Пётр", text(order, R.id.order_name));
        assertEquals("79995550033", text(order, R.id.order_phone));

        // Ticking delivery and giving the address as the comment adds delivery: 450 + 300 = 750,
        // the amount checked below.
        click(order.findViewById(R.id.need_delivery));
        type(order.findViewById(R.id.order_comment), "ул. Ленина, 1");
        makeOrder(order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the success dialog the app returns to the main screen, with getCountFragment at 0
        // and the progress hidden.
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment && activity.getCountFragment() == 0
                && !activity.findViewById(R.id.progress_layout).isShown());
        // The cart is empty after the order.
        assertEquals(0, (int) await((ICallBackTApi<Integer> callback) -> new CountCartApi(context).request(callback)));
        assertEquals("750", lastOrder().humAmount);
    }

    @Test
    public void guestSignsInInsideCheckoutAndOrdersTheCartAsTheAccount() {
        MainActivity activity = launch();
        addToCart(12, "NGK", 2);
        checkout(activity, "2 шт.");
        View order = screen(activity, OrderFragment.class);
        idleUntil(() -> order.findViewById(R.id.ll_checkPhone).isShown());
        type(order.findViewById(R.id.etxt_phone_check), "+79990000002");
        click(order.findViewById(R.id.next_check));
        // A known number skips registration and goes straight to the password step.
        idleUntil(() -> order.findViewById(R.id.ll_authorization).isShown());
        type(order.findViewById(R.id.etxt_password_authorization), "654321");
        click(order.findViewById(R.id.next_authorization));
        idleUntil(() -> order.findViewById(R.id.ll_make_order).isShown());
        // The order form takes the account's name.
        assertEquals("Мария", text(order, R.id.order_name));
        makeOrder(order);
        // Failing to fetch the cart that is left, the app still goes on to the main screen.
        goOffline();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.getVisibleFragment() instanceof MainFragment && !activity.findViewById(R.id.progress_layout).isShown());
        startBackendAndGoOnline(context);
        // The stored id is now the account's, 2, and the order is 2 × 320 = 640, without delivery.
        assertEquals("2", userId());
        assertEquals("640", lastOrder().humAmount);
    }

    @Test
    public void signedInUserWithoutPhoneConfirmsItInsideCheckout() throws IOException {
        // A social login gives an account without a phone; its id and password are stored before
        // launch as if it had signed in earlier.
        AuthSocialModel social = await(callback -> new SocialDirectApi<AuthSocialModel>(context).requestGet("name:Anna", "vk", true, callback));
        signIn(social.userId, social.password);
        MainActivity activity = launch();
        addToCart(12, "NGK", 1);
        checkout(activity, "1 шт.");
        View order = screen(activity, OrderFragment.class);
        idleUntil(() -> !activity.findViewById(R.id.progress_layout).isShown());
        // Once loading ends, this signed-in user is still asked for a phone.
        assertTrue(order.findViewById(R.id.ll_checkPhone).isShown());
        type(order.findViewById(R.id.etxt_phone_check), "+79995550044");
        click(order.findViewById(R.id.next_check));
        idleUntil(() -> order.findViewById(R.id.ll_authorization).isShown());
        // Confirming the phone with the SMS password leads on to the order form.
        type(order.findViewById(R.id.etxt_password_authorization), lastSmsPassword("79995550044"));
        click(order.findViewById(R.id.next_authorization));
        idleUntil(() -> order.findViewById(R.id.ll_make_order).isShown());
        assertEquals("Anna", text(order, R.id.order_name));
        assertEquals("79995550044", text(order, R.id.order_phone));
        makeOrder(order);
        // One item at 320, no delivery.
        assertEquals("320", lastOrder().humAmount);
    }

    @Test
    public void signedInUserOrdersFromShopWithConditionsForPickupDirectly() {
        // signIn takes the md5 of the password, the form the app sends.
        signIn("+79990000003", Utils.md5("111111"));
        MainActivity activity = launch();
        addToCart(15, "FILTRON", 4);
        checkout(activity, "4 шт.");
        // Shop 15 has order conditions, so checkout first shows a summary row for the shop.
        View summary = row(activity, R.id.recycler_view, R.id.name, "Запчасти на Ленинградке");
        assertTrue(activity.getVisibleFragment() instanceof CartShop2Fragment);
        assertEquals("Заказ отгружается после полной предоплаты.", text(summary, R.id.orderConditions));
        // The next button stays disabled until the conditions are agreed to.
        assertFalse(summary.findViewById(R.id.btn_next).isEnabled());
        click(summary.findViewById(R.id.cb_agree));
        // Bound again, the row keeps the tick and the button it enables.
        ((RecyclerView) summary.getParent()).getAdapter().notifyDataSetChanged();
        // The row is looked up again because rebinding may give it a different view.
        summary = row(activity, R.id.recycler_view, R.id.name, "Запчасти на Ленинградке");
        click(summary.findViewById(R.id.btn_next));

        View order = screen(activity, OrderFragment.class);
        idleUntil(() -> order.findViewById(R.id.ll_make_order).isShown());
        assertEquals("Олег", text(order, R.id.order_name));
        // The delivery option is hidden for this shop, which leaves pickup.
        assertFalse(order.findViewById(R.id.need_delivery).isShown());
        makeOrder(order);
        assertEquals("Запчасти на Ленинградке", lastOrder().marketName);
        // 4 × 280 = 1 120 from shop 15.
        assertEquals("1 120", lastOrder().humAmount);
    }

    @Test
    public void guestKeepsItsIdAndCartWhenTheMoveToANewGuestFails() {
        MainActivity activity = launch();
        // The guest id assigned at launch, kept for checking that it survives.
        String guest = userId();
        addToCart(12, "NGK", 1);
        addToCart(15, "FILTRON", 4);
        activity.refreshMenu();
        // 1 + 4 = 5 items across two shops.
        idleUntil(() -> "5".equals(badge(activity).getText().toString()));
        openCart(activity);
        click(row(activity, R.id.recycler_view, R.id.market_name, "Автодеталь"));
        View cart = screen(activity, CartShopFragment.class);
        idleUntil(() -> "1 шт.".equals(text(totals(cart), R.id.count)));
        // Ordering from shop 12's cart as a guest fails while offline, and the guest's id must
        // stay the same.
        orderGoingOffline(cart.findViewById(R.id.btn_order), guest);

        back(activity);
        click(row(activity, R.id.recycler_view, R.id.market_name, "Запчасти на Ленинградке"));
        View cart15 = screen(activity, CartShopFragment.class);
        idleUntil(() -> "4 шт.".equals(text(totals(cart15), R.id.count)));
        click(cart15.findViewById(R.id.btn_order));
        View summary = row(activity, R.id.recycler_view, R.id.name, "Запчасти на Ленинградке");
        click(summary.findViewById(R.id.cb_agree));
        // The same failure, this time through shop 15's conditions summary.
        orderGoingOffline(summary.findViewById(R.id.btn_next), guest);
        // All 5 items are still in this guest's cart after both failures.
        assertEquals(5, (int) await((ICallBackTApi<Integer> callback) -> new CountCartApi(context).request(callback)));
    }

    // ---- my orders

    @Test
    public void myOrdersPageOnAndAnOrderShowsItsPositionsConditionsChatAndReview() {
        signIn("+79990000001", Utils.md5("123456"));
        // A page that lacks a field is an error, not an empty last page.
        awaitError((ICallBackTApi<ArrayList<MyOrdersModel>> callback) -> new OrdersListApi(context) {
            {
                // parseThreade is fed a page whose only order holds nothing but an id, and the
                // callback must report an error.
                parseThreade(200, "{\"orders\":[{\"id\":\"1001\"}]}", callback);
            }
        });
        // Eleven new orders on top of the account's order 1001 make 12, the count asserted below.
        for (int i = 0; i < 11; i++)
            placeOrder(15, "FILTRON", 4);
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer's item can be clicked right away.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        click(activity.findViewById(R.id.order_left_menu));
        // The drawer settles its closing while drawn, and nothing is drawn here.
        drawer.closeDrawer(GravityCompat.START, false);
        screen(activity, MyOrdersFragment.class);
        // The oldest order is found by its id and belongs to shop 12.
        View oldest = row(activity, R.id.recycler_view, R.id.id, "1001");
        assertEquals("Автодеталь", text(oldest, R.id.marketName));
        RecyclerView list = activity.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        assertEquals(12, list.getAdapter().getItemCount());

        // Child 0 is the newest order, one of those just placed at shop 15.
        click(list.getChildAt(0));
        screen(activity, MyOrderFragment.class);
        View header = row(activity, R.id.recycler_view, R.id.marketName, "Запчасти на Ленинградке");
        // Drops the first two characters of the shown id so that only the number is left for the
        // reply text.
        String id = text(header, R.id.id).substring(2);
        assertEquals("Химки", text(header, R.id.city));
        View position = row(activity, R.id.recycler_view, R.id.brand, "FILTRON W712/52");
        assertEquals("4 шт.", text(position, R.id.quantity));
        assertEquals("280 руб. / шт.", text(position, R.id.humPrice));
        // The total row, 4 × 280 = 1 120, is found by its count.
        assertEquals("1 120 руб.", text(row(activity, R.id.recycler_view, R.id.count, "4 шт."), R.id.amount));

        click(header.findViewById(R.id.btn_conditions));
        // The conditions screen shows shop 15's prepayment text.
        assertEquals("Заказ отгружается после полной предоплаты.", text(screen(activity, OrderConditionsFragment.class), R.id.conditions));
        back(activity);

        click(screen(activity, MyOrderFragment.class).findViewById(R.id.btn_chat));
        View chat = screen(activity, ChatFragment.class);
        type(chat.findViewById(R.id.etxt_massage), "Когда отгрузите?");
        click(chat.findViewById(R.id.btn_send));
        // The sent message shows in the chat at once.
        row(activity, R.id.recycler_chat, R.id.message, "Когда отгрузите?");
        back(activity);
        click(screen(activity, MyOrderFragment.class).findViewById(R.id.btn_chat));
        // Reopening the chat shows the shop's reply quoting the message and the order number.
        View reply = row(activity, R.id.recycler_chat, R.id.message, "Здравствуйте! Получили ваше сообщение «Когда отгрузите?» по заказу № "
                + id + ". Менеджер ответит в ближайшее время.");
        // The reply is bound by the market holder type, not as the user's own message.
        assertTrue(((RecyclerView) reply.getParent()).getChildViewHolder(reply) instanceof ChatAdapter.MarketViewHolder);
        back(activity);

        click(screen(activity, MyOrderFragment.class).findViewById(R.id.btn_make_review));
        View review = screen(activity, MyReviewFragment.class);
        // The review screen names the order's shop.
        assertEquals("Запчасти на Ленинградке", text(review, R.id.marketName));
    }

    // ---- helpers

    /** Starts the app and waits for its user, a new guest unless one signed in before. */
    private MainActivity launch() {
        MainActivity activity = AppStartTest.launch();
        // Launch makes a guest when nobody is signed in, so the id stays empty until then.
        idleUntil(() -> !userId().isEmpty());
        return activity;
    }

    /**
     * Taps the order button of a guest's cart and goes off line before the cart moves to the new
     * guest that the tap makes: the move fails and the guest stays.
     */
    private void orderGoingOffline(View button, String guest) {
        // Clears earlier toasts so only the one from this tap can end the wait.
        ShadowToast.reset();
        button.performClick();
        goOffline();
        idleUntil(() -> "Ошибка! Перенести корзину в новый аккаунт не удалось".equals(ShadowToast.getTextOfLatestToast()));
        startBackendAndGoOnline(context);
        // The stored id is still the old guest's after the failed move.
        assertEquals(guest, userId());
    }

    private String userId() {
        // Empty when no user is stored; callers that parse it as an int need a user first.
        return Utils.getSharedPreferences(context).getString(Utils.STORAGE_FIELD_USERID, "");
    }

    private void signIn(String username, String passwordHash) {
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("username", username));
        pairs.add(new BasicNameValuePair("password", passwordHash));
        // Logs in with the given name and hash, then commits the returned user id and token
        // synchronously so a later launch reads them.
        AuthLoginModel login = await(callback -> new AuthLoginApi<AuthLoginModel>(context).requestPost(pairs, callback));
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, login.token).commit();
    }

    /** Puts the W712/52 or BKR6E offer of the shop's route in the user's cart. */
    private void addToCart(int resellerId, String brand, int quantity) {
        JsonObject position = new JsonObject();
        position.addProperty("resellerId", resellerId);
        // Shop 12 uses route 301 and every other shop 501.
        position.addProperty("routeId", resellerId == 12 ? 301 : 501);
        // Integer.valueOf throws on an empty or non-numeric id, so a user must be stored first.
        position.addProperty("clientId", Integer.valueOf(userId()));
        position.addProperty("brand", brand);
        // The number follows the brand, so one brand always maps to the same article.
        position.addProperty("number", brand.equals("NGK") ? "BKR6E" : "W712/52");
        position.addProperty("quantity", quantity);
        position.addProperty("currencyId", 1);
        // Awaits the add so the cart holds the item before the next step.
        await((ICallBackTApi<AddCartModel> callback) -> new AddCartApi(context).request(position, callback));
    }

    private void placeOrder(int resellerId, String brand, int quantity) {
        // Fills the shop's cart for the stored user, then orders that shop's cart in currency 1.
        addToCart(resellerId, brand, quantity);
        JsonObject order = new JsonObject();
        order.addProperty("clientId", Integer.valueOf(userId()));
        order.addProperty("resellerId", resellerId);
        order.addProperty("currencyId", 1);
        await((ICallBackTApi<String> callback) -> new MakeOrderApi(context).request(order, callback));
    }

    /** Opens the cart by its badge and orders from the one shop's cart, once it shows that count. */
    private static void checkout(MainActivity activity, String count) {
        activity.refreshMenu();
        // The badge shows a bare number, so " шт." is appended before comparing: "4" becomes "4
        // шт.".
        idleUntil(() -> count.equals(badge(activity).getText() + " шт."));
        openCart(activity);
        View cart = screen(activity, CartShopFragment.class);
        // Waits for the shop cart's totals to show the same count before tapping order.
        idleUntil(() -> count.equals(text(totals(cart), R.id.count)));
        click(cart.findViewById(R.id.btn_order));
    }

    private static void makeOrder(View order) {
        click(order.findViewById(R.id.btn_make_order));
        // Done once the success dialog shows its message.
        idleUntil(() -> "Поздравляем! Вы успешно оформили заказ!".equals(message(ShadowDialog.getLatestDialog())));
    }

    private MyOrdersModel lastOrder() {
        ArrayList<MyOrdersModel> orders = await(callback -> new OrdersListApi(context).request(0, callback));
        // The first entry of page 0, which these tests take as the latest order.
        return orders.get(0);
    }

    private static TextView badge(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The count lives in the cart item's action view, not in the menu item's title.
        return toolbar.getMenu().findItem(R.id.action_cart).getActionView().findViewById(R.id.actionbar_notifcation_textview);
    }

    private static void openCart(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        click(toolbar.getMenu().findItem(R.id.action_cart).getActionView());
    }

    /** Waits for the screen of that class and returns its view. */
    private static View screen(MainActivity activity, Class<? extends Fragment> type) {
        // Resumed as well as visible, so the fragment's view and listeners are in place.
        idleUntil(() -> type.isInstance(activity.getVisibleFragment()) && activity.getVisibleFragment().isResumed());
        return activity.getVisibleFragment().getView();
    }

    /** Waits for a row of the visible screen's list whose text view shows the text, and returns it. */
    private static View row(MainActivity activity, int listId, int textId, String text) {
        // One-slot array because the lambda may only capture effectively final locals.
        View[] found = new View[1];
        idleUntil(() -> {
            View root = activity.getVisibleFragment().getView();
            RecyclerView list = root == null ? null : root.findViewById(listId);
            // A missing view, list or adapter means the screen is not ready yet, so the wait goes
            // on instead of failing.
            if (list == null || list.getAdapter() == null)
                return false;
            laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                // If several rows match, the last one found wins.
                if (view != null && view.getText().toString().equals(text))
                    found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lays the list out tall enough to bind all its rows. */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The totals line of a shop's cart, below its positions. */
    private static View totals(View cart) {
        // The amount's parent is the totals line that also holds the count and the delivery price.
        return (View) cart.findViewById(R.id.amount).getParent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String message(android.app.Dialog dialog) {
        // Null when there is no dialog or no message view, so a wait comparing it keeps waiting.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void type(EditText field, String text) {
        field.requestFocus();
        // Appends one character at a time so text watchers see each keystroke, as they would with
        // real typing.
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
        idle();
    }

    private static void click(View view) {
        // Fails if the view cannot really be tapped: hidden, disabled, or with nothing to react; a
        // CompoundButton toggles even without a listener.
        assertTrue(view.isShown() && view.isEnabled() && (view.hasOnClickListeners() || view instanceof CompoundButton));
        view.performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        idle();
    }

    private static Intent nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The model as read back from a parcelled bundle, as fragment arguments are when state is saved. */
    private static <T extends Serializable> T parcelled(T model) {
        // Puts the model into a Bundle, writes it into a Parcel, rewinds and reads it back with
        // the model's class loader, so a field that does not survive serialization comes back
        // different.
        Bundle bundle = new Bundle();
        bundle.putSerializable("model", model);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The unchecked cast hands back the same type that went in.
        return (T) parcel.readBundle(model.getClass().getClassLoader()).getSerializable("model");
    }
}
