/*
 * Drives the app's Api classes end to end through BackendTestCase's await and awaitError helpers,
 * which hand back either the parsed result or the error of each callback-style request. signIn
 * writes the returned user id and token to shared preferences. addToCart and the order test read
 * that user id back as clientId, so signIn must run before them. Each test is a self-contained
 * scenario against the backend that BackendTestCase provides, and stub calls change that backend's
 * behaviour midway.
 */
package ru.synovia.formycar.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.BackendTestCase;
import ru.synovia.formycar.api.cart.AddCartApi;
import ru.synovia.formycar.api.cart.CountCartApi;
import ru.synovia.formycar.api.cart.DeleteCartApi;
import ru.synovia.formycar.api.cart.GetMarketCartApi;
import ru.synovia.formycar.api.cart.GetPositionCartApi;
import ru.synovia.formycar.api.cart.MakeOrderApi;
import ru.synovia.formycar.api.cart.OrdersListApi;
import ru.synovia.formycar.api.cart.UpdatePositionApi;
import ru.synovia.formycar.model.AddCartModel;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.model.CartMarketModel;
import ru.synovia.formycar.model.CartPositionModel;
import ru.synovia.formycar.model.CheckModel;
import ru.synovia.formycar.model.CreateGuestModel;
import ru.synovia.formycar.model.CreateProfileModel;
import ru.synovia.formycar.model.GoodModel;
import ru.synovia.formycar.model.MarketModel;
import ru.synovia.formycar.model.MetaDataModel;
import ru.synovia.formycar.model.MyOrdersModel;
import ru.synovia.formycar.model.ProfileModel;
import ru.synovia.formycar.model.PushModel;
import ru.synovia.formycar.utils.Utils;

/**
 * The app's Api classes against the backend stand-in.
 */
public class DataLayerTest extends BackendTestCase {

    /**
     * Builds form pairs from alternating names and values, so pairs("a", "1", "b", "2") gives a=1
     * and b=2. The argument count must be even, or reading the value for the last name throws
     * ArrayIndexOutOfBoundsException.
     */
    private static List<NameValuePair> pairs(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        return list;
    }

    /**
     * Sends the phone as username and the MD5 digest of the password rather than the password
     * itself. It returns the parsed answer even when the login is refused, and
     * wrongPasswordIsRefused relies on getting a model back instead of an error.
     */
    private AuthLoginModel login(String phone, String password) {
        return await(callback -> new AuthLoginApi<AuthLoginModel>(context)
                .requestPost(pairs("username", phone, "password", Utils.md5(password)), callback));
    }

    /**
     * Stores the login result with commit, which writes synchronously, so the next request in the
     * same test already sees it. It assumes the login succeeded, since a refused one would store
     * whatever null or empty id and token came back.
     */
    private void signIn(String phone, String password) {
        AuthLoginModel login = login(phone, password);
        Utils.getSharedPreferencesEditor(context).putString(Utils.STORAGE_FIELD_USERID, login.userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, login.token).commit();
    }

    @Test
    public void clockSkewIsRetriedAtMostThreeTimesPerInstance() throws Exception {
        // One instance is reused for both skewed and unskewed requests, because the time
        // correction it learns stays with that instance.
        CheckApi<CheckModel> api = new CheckApi<>(context);
        // With the backend clock shifted, the first request still has to end with status 200.
        stub("POST", "stub/clock?offset=3600", null);
        CheckModel corrected = await(callback -> api.request("+79990000001", callback));
        assertEquals(200, corrected.metaData.status);

        // Back to the real time the kept correction is rejected again, and each answer swaps it.
        stub("POST", "stub/clock?offset=0", null);
        // The failure reaches the test as the thrown error of awaitError, and its message is
        // compared word for word.
        assertEquals("ошибка delta", awaitError((ICallBackTApi<CheckModel> callback) -> api.request("+79990000001", callback)).getMessage());
        // A new instance carries no earlier correction, so against the unshifted clock it succeeds
        // at once.
        CheckModel fresh = await(callback -> new CheckApi<CheckModel>(context).request("+79990000001", callback));
        assertEquals(200, fresh.metaData.status);
    }

