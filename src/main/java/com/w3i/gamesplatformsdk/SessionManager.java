/*
 * Opens and closes service sessions for the publisher and app ids given at creation and the
 * current device id. createSession keeps the answered session id in memory, and endSession deletes
 * that session and clears the id, so at most one session id is held. Calling endSession before any
 * createSession, or a second time, gives an error instead of a request.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.device.DeviceManager;
import com.w3i.gamesplatformsdk.rest.RestServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and ends the sessions of the current publisher, app and device.
 * 
 */
public final class SessionManager {
    /**
     * Singleton's private constructor.
     * 
     * @param appId
     *            Application id.
     * @param publisherId
     *            Publisher id.
     */
    private SessionManager(final int appId, final int publisherId) {
	// Both ids are final and stay fixed for the life of the instance.
	this.appId = appId;
	this.publisherId = publisherId;
    }

    /**
     * Creates the session manager singleton instance.
     * 
     * @param appId
     *            Application id.
     * @param publisherId
     *            Publisher id.
     */
    public static synchronized void createInstance(final int appId,
	    final int publisherId) {
	// A later call with other ids keeps the first instance and its ids, so destroyInstance must
	// come first to change them.
	if (sessionManager == null) {
	    sessionManager = new SessionManager(appId, publisherId);
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	sessionManager = null;
    }

    /**
     * Retrieves instance of the session manager.
     * 
     * @return Instance of the session manager.
     */
    public static SessionManager getInstance() {
	return sessionManager;
    }

    /**
     * Creates new session and keeps its id.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void createSession(final GamesPlatformListener listener) {
	// The body pairs publisherId, appId and deviceId.
	RestServiceManager.getInstance().sendRequest(
		"POST",
		"sessions",
		RestServiceManager.toJson("publisherId", publisherId, "appId",
			appId, "deviceId", DeviceManager.getInstance()
				.getDeviceId()),
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response)
			    throws JSONException {
			// A second createSession overwrites the held id, so only the newest session can be
			// ended here.
			sessionId = ((JSONObject) response).getString("id");
			return response;
		    }
		}, listener);
    }

    /**
     * Ends the current session.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void endSession(final GamesPlatformListener listener) {
	if (sessionId == null) {
	    TaskManager.getInstance().notifyError(listener, "No session");
	    return;
	}
	// Session id s1 gives DELETE sessions/s1.
	RestServiceManager.getInstance().sendRequest("DELETE",
		"sessions/" + sessionId, null,
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response) {
			// The id is cleared in the handler, so an endSession after this reports no session.
			sessionId = null;
			return response;
		    }
		}, listener);
    }

    /** Application id. */
    private final int appId;

    /** Publisher id. */
    private final int publisherId;

    /** Id of the current session, or null when there is none. */
    private String sessionId;

    /** Instance of the session manager. */
    private static SessionManager sessionManager;
}
