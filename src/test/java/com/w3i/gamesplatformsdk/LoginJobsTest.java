/*
 * Exercises the SDK end to end against SdkTestCase's server. It covers HMAC and Facebook logins,
 * upgrading a local user, Facebook friends, wall posts and app requests, storing the push token,
 * and the errors when the needed user is absent. Each SDK call goes through a fresh Result
 * listener, and the records it leaves are then read back from the server.
 */
package com.w3i.gamesplatformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.android.Facebook;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The jobs of local and Facebook users, Facebook friends and push. */
public class LoginJobsTest extends SdkTestCase {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Casts the server's record at the path to a JSONObject, so only object records can be read
     * this way.
     */
    private JSONObject stored(String path) {
        return (JSONObject) server.get(path, 1);
    }

    /**
     * Runs one SDK call with a fresh Result listener and returns what result.get() gives, typed by
     * the caller's target. A wrong type fails with ClassCastException at the assignment.
     */
    private <T> T call(java.util.function.Consumer<GamesPlatformListener> call) {
        Result result = new Result();
        call.accept(result);
        return result.get();
    }

    @Test
    public void localUserLogsInWithAVerifiableSignatureAndOut() throws Exception {
        JSONObject user = call(sdk::createHMACLogin);
        String userId = user.getString("id");
        String secret = stored("appUsers/" + userId).getString("secret");
        assertEquals(DEVICE_ID, user.getString("deviceId"));

        // The signature must equal the no-wrap Base64 of HmacSHA256 over "userId:timestamp", keyed
        // with the user's stored secret. For example, user "42" at timestamp 1000 signs "42:1000".
        JSONObject login = call(sdk::loginHMAC);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        String signed = userId + ":" + login.getLong("timestamp");
        assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")), Base64.NO_WRAP),
                login.getString("signature"));

        call(sdk::logoutHMAC);
        assertEquals(null, server.get("logins/" + login.getInt("id"), 1));
        assertEquals("Nobody is logged in", errorOf(sdk::getAppUserData));
    }

    @Test
    public void facebookUserIsCreatedLoggedInAndOut() throws Exception {
        JSONObject user = call(l -> sdk.createFacebookLogin(activity, "fb-app", l));
        assertFalse(user.getString("facebookAccessToken").isEmpty());
        JSONObject login = call(l -> sdk.loginFacebook(activity, "fb-app", l));
        // The Facebook login must resolve to the user created just before.
        assertEquals(user.getString("id"), login.getString("appUserId"));
        call(sdk::logoutFacebook);
        assertEquals(null, server.get("logins/" + login.getInt("id"), 1));
    }

    @Test
    public void localUserIsUpgradedToFacebook() throws Exception {
        String userId = this.<JSONObject>call(sdk::createHMACLogin).getString("id");
        // Upgrading keeps the user id. The same record gains a Facebook token, and a later
        // Facebook login lands on it.
        call(l -> sdk.upgradeFacebookLogin(activity, "fb-app", l));
        assertNotNull(stored("appUsers/" + userId).getString("facebookAccessToken"));
        JSONObject login = call(l -> sdk.loginFacebook(activity, "fb-app", l));
        assertEquals(userId, login.getString("appUserId"));
    }

    @Test
    public void facebookFriendsWallPostsAndAppRequests() throws Exception {
        Facebook.addFriend("101", "Ann");
        Facebook.addFriend("102", "Bob");
        call(l -> sdk.createFacebookLogin(activity, "fb-app", l));
        JSONArray friends = call(l -> sdk.getFacebookFriends("fb-app", l));
        // Two friends were added before login, so the friends array must have length 2.
        assertEquals(2, friends.length());

        Hashtable<Long, String> walls = new Hashtable<Long, String>();
        walls.put(101L, "Ann");
        walls.put(102L, "Bob");
        Bundle post = new Bundle();
        post.putString("message", "Play with me");
        // Ids 101 and 102 become the Graph paths "101/feed" and "102/feed". Each recorded post
        // must carry the bundle's message plus the picture and link URLs.
        JSONArray postIds = call(l -> sdk.postToFacebookMultipleFriendsWalls("fb-app", l, walls, post,
                url("http://example.invalid/p.png"), url("http://example.invalid/game")));
        assertEquals(2, postIds.length());
        for (String friend : new String[] { "101", "102" }) {
            Bundle posted = Facebook.getPosts(friend).get(0);
            assertEquals("Play with me", posted.getString("message"));
            assertEquals("http://example.invalid/p.png", posted.getString("picture"));
            assertEquals("http://example.invalid/game", posted.getString("link"));
        }

        Bundle request = new Bundle();
        request.putString("message", "Join");
        Bundle sent = call(l -> sdk.sendFacebookAppRequestToFriends(activity, "fb-app", request, l));
        // The Bundle the dialog returns must hold a request id under "request".
        assertNotNull(sent.getString("request"));
    }

    private static URL url(String url) {
        try {
            return new URL(url);
        } catch (java.net.MalformedURLException e) {
            // A bad literal URL fails the test rather than forcing a checked exception on each
            // caller.
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushTokenIsTheRegistrationIdMadeAtStart() throws Exception {
        // The id is read before the token is stored. It must already be non-empty, since
        // registration happened when the SDK started.
        String registrationId = GCMRegistrar.getRegistrationId(app);
        assertFalse(registrationId.isEmpty());
        call(sdk::storePushNotificationToken);
        // The stored token must be exactly that registration id, under the device's path.
        assertEquals(registrationId, stored("devices/" + DEVICE_ID + "/pushToken").getString("token"));
    }

    @Test
    public void callsWithoutTheirUserTellOnErrorAndSendNothing() {
        assertEquals("No HMAC user", errorOf(sdk::loginHMAC));
        assertEquals("No HMAC user", errorOf(l -> sdk.upgradeFacebookLogin(activity, "fb-app", l)));
        assertEquals("No Facebook user", errorOf(l -> sdk.loginFacebook(activity, "fb-app", l)));
        assertEquals("Nobody is logged in", errorOf(sdk::logoutHMAC));
        assertEquals("Not logged in to Facebook", errorOf(l -> sdk.getFacebookFriends("fb-app", l)));
        // Each call fails on its missing precondition before sending anything, so the server must
        // have seen no request at all.
        assertEquals(0, server.getRequestCount());
    }

    private String errorOf(java.util.function.Consumer<GamesPlatformListener> call) {
        Result result = new Result();
        call.accept(result);
        // Like call, but returns the error message the listener received.
        return result.error();
    }
}
