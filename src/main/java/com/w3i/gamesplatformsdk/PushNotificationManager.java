/*
 * Reads the registration id from GamesPlatformGCMManager and sends it to the service as the push
 * token of this device, keyed by DeviceManager's device id. An empty id ends the call with an
 * error and no request.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.device.DeviceManager;
import com.w3i.gamesplatformsdk.gcm.GamesPlatformGCMManager;
import com.w3i.gamesplatformsdk.rest.RestServiceManager;

/**
 * Sends the device's push notification token to the Games Platform service.
 * 
 */
public final class PushNotificationManager {
    /**
     * Singleton's private constructor.
     */
    private PushNotificationManager() {
    }

    /**
     * Creates the push notification manager singleton instance.
     */
    public static synchronized void createInstance() {
	if (pushNotificationManager == null) {
	    pushNotificationManager = new PushNotificationManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	pushNotificationManager = null;
    }

    /**
     * Retrieves instance of the push notification manager.
     * 
     * @return Instance of the push notification manager.
     */
    public static PushNotificationManager getInstance() {
	return pushNotificationManager;
    }

    /**
     * Stores the device's push registration id as its push token.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void storePushNotificationToken(final GamesPlatformListener listener) {
	String token = GamesPlatformGCMManager.getInstance().getRegistrationId();
	// An empty registration id means there is nothing to send, so the listener gets an error
	// instead of a request.
	if (token.length() == 0) {
	    TaskManager.getInstance().notifyError(listener, "No push token");
	    return;
	}
	// Device id abc gives PUT devices/abc/pushToken with a body whose token is the registration
	// id. No handler is passed and no login is checked.
	RestServiceManager.getInstance().sendRequest("PUT",
		"devices/" + DeviceManager.getInstance().getDeviceId()
			+ "/pushToken", RestServiceManager.toJson("token", token),
		listener);
    }

    /** Instance of the push notification manager. */
    private static PushNotificationManager pushNotificationManager;
}
