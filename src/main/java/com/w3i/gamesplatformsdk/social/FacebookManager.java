/*
 * Keeps one Facebook session per Facebook app id in a map; it is created on the first authorize
 * and reused afterwards. Graph calls for friends and wall posts run on a TaskManager worker and
 * report through notifySuccess or notifyError. Authorize and the app-request dialog call the
 * listener straight from the Facebook SDK's dialog callbacks. Every call except authorize first
 * looks up a valid session with getSession, so authorize must succeed for that app id first.
 */
package com.w3i.gamesplatformsdk.social;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.w3i.gamesplatformsdk.GamesPlatformListener;
import com.w3i.gamesplatformsdk.Log;
import com.w3i.gamesplatformsdk.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds one Facebook session per Facebook app id and makes the Facebook
 * calls: authorizing, friends, wall posts and app requests.
 * 
 */
public final class FacebookManager {
    /**
     * Tells a {@link GamesPlatformListener} of a Facebook dialog's failure.
     */
    private abstract static class DialogListener implements
	    Facebook.DialogListener {
	/**
	 * @param listener
	 *            Listener instance to be notified.
	 */
	DialogListener(final GamesPlatformListener listener) {
	    // The three failure callbacks all end in listener.onError. Subclasses only supply
	    // onComplete, which carries the success case.
	    this.listener = listener;
	}

	public void onFacebookError(final FacebookError e) {
	    listener.onError(e.getMessage());
	}

	public void onError(final DialogError e) {
	    listener.onError(e.getMessage());
	}

	public void onCancel() {
	    // A cancel reaches the listener as an error with the message "Canceled".
	    listener.onError("Canceled");
	}

	/** Listener instance to be notified. */
	final GamesPlatformListener listener;
    }

    /**
     * Singleton's private constructor.
     */
    private FacebookManager() {
    }

    /**
     * Creates the Facebook manager singleton instance.
     */
    public static synchronized void createInstance() {
	if (facebookManager == null) {
	    facebookManager = new FacebookManager();
	}
    }

    /**
     * Clears the singleton instance and its sessions.
     */
    public static synchronized void destroyInstance() {
	// The sessions map belongs to the instance, so dropping the instance drops every stored
	// session. A new instance starts with none.
	facebookManager = null;
    }

    /**
     * Retrieves instance of the Facebook manager.
     * 
     * @return Instance of the Facebook manager.
     */
    public static FacebookManager getInstance() {
	return facebookManager;
    }

    /**
     * Authorizes the Facebook session of the app id; the listener gets the
     * access token.
     * 
     * @param activity
     *            The Android Activity.
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void authorize(final Activity activity, final String appId,
	    final GamesPlatformListener listener) {
	// The session object is made once per app id and kept even when authorization fails or is
	// canceled, so a later authorize reuses it.
	if (!sessions.containsKey(appId)) {
	    sessions.put(appId, new Facebook(appId));
	}
	final Facebook facebook = sessions.get(appId);
	facebook.authorize(activity, PERMISSIONS, new DialogListener(listener) {
	    public void onComplete(final Bundle values) {
		// On success the listener gets the session's access token string, not the Bundle the
		// dialog returned.
		listener.onSuccess(facebook.getAccessToken());
	    }
	});
    }

    /**
     * Retrieves list of Facebook user friends, a <code>JSONArray</code>.
     * 
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getFacebookFriends(final String appId,
	    final GamesPlatformListener listener) {
	final Facebook facebook = getSession(appId, listener);
	if (facebook == null) {
	    return;
	}
	// The Graph request blocks, so it runs through callGraph on a worker. The friends come from
	// the reply's "data" array; a reply without that array throws and reaches onError.
	callGraph(listener, new Callable<Object>() {
	    public Object call() throws Exception {
		return new JSONObject(facebook.request("me/friends", new Bundle(),
			"GET")).getJSONArray("data");
	    }
	});
    }

    /**
     * Posts the feed to each friend's wall; the listener gets the post ids,
     * a <code>JSONArray</code>.
     * 
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified.
     * @param friends
     *            Names of the friends to post to, by id.
     * @param bundle
     *            Parameters of the post.
     * @param pictureUrl
     *            URL of the image to be shown in the message.
     * @param target
     *            URL to action.
     */
    public void postToMultipleFriendsWalls(final String appId,
	    final GamesPlatformListener listener,
	    final Hashtable<Long, String> friends, final Bundle bundle,
	    final URL pictureUrl, final URL target) {
	final Facebook facebook = getSession(appId, listener);
	if (facebook == null) {
	    return;
	}
	callGraph(listener, new Callable<Object>() {
	    public Object call() throws Exception {
		JSONArray postIds = new JSONArray();
		// Friends are posted to one by one, in the Hashtable's iteration order. Each post copies
		// the shared bundle and adds picture and link, so the caller's bundle stays unchanged. If
		// one post throws, the listener gets only the error, and posts already made are not
		// undone.
		for (Map.Entry<Long, String> friend : friends.entrySet()) {
		    Log.d("Posting to the wall of " + friend.getValue());
		    Bundle parameters = new Bundle(bundle);
		    parameters.putString("picture", pictureUrl.toString());
		    parameters.putString("link", target.toString());
		    // The friend's numeric id forms the Graph path, e.g. 101 gives "101/feed". The reply's
		    // "id" is collected in posting order.
		    postIds.put(new JSONObject(facebook.request(friend.getKey()
			    + "/feed", parameters, "POST")).getString("id"));
		}
		return postIds;
	    }
	});
    }