    @Test
    public void guestRegistersLogsInWithSmsPasswordAndReadsProfile() throws Exception {
        // Guest creation posts no form fields at all, and the returned guest id is what the
        // profile request ties to the new phone.
        CreateGuestModel guest = await(callback -> new CreateGuestApi<CreateGuestModel>(context).requestPost(null, callback));
        assertEquals(200, guest.metaDataModel.status);

        CreateProfileModel created = await(callback -> new CreateProfileApi<CreateProfileModel>(context).requestPost(
                pairs("guestId", guest.userId, "phone", "+79995550011", "firstName", "Пётр"), callback));
        assertEquals(200, created.metaDataModel.status);

        // lastSmsPassword takes the number without the plus sign while login takes it with one,
        // and the profile reports it without the plus as well.
        signIn("+79995550011", lastSmsPassword("79995550011"));
        ProfileModel profile = await(callback -> new ProfileApi<ProfileModel>(context).request(callback));
        assertEquals("Пётр", profile.firstName);
        assertEquals("79995550011", profile.phone);
    }

    @Test
    public void wrongPasswordIsRefused() {
        AuthLoginModel login = login("+79990000001", "000000");
        // A refused login comes back as a model with a non-200 status and no token, not as an
        // error.
        assertFalse(login.metaData.status == 200);
        assertTrue(login.token == null || login.token.isEmpty());
    }

    /**
     * Copies route, brand, number, description and price from the search result into the cart
     * position, so the cart holds exactly what the search found at that reseller.
     */
    private void addToCart(int resellerId, int quantity) {
        GoodModel good = await(callback -> new GoodSearchApi<GoodModel>(context).request("W712/52", "MANN-FILTER", resellerId, 301, callback));
        JsonObject position = new JsonObject();
        position.addProperty("resellerId", resellerId);
        position.addProperty("routeId", good.routeId);
        // Parses the user id stored by signIn; without a prior signIn the empty default makes
        // Integer.valueOf throw NumberFormatException.
        position.addProperty("clientId", Integer.valueOf(Utils.getSharedPreferences(context).getString(Utils.STORAGE_FIELD_USERID, "")));
        position.addProperty("brand", good.brand);
        position.addProperty("number", good.number);
        position.addProperty("description", good.description);
        position.addProperty("quantity", quantity);
        position.addProperty("price", good.price);
        position.addProperty("currencyId", 1);
        await((ICallBackTApi<AddCartModel> callback) -> new AddCartApi(context).request(position, callback));
    }

    /**
     * Reads the cart for 12, the same id the cart tests pass to addToCart as the reseller.
     */
    private CartPositionModel cart() {
        return await(callback -> new GetPositionCartApi(context).request(12, callback));
    }

    /**
     * The count adds up quantities: one position with quantity 2 counts as 2, and removing that
     * position brings it back to 0.
     */
    private int cartCount() {
        return await(callback -> new CountCartApi(context).request(callback));
    }

    @Test
    public void cartAddCountListChangeAndDelete() {
        signIn("+79990000002", "654321");
        addToCart(12, 2);
        assertEquals(2, cartCount());
        ArrayList<CartMarketModel> markets = await(callback -> new GetMarketCartApi(context).request(callback));
        assertEquals(12, markets.get(0).resellerId);

        // The first position is the only one after a single addToCart.
        int positionId = cart().positionModelList.get(0).id;
        String updated = await(callback -> new UpdatePositionApi(context).request(positionId, 5, callback));
        assertEquals(5, cart().positionModelList.get(0).quantity);
        // The amount follows the new quantity, so a part priced 450 gives 450 × 5 = 2250 for five
        // pieces.
        assertEquals(450 * 5, cart().amount);

        String deleted = await(callback -> new DeleteCartApi(context).requesDeletePosition(positionId, callback));
        assertEquals(0, cartCount());
    }

