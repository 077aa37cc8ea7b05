/*
 * Handles two kinds of app user identity: a local one proven by an HMAC signature, and one tied to
 * a Facebook access token. Facts that must outlive the process, namely the local user's id and
 * secret and the Facebook user's id, are written to PreferencesManager when the service answers a
 * create. The current login id and the logged in user id live only in memory; keepLogin sets them
 * and logout clears them. A create call is expected once, then a login call, and the other
 * managers read the logged in id through getLoggedInUserId.
 */
package com.w3i.gamesplatformsdk;

import android.app.Activity;
import android.util.Base64;

import com.w3i.gamesplatformsdk.device.DeviceManager;
import com.w3i.gamesplatformsdk.rest.RestServiceManager;
import com.w3i.gamesplatformsdk.social.FacebookManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the app users, local (HMAC) and Facebook ones, logs them in and out
 * and knows who is logged in.
 * 
 */
public final class LoginManager {
    /**
     * Singleton's private constructor.
     */
    private LoginManager() {
    }

    /**
     * Creates the login manager singleton instance.
     */
    public static synchronized void createInstance() {
	// A second call keeps the existing instance, so a held login is kept.
	if (loginManager == null) {
	    loginManager = new LoginManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	// Dropping the instance loses the in-memory login. The stored user ids and secret stay in
	// preferences.
	loginManager = null;
    }

    /**
     * Retrieves instance of the login manager.
     * 
     * @return Instance of the login manager.
     */
    public static LoginManager getInstance() {
	return loginManager;
    }

    /**
     * Creates new local user with a secret made on the device, and keeps the
     * user's id and secret.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void createHMACLogin(final GamesPlatformListener listener) {
	// Base64 without line breaks turns 32 random bytes into a 44 character secret. That text is
	// sent to the service and later used as the HMAC key.
	byte[] random = new byte[32];
	new SecureRandom().nextBytes(random);
	final String secret = Base64.encodeToString(random, Base64.NO_WRAP);
	// The body carries the device id and the secret, so the service holds the same key that later
	// signatures are made with.
	RestServiceManager.getInstance().sendRequest(
		"POST",
		"appUsers",
		RestServiceManager.toJson("deviceId", DeviceManager
			.getInstance().getDeviceId(), "secret", secret),
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response)
			    throws JSONException {
			PreferencesManager preferences = PreferencesManager
				.getInstance();
			// Id and secret are stored together in the handler, using the id the service answered
			// with. The captured secret is the exact one that was sent, and a second successful
			// create overwrites both keys.
			preferences.putString(HMAC_USER_ID,
				((JSONObject) response).getString("id"));
			preferences.putString(HMAC_SECRET, secret);
			return response;
		    }
		}, listener);
    }

    /**
     * Logs the local user in with a signature of its id and the time made
     * with its secret.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void loginHMAC(final GamesPlatformListener listener) {
	// Both values come from a prior createHMACLogin, and either one missing means no local user
	// exists on this device.
	String userId = PreferencesManager.getInstance().getString(HMAC_USER_ID);
	String secret = PreferencesManager.getInstance().getString(HMAC_SECRET);
	if (userId == null || secret == null) {
	    TaskManager.getInstance().notifyError(listener, "No HMAC user");
	    return;
	}
	// The time in milliseconds is both signed and sent, so the service can rebuild the signed
	// message.
	long timestamp = System.currentTimeMillis();
	String signature;
	try {
	    Mac mac = Mac.getInstance("HmacSHA256");
	    // The key is the UTF-8 bytes of the Base64 secret text, not the decoded random bytes.
	    mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
	    // The message is the id, a colon, then the time: user 42 at time 1000 signs 42:1000. The
	    // MAC result is Base64 encoded without line breaks.
	    signature = Base64.encodeToString(
		    mac.doFinal((userId + ":" + timestamp).getBytes("UTF-8")),
		    Base64.NO_WRAP);
	} catch (Exception e) {
	    // Any failure in the signing steps, whether algorithm, key or encoding, ends the call with
	    // its message, and no request is sent.
	    TaskManager.getInstance().notifyError(listener, e.getMessage());
	    return;
	}
	// The body pairs appUserId, timestamp and signature. keepLogin records the answered login id
	// and marks this user as logged in.
	RestServiceManager.getInstance().sendRequest(
		"POST",
		"logins",
		RestServiceManager.toJson("appUserId", userId, "timestamp",
			timestamp, "signature", signature), keepLogin(userId),
		listener);
    }

    /**
     * Logs out the logged in user.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void logout(final GamesPlatformListener listener) {
	// Without a login there is nothing to delete, so the listener gets the not-logged-in error.
	if (loginId == null) {
	    TaskManager.getInstance().notifyError(listener, NOT_LOGGED_IN);
	    return;
	}
	RestServiceManager.getInstance().sendRequest("DELETE",
		"logins/" + loginId, null,
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response) {
			// Both fields are cleared together in the handler, so getLoggedInUserId reports nobody
			// from then on.
			loginId = null;
			loggedInUserId = null;
			return response;
		    }
		}, listener);
    }

    /**
     * Authorizes with Facebook and creates new app user for it, kept as the
     * Facebook user.
     * 
     * @param context
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void createFacebookLogin(final Activity context,
	    final String facebookAppId, final GamesPlatformListener listener) {
	// The null user id tells keepFacebookUser to store the id the service answers with as the
	// Facebook user.
	sendAuthorized(context, facebookAppId, "POST", "appUsers", "deviceId",
		DeviceManager.getInstance().getDeviceId(), keepFacebookUser(null),
		listener);
    }

    /**
     * Authorizes with Facebook and joins it to the local user, which becomes
     * the Facebook user too.
     * 
     * @param context
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void upgradeToFacebookLogin(final Activity context,
	    final String facebookAppId, final GamesPlatformListener listener) {
	// Upgrading needs the local user. Its id is both the PUT path and the id later stored as the
	// Facebook user.
	String userId = PreferencesManager.getInstance().getString(HMAC_USER_ID);
	if (userId == null) {
	    TaskManager.getInstance().notifyError(listener, "No HMAC user");
	    return;
	}
	sendAuthorized(context, facebookAppId, "PUT", "appUsers/" + userId,
		"deviceId", DeviceManager.getInstance().getDeviceId(),
		keepFacebookUser(userId), listener);
    }

    /**
     * Authorizes with Facebook and logs the Facebook user in.
     * 
     * @param activity
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void loginFacebook(final Activity activity,
	    final String facebookAppId, final GamesPlatformListener listener) {
	// createFacebookLogin or upgradeToFacebookLogin stores this id, and without it there is nobody
	// to log in.
	String userId = PreferencesManager.getInstance().getString(
		FACEBOOK_USER_ID);
	if (userId == null) {
	    TaskManager.getInstance().notifyError(listener, "No Facebook user");
	    return;
	}
	sendAuthorized(activity, facebookAppId, "POST", "logins", "appUserId",
		userId, keepLogin(userId), listener);
    }

    /**
     * Retrieves the id of the logged in user; when nobody is logged in, the
     * listener is told so.
     * 
     * @param listener
     *            Listener instance to be notified when nobody is logged in.
     * @return The user id, or null when nobody is logged in.
     */
    public String getLoggedInUserId(final GamesPlatformListener listener) {
	// The error is posted rather than run now. Callers must therefore return on a null result
	// without telling the listener again.
	if (loggedInUserId == null) {
	    TaskManager.getInstance().notifyError(listener, NOT_LOGGED_IN);
	}
	return loggedInUserId;
    }

    /**
     * Authorizes with Facebook, then sends a request carrying the access
     * token.
     * 
     * @param activity
     *            The Android Activity.
     * @param facebookAppId
     *            Facebook app id.
     * @param method
     *            HTTP method.
     * @param path
     *            Request path.
     * @param idName
     *            Name of the id sent with the token.
     * @param id
     *            The id sent with the token.
     * @param handler
     *            Handler of the answer.
     * @param listener
     *            Listener instance to be notified.
     */
    private void sendAuthorized(final Activity activity,
	    final String facebookAppId, final String method, final String path,
	    final String idName, final String id,
	    final RestServiceManager.ResponseHandler handler,
	    final GamesPlatformListener listener) {
	// The request is sent only from the success callback, and the value authorize hands on is used
	// as the token. The body holds the id under idName plus facebookAccessToken.
	FacebookManager.getInstance().authorize(activity, facebookAppId,
		new GamesPlatformListener() {
		    public void onSuccess(final Object accessToken) {
			RestServiceManager.getInstance().sendRequest(
				method,
				path,
				RestServiceManager.toJson(idName, id,
					"facebookAccessToken", accessToken),
				handler, listener);
		    }

		    public void onError(final String error) {
			// An authorization error goes straight to the caller's listener, and no request is
			// made.
			listener.onError(error);
		    }
		});
    }

    /**
     * Builds the handler keeping a login of the given user.
     * 
     * @param userId
     *            The user logging in.
     * @return The handler.
     */
    private RestServiceManager.ResponseHandler keepLogin(final String userId) {
	return new RestServiceManager.ResponseHandler() {
	    public Object handleResponse(final Object response)
		    throws JSONException {
		// logout later deletes this login id. The user id is the one captured when the handler was
		// built, not one read from the answer.
		loginId = ((JSONObject) response).getString("id");
		loggedInUserId = userId;
		return response;
	    }
	};
    }

    /**
     * Builds the handler keeping an app user as the Facebook user.
     * 
     * @param userId
     *            The user's id, or null to keep the answered app user.
     * @return The handler.
     */
    private RestServiceManager.ResponseHandler keepFacebookUser(
	    final String userId) {
	return new RestServiceManager.ResponseHandler() {
	    public Object handleResponse(final Object response)
		    throws JSONException {
		// This is the key loginFacebook reads, so a later Facebook login uses this id.
		PreferencesManager.getInstance().putString(
			FACEBOOK_USER_ID,
			userId != null ? userId : ((JSONObject) response)
				.getString("id"));
		return response;
	    }
	};
    }

    /** Preferences key of the local user's id. */
    private static final String HMAC_USER_ID = "hmacUserId";

    /** Preferences key of the local user's secret. */
    private static final String HMAC_SECRET = "hmacSecret";

    /** Preferences key of the Facebook user's id. */
    private static final String FACEBOOK_USER_ID = "facebookUserId";

    /** Error told when nobody is logged in. */
    private static final String NOT_LOGGED_IN = "Nobody is logged in";

    /** Id of the current login, or null. */
    private String loginId;

    /** Id of the logged in user, or null. */
    private String loggedInUserId;

    /** Instance of the login manager. */
    private static LoginManager loginManager;
}