    /**
     * Sends an app request to Facebook friends through the Facebook dialog;
     * the listener gets the dialog's values, a <code>Bundle</code> holding the
     * request id.
     * 
     * @param activity
     *            The application <code>Activity</code> instance.
     * @param appId
     *            Facebook app id.
     * @param bundle
     *            Parameters of the request.
     * @param listener
     *            Listener instance to be notified.
     */
    public void sendFacebookAppRequestToFriends(final Activity activity,
	    final String appId, final Bundle bundle,
	    final GamesPlatformListener listener) {
	Facebook facebook = getSession(appId, listener);
	// With no valid session, getSession has already reported the error, so nothing more is done.
	if (facebook != null) {
	    facebook.dialog(activity, "apprequests", bundle,
		    new DialogListener(listener) {
			public void onComplete(final Bundle values) {
			    listener.onSuccess(values);
			}
		    });
	}
    }

    /**
     * Makes Graph calls off the main thread; the listener gets their result.
     * 
     * @param listener
     *            Listener instance to be notified.
     * @param call
     *            The Graph calls.
     */
    private void callGraph(final GamesPlatformListener listener,
	    final Callable<Object> call) {
	final TaskManager taskManager = TaskManager.getInstance();
	taskManager.execute(new Runnable() {
	    public void run() {
		try {
		    // Any exception from the calls, checked or not, is passed on by its message through
		    // notifyError.
		    taskManager.notifySuccess(listener, call.call());
		} catch (Exception e) {
		    taskManager.notifyError(listener, e.getMessage());
		}
	    }
	});
    }

    /**
     * Retrieves the authorized session of the app id; without one, the
     * listener is told so.
     * 
     * @param appId
     *            Facebook app id.
     * @param listener
     *            Listener instance to be notified when there is no session.
     * @return The session, or null.
     */
    private Facebook getSession(final String appId,
	    final GamesPlatformListener listener) {
	Facebook facebook = sessions.get(appId);
	// A session that exists but is no longer valid counts the same as no session.
	if (facebook == null || !facebook.isSessionValid()) {
	    TaskManager.getInstance().notifyError(listener,
		    "Not logged in to Facebook");
	    return null;
	}
	return facebook;
    }

    /** Facebook permissions asked for. */
    private static final String[] PERMISSIONS = { "publish_stream" };

    /** Facebook sessions by Facebook app id. */
    private final Map<String, Facebook> sessions = new HashMap<String, Facebook>();

    /** Instance of the Facebook manager. */
    private static FacebookManager facebookManager;
}
