/*
 * Wraps one private SharedPreferences file for the SDK's string values. LoginManager uses it to
 * keep user ids and the secret across launches. The instance must be created with a context before
 * getInstance is used, and the stored values outlive both the instance and the process.
 */
package com.w3i.gamesplatformsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the SDK's own values in the application's shared preferences.
 * 
 */
public final class PreferencesManager {
    /**
     * Singleton's private constructor.
     * 
     * @param context
     *            Application context.
     */
    private PreferencesManager(final Context context) {
	// MODE_PRIVATE keeps the file to this application. The file name is fixed, so renaming it
	// would leave earlier values unread.
	preferences = context.getSharedPreferences(PREFERENCES_NAME,
		Context.MODE_PRIVATE);
    }

    /**
     * Creates the preferences manager singleton instance.
     * 
     * @param context
     *            Application context.
     */
    public static synchronized void createInstance(final Context context) {
	// Only the first context is used, because later calls keep the existing instance.
	if (preferencesManager == null) {
	    preferencesManager = new PreferencesManager(context);
	}
    }

    /**
     * Clears the singleton instance; the stored values stay.
     */
    public static synchronized void destroyInstance() {
	preferencesManager = null;
    }

    /**
     * Retrieves instance of the preferences manager.
     * 
     * @return Instance of the preferences manager.
     */
    public static PreferencesManager getInstance() {
	return preferencesManager;
    }

    /**
     * Reads a stored value.
     * 
     * @param key
     *            Key of the value.
     * @return The value, or null when none is stored.
     */
    public String getString(final String key) {
	// Null is the default, so a missing key reads as null, which LoginManager treats as no user.
	return preferences.getString(key, null);
    }

    /**
     * Stores a value.
     * 
     * @param key
     *            Key of the value.
     * @param value
     *            Value to store.
     */
    public void putString(final String key, final String value) {
	// commit writes synchronously, so the value is saved before this method returns.
	preferences.edit().putString(key, value).commit();
    }

    /** Name of the SDK's shared preferences. */
    private static final String PREFERENCES_NAME = "GamesPlatformSDK";

    /** The SDK's shared preferences. */
    private final SharedPreferences preferences;

    /** Instance of the preferences manager. */
    private static PreferencesManager preferencesManager;
}