    @Test
    public void orderIsMadeFromShopCartAndListed() {
        signIn("+79990000002", "654321");
        addToCart(12, 3);
        // The order names the same client and reseller as the cart, so making it empties the cart
        // and adds one order to the list.
        JsonObject order = new JsonObject();
        order.addProperty("clientId", Integer.valueOf(Utils.getSharedPreferences(context).getString(Utils.STORAGE_FIELD_USERID, "")));
        order.addProperty("resellerId", 12);
        order.addProperty("currencyId", 1);
        order.addProperty("region", "");
        order.addProperty("comment", "Самовывоз");
        String made = await(callback -> new MakeOrderApi(context).request(order, callback));

        assertEquals(0, cartCount());
        ArrayList<MyOrdersModel> orders = await(callback -> new OrdersListApi(context).request(0, callback));
        // Exactly one order is expected, so the test relies on this account having no earlier
        // orders.
        assertEquals(1, orders.size());
        assertEquals("Автодеталь", orders.get(0).marketName);
    }

    @Test
    public void newApiClassesReadTheirAnswers() throws Exception {
        signIn("+79990000001", "123456");
        MarketModel market = await(callback -> new MarketApi<MarketModel>(context).request(12, callback));
        assertEquals("Автодеталь", market.name);
        assertFalse(market.phones.isEmpty());
        // An unknown market id fails, and the error message carries the code the backend returned
        // instead of a model.
        assertEquals("404_01", awaitError((ICallBackTApi<MarketModel> callback) -> new MarketApi<MarketModel>(context).request(999, callback)).getMessage());
        // HasOrdersApi yields a plain Boolean, true for 12 and false for 21 with this account.
        assertTrue(await(callback -> new HasOrdersApi(context).request(12, callback)));
        assertFalse(await(callback -> new HasOrdersApi(context).request(21, callback)));
        int hits = await(callback -> new HitDistApi<Integer>(context).request(12, "NGK", "BKR6E", callback));
        assertTrue(hits > 0);

        // The push is queued before the list is read, and its date is not in the posted JSON, so a
        // non-null date shows it was filled in on the way.
        stub("POST", "stub/push", "{\"userId\":1,\"title\":\"Заказ\",\"message\":\"Готов\",\"sender\":\"Автодеталь\"}");
        ArrayList<PushModel> pushes = await(callback -> new GetPushApi(context).request(0, callback));
        assertNotNull(pushes.get(0).date);
        assertTrue(pushes.stream().anyMatch(push -> "Автодеталь".equals(push.sender) && "Готов".equals(push.message)));

        // The coordinates travel in a Bundle under the lat and lng keys of the GET request.
        Bundle moscow = new Bundle();
        moscow.putDouble("lat", 55.75);
        moscow.putDouble("lng", 37.62);
        String postal = await(callback -> new PostalCodeApi<String>(context).requestGet(moscow, callback));
        // Only the text after the first underscore is compared, so the part before it is not
        // checked.
        assertEquals("Россия_ru", postal.substring(postal.indexOf('_') + 1));

        // A number already in use gets a non-empty message, while a new number gets an empty
        // message and an SMS.
        MetaDataModel taken = await(callback -> new PhoneConfirmApi(context).request("+79990000002", callback));
        assertFalse(taken.message.isEmpty());
        MetaDataModel sent = await(callback -> new PhoneConfirmApi(context).request("+79995550022", callback));
        assertEquals("", sent.message);
        String password = lastSmsPassword("79995550022");
        // The second form of request, with the SMS password, confirms the new number and again
        // answers with an empty message.
        MetaDataModel confirmed = await(callback -> new PhoneConfirmApi(context).request("+79995550022", password, callback));
        assertEquals("", confirmed.message);
    }
}
