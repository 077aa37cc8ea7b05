/*
 * Reads and writes the logged-in user's data on the service through one shared instance. Both
 * calls first ask LoginManager for the user id. Only then do they hand a GET or PUT of
 * appUsers/<id>/data to RestServiceManager, whose listener gets the answer asynchronously.
 * createInstance must run before getInstance returns anything.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.rest.RestServiceManager;

/**
 * Retrieves and stores the logged in app user's data.
 * 
 */
public final class UserDataManager {
    /**
     * Singleton's private constructor.
     */
    private UserDataManager() {
    }

    /**
     * Creates the user data manager singleton instance.
     */
    public static synchronized void createInstance() {
	// A second createInstance keeps the existing instance. getInstance is null before the first
	// call and after destroyInstance.
	if (userDataManager == null) {
	    userDataManager = new UserDataManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	userDataManager = null;
    }

    /**
     * Retrieves instance of the user data manager.
     * 
     * @return Instance of the user data manager.
     */
    public static UserDataManager getInstance() {
	return userDataManager;
    }

    /**
     * Retrieves the app user's data stored on the server.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserData(final GamesPlatformListener listener) {
	String userId = LoginManager.getInstance().getLoggedInUserId(listener);
	// A null id means nobody is logged in, so no request goes out. Any error report is left to
	// getLoggedInUserId, which was given the listener.
	if (userId != null) {
	    RestServiceManager.getInstance().sendRequest("GET",
		    "appUsers/" + userId + "/data", null, listener);
	}
    }

    /**
     * Stores the app user's data on the server.
     * 
     * @param jsonStringToStore
     *            The JSON data to store.
     * @param listener
     *            Listener instance to be notified.
     */
    public void storeAppUserData(final String jsonStringToStore,
	    final GamesPlatformListener listener) {
	String userId = LoginManager.getInstance().getLoggedInUserId(listener);
	// Same guard as the read. The JSON string goes out as the request body as it is, since its
	// toString is itself.
	if (userId != null) {
	    RestServiceManager.getInstance().sendRequest("PUT",
		    "appUsers/" + userId + "/data", jsonStringToStore, listener);
	}
    }

    /** Instance of the user data manager. */
    private static UserDataManager userDataManager;
}
