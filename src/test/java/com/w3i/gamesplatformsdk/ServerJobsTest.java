/*
 * Drives each server-backed SDK call as a game would, checking both what the listener is told and
 * what the server holds or has counted afterwards. Each test seeds the server with put under paths
 * such as currencies/1, makes the call with a Result, and waits on get or error. It then reads the
 * server back with get or getRequestCount. Calls that need a user go through loginHMAC first,
 * which creates a local user, logs it in and returns the user's id for building appUsers/<id>
 * paths.
 */
package com.w3i.gamesplatformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.w3i.gamesplatformsdk.device.DeviceManager;
import com.w3i.gamesplatformsdk.gcm.GamesPlatformGCMManager;
import com.w3i.gamesplatformsdk.rest.RestServiceManager;
import com.w3i.gamesplatformsdk.rest.entities.Item;
import com.w3i.gamesplatformsdk.social.FacebookManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The jobs served by the game server: start, logging, session, currencies, store, tracking, user data and balance. */
public class ServerJobsTest extends SdkTestCase {

    @Test
    public void startBuildsEveryManagerAndDestroyClearsThem() {
        // Every manager singleton must exist once startSdk has run createInstance.
        Object[] managers = { DeviceManager.getInstance(), PreferencesManager.getInstance(),
                RestServiceManager.getInstance(), TaskManager.getInstance(), SessionManager.getInstance(),
                StoreManager.getInstance(), TrackManager.getInstance(), CurrencyManager.getInstance(),
                LoginManager.getInstance(), UserDataManager.getInstance(), AppUserBalanceManager.getInstance(),
                FacebookManager.getInstance(), PushNotificationManager.getInstance(),
                GamesPlatformGCMManager.getInstance() };
        for (Object manager : managers)
            assertNotNull(manager);

        GamesPlatformSDK.destroyInstance();
        assertNull(GamesPlatformSDK.getInstance());
        assertNull(SessionManager.getInstance());
        assertNull(TaskManager.getInstance());

        // The SDK is rebuilt on the same server and must work again; stopSdk then destroys this
        // second instance.
        GamesPlatformSDK.createInstance(11, 22, server.getUrl(), app);
        // One currency is seeded, so a length of 1 shows that the rebuilt SDK really reached the
        // server.
        server.put("currencies/1", new JSONObject());
        Result currencies = new Result();
        GamesPlatformSDK.getInstance().getCurrencies(currencies);
        assertEquals(1, currencies.<JSONArray>get().length());
    }

    @Test
    public void loggingSwitch() {
        ShadowLog.clear();
        // With no session, endSession errors without a server call, as sessionIsCreatedAndEnded
        // shows. That error path must log under the GamesPlatformSdk tag only while logging is on.
        Log.enableLogging(false);
        Result quiet = new Result();
        sdk.endSession(quiet);
        quiet.error();
        assertTrue(ShadowLog.getLogsForTag("GamesPlatformSdk").isEmpty());

        Log.enableLogging(true);
        Result loud = new Result();
        sdk.endSession(loud);
        loud.error();
        assertFalse(ShadowLog.getLogsForTag("GamesPlatformSdk").isEmpty());
    }

