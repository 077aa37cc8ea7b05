package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the push client library's GCMRegistrar: the push service cannot be reached here.
 * register stores a registration id made from the app's package and the sender ids in the app's
 * shared preferences at once; getRegistrationId returns it, or "" before.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm";
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        // Unlike the library, which asks the push service and hands the id later to the app's
        // intent service, this stores the id at once and calls back nothing.
        preferences(context).edit().putString(REGISTRATION_ID,
                context.getPackageName() + ":" + String.join(",", senderIds)).commit();
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
