/*
 * Keeps the device registered for push messages. Building the single instance starts registration
 * with GCMRegistrar when no registration id is stored yet. getRegistrationId then reads the stored
 * id for the code that sends it to the service.
 */
package com.w3i.gamesplatformsdk.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device with the push service.
 * 
 */
public final class GamesPlatformGCMManager {
    /**
     * Singleton's private constructor; registers the device when it has no
     * registration id yet.
     * 
     * @param context
     *            Application context.
     */
    private GamesPlatformGCMManager(final Context context) {
	this.context = context;
	// Registration completes asynchronously, so right after this call getRegistrationId can still
	// return an empty string. A device that already has an id is not registered again.
	if (getRegistrationId().length() == 0) {
	    GCMRegistrar.register(context, SENDER_ID);
	}
    }

    /**
     * Creates the push manager singleton instance.
     * 
     * @param context
     *            Application context.
     */
    public static synchronized void createInstance(final Context context) {
	if (gcmManager == null) {
	    gcmManager = new GamesPlatformGCMManager(context);
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	gcmManager = null;
    }

    /**
     * Retrieves instance of the push manager.
     * 
     * @return Instance of the push manager.
     */
    public static GamesPlatformGCMManager getInstance() {
	return gcmManager;
    }

    /**
     * Retrieves the device's push registration id.
     * 
     * @return The registration id, or an empty string before registration.
     */
    public String getRegistrationId() {
	// Asks GCMRegistrar on each call, so the result reflects a registration that finished after
	// construction.
	return GCMRegistrar.getRegistrationId(context);
    }

    /** Push service sender id of the Games Platform service. */
    public static final String SENDER_ID = "gamesplatform";

    /** Application context. */
    private final Context context;

    /** Instance of the push manager. */
    private static GamesPlatformGCMManager gcmManager;
}