    @Test
    public void sessionIsCreatedAndEnded() throws Exception {
        Result created = new Result();
        sdk.createSession(created);
        JSONObject session = created.get();
        // The session carries the ids passed to createInstance and the ANDROID_ID set in startSdk.
        assertEquals(11, session.getInt("publisherId"));
        assertEquals(22, session.getInt("appId"));
        assertEquals(DEVICE_ID, session.getString("deviceId"));

        Result ended = new Result();
        sdk.endSession(ended);
        ended.get();
        // Ending the session removes it from the server, so reading sessions/<id> back gives null.
        assertNull(server.get("sessions/" + session.getInt("id"), 1));

        Result again = new Result();
        sdk.endSession(again);
        // A second end, with no session left, errors locally. The request count stays at 2: the
        // create and the first end.
        again.error();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void currenciesAndAdjustments() throws Exception {
        server.put("currencies/1", new JSONObject().put("name", "gold"));
        // An adjustment of 5 to currency 7; the balance test redeems the same kind of adjustment
        // to raise 10 to 15.
        server.put("currencyAdjustments/1", new JSONObject().put("currencyId", 7).put("amount", 5));
        Result currencies = new Result();
        sdk.getCurrencies(currencies);
        assertEquals("gold", currencies.<JSONArray>get().getJSONObject(0).getString("name"));
        Result adjustments = new Result();
        sdk.getCurrencyAdjustments(adjustments);
        assertEquals(1, adjustments.<JSONArray>get().length());

        Result redeemed = new Result();
        sdk.redeemAdjustment(redeemed);
        assertEquals(5, redeemed.<JSONArray>get().getJSONObject(0).getInt("amount"));
        // Redeeming leaves nothing under currencyAdjustments on the server.
        assertNull(server.get("currencyAdjustments", 10));
    }

    @Test
    public void storeCategoryAndItem() throws Exception {
        server.put("stores/3", new JSONObject().put("name", "main"));
        server.put("categories/4", new JSONObject().put("name", "weapons"));
        server.put("items/5", new JSONObject().put("androidProductId", "sku.sword"));
        Result store = new Result();
        sdk.getStore(3, store);
        assertEquals("main", store.<JSONObject>get().getString("name"));
        Result category = new Result();
        // getCategory and getItem take long ids and getStore an int; getItem answers with an Item
        // entity, not JSON.
        sdk.getCategory(4L, category);
        assertEquals("weapons", category.<JSONObject>get().getString("name"));
        Result item = new Result();
        sdk.getItem(5L, item);
        assertEquals("sku.sword", item.<Item>get().getAndroidProductId());
    }

    @Test
    public void everyTrackingCallReachesTheServer() throws Exception {
        // All seven tracking calls are in flight before any answer is awaited; each one records
        // one event under tracks/<event> on the server.
        Result[] results = new Result[7];
        for (int i = 0; i < results.length; i++)
            results[i] = new Result();
        sdk.trackStore(2, "custom", results[0]);
        sdk.trackCategory(4L, results[1]);
        sdk.trackItems(Arrays.asList(5L, 6L), results[2]);
        sdk.trackItem(5L, results[3]);
        sdk.trackItemClick(6L, results[4]);
        sdk.trackItemPurchase(5L, 3L, results[5]);
        // The level is sent as a string and the identification as a long; they come back as the
        // fields level and identification.
        sdk.trackAppUserLevel("10", 8L, results[6]);
        for (Result result : results)
            result.get();
        assertEquals("custom", tracked("store").getString("customStoreId"));
        assertEquals(2, tracked("store").getInt("storeType"));
        assertEquals(4, tracked("category").getInt("categoryId"));
        // trackItems keeps the ids in order, so index 1 holds 6.
        assertEquals(6, tracked("items").getJSONArray("itemIds").getInt(1));
        // trackItem is recorded as the itemViewDetail event.
        assertEquals(5, tracked("itemViewDetail").getInt("itemId"));
        assertEquals(6, tracked("itemClick").getInt("itemId"));
        assertEquals(3, tracked("itemPurchase").getInt("quantity"));
        assertEquals("10", tracked("appUserLevel").getString("level"));
        assertEquals(8, tracked("appUserLevel").getInt("identification"));
    }

    private JSONObject tracked(String event) throws Exception {
        // Returns the first record of the event.
        return ((JSONArray) server.get("tracks/" + event, 1)).getJSONObject(0);
    }

    @Test
    public void appUserDataIsStoredAndRead() throws Exception {
        // Logging in comes first because, without a user, these calls error and send nothing (see
        // callsThatCannotBeMadeTellOnErrorAndSendNothing).
        String userId = loginHMAC();
        Result stored = new Result();
        // The data goes as a JSON string and is kept under appUsers/<id>/data, where it is read
        // back as an object.
        sdk.storeAppUserData("{\"level\":3}", stored);
        stored.get();
        Result data = new Result();
        sdk.getAppUserData(data);
        assertEquals(3, data.<JSONObject>get().getInt("level"));
        assertEquals(3, ((JSONObject) server.get("appUsers/" + userId + "/data", 1)).getInt("level"));
    }

    @Test
    public void appUserBalanceWithChangesAndRedeemedAdjustments() throws Exception {
        String userId = loginHMAC();
        // The balance maps currency id 7 to 10.
        server.put("appUsers/" + userId + "/balance", new JSONObject().put("7", 10));
        // Three balance changes, with amounts 1, 2 and 3, under keys 1 to 3.
        for (int amount = 1; amount <= 3; amount++)
            server.put("appUsers/" + userId + "/balanceChanges/" + amount, new JSONObject().put("amount", amount));
        server.put("currencyAdjustments/1", new JSONObject().put("currencyId", 7).put("amount", 5));

        Result balance = new Result();
        sdk.getAppUserBalance(balance);
        assertEquals(10, balance.<JSONObject>get().getInt("7"));
        Result changes = new Result();
        // Asking for 2 changes returns the newest two, amounts 2 and 3, in ascending order, so
        // index 1 holds 3.
        sdk.getAppUserBalanceChanges(2, changes);
        JSONArray newest = changes.get();
        assertEquals(2, newest.length());
        assertEquals(3, newest.getJSONObject(1).getInt("amount"));

        Result redeemed = new Result();
        // The adjustment of 5 to currency 7 is redeemed before the put, so the balance on the
        // server becomes 10 + 5 = 15.
        sdk.redeemAdjustment(redeemed);
        redeemed.get();
        Result put = new Result();
        sdk.putAppUserBalance(put);
        put.get();
        assertEquals(15, ((JSONObject) server.get("appUsers/" + userId + "/balance", 1)).getInt("7"));
    }

    @Test
    public void callsThatCannotBeMadeTellOnErrorAndSendNothing() throws Exception {
        Result[] results = new Result[4];
        for (int i = 0; i < results.length; i++)
            results[i] = new Result();
        // With nobody logged in, each call errors with the same message and nothing is sent, so
        // the request count stays at 0.
        sdk.getAppUserData(results[0]);
        sdk.storeAppUserData("{}", results[1]);
        sdk.getAppUserBalance(results[2]);
        sdk.getAppUserBalanceChanges(5, results[3]);
        for (Result result : results)
            assertEquals("Nobody is logged in", result.error());
        assertEquals(0, server.getRequestCount());

        loginHMAC();
        int sent = server.getRequestCount();
        Result put = new Result();
        // Logged in, but with no balance read and no adjustment redeemed in this test,
        // putAppUserBalance also errors and sends no request.
        sdk.putAppUserBalance(put);
        put.error();
        assertEquals(sent, server.getRequestCount());
    }

    @Test
    public void serverErrorStatusReachesOnError() {
        Result item = new Result();
        sdk.getItem(99L, item);
        String error = item.error();
        // A 404 from the server reaches onError as text that starts with the status code and
        // contains the server's message.
        assertTrue(error, error.startsWith("404") && error.contains("Nothing at items/99"));
    }

    /** Creates and logs in a local user; returns its id. */
    protected String loginHMAC() {
        Result created = new Result();
        sdk.createHMACLogin(created);
        // The server's id for the new user, which callers use to build appUsers/<id> paths.
        String userId = created.<JSONObject>get().optString("id");
        Result login = new Result();
        // Logs in the user just created; the calls that need a user work only after this answers.
        sdk.loginHMAC(login);
        login.get();
        return userId;
    }
}
