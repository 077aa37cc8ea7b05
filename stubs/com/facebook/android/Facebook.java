/*
 * Friends, wall posts and the id counter are static, so every instance shares them, and request
 * and dialog draw ids from the same counter.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Facebook client, which signs in with Facebook and calls its
 * Graph API; neither can be reached here. Authorizing completes at once with an access token
 * made here; the Graph answers me/friends from the friends added with addFriend, records each
 * post to {id}/feed (read back with getPosts) and answers with a post id; the apprequests dialog
 * completes with a request id.
 */
public class Facebook {

    /** Receives the outcome of authorize and dialog. */
    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private static final JSONArray friends = new JSONArray();
    private static final Map<String, List<Bundle>> posts = new HashMap<String, List<Bundle>>();
    private static int lastId;

    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** Adds a friend of the signed-in user. */
    public static synchronized void addFriend(String id, String name) {
        try {
            friends.put(new JSONObject().put("id", id).put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Returns the parameters of the posts made to a friend's wall. */
    public static synchronized List<Bundle> getPosts(String friendId) {
        List<Bundle> wall = posts.get(friendId);
        return wall == null ? new ArrayList<Bundle>() : wall;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // Unlike the SDK, no login is shown, the activity and permissions are ignored, and the
        // listener is called before authorize returns.
        accessToken = appId + "-" + UUID.randomUUID();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public boolean isSessionValid() {
        // The SDK also treats an expired token as no session; here only a null token does.
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** A Graph API request; the answer is the Graph's JSON text. */
    public String request(String graphPath, Bundle parameters, String httpMethod) {
        synchronized (Facebook.class) {
            if (graphPath.equals("me/friends") && httpMethod.equals("GET")) {
                return "{\"data\":" + friends + "}";
            }
            if (graphPath.endsWith("/feed") && httpMethod.equals("POST")) {
                String friendId = graphPath.substring(0, graphPath.length() - "/feed".length());
                if (!posts.containsKey(friendId)) {
                    posts.put(friendId, new ArrayList<Bundle>());
                }
                posts.get(friendId).add(new Bundle(parameters));
                return "{\"id\":\"" + friendId + "_" + (++lastId) + "\"}";
            }
        }
        return "{\"error\":{\"message\":\"Unsupported request " + httpMethod + " " + graphPath + "\"}}";
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!action.equals("apprequests")) {
            listener.onError(new DialogError("Unsupported dialog " + action));
            return;
        }
        Bundle values = new Bundle(parameters);
        synchronized (Facebook.class) {
            values.putString("request", String.valueOf(++lastId));
        }
        listener.onComplete(values);
    }
}
