/*
 * Gives the rest of the code the device's Android id from a single instance. That instance is
 * built once with a Context and keeps it for its whole lifetime.
 */
package com.w3i.gamesplatformsdk.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Provides information about the device.
 * 
 */
public final class DeviceManager {
    /**
     * Singleton's private constructor.
     * 
     * @param context
     *            Application context.
     */
    private DeviceManager(final Context context) {
	this.context = context;
    }

    /**
     * Creates the device manager singleton instance.
     * 
     * @param context
     *            Application context.
     */
    public static synchronized void createInstance(final Context context) {
	// Later calls are ignored, so the context of the first call is the one kept. getInstance
	// returns null until then.
	if (deviceManager == null) {
	    deviceManager = new DeviceManager(context);
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	deviceManager = null;
    }

    /**
     * Retrieves instance of the device manager.
     * 
     * @return Instance of the device manager.
     */
    public static DeviceManager getInstance() {
	return deviceManager;
    }

    /**
     * Retrieves the device id.
     * 
     * @return The device's Android id.
     */
    public String getDeviceId() {
	// Read from the secure settings on every call, not cached. The platform can return null when
	// the setting is absent.
	return Settings.Secure.getString(context.getContentResolver(),
		Settings.Secure.ANDROID_ID);
    }

    /** Application context. */
    private final Context context;

    /** Instance of the device manager. */
    private static DeviceManager deviceManager;
}
