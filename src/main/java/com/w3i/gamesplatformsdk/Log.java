package com.w3i.gamesplatformsdk;

/**
 * Helper class which performs enabled/disabled logging.
 * 
 */
public class Log {
    /**
     * Enable logging.
     * 
     * @param enable
     *            True for enabled logging, false otherwise.
     */
    public static void enableLogging(final boolean enable) {
	// The flag is static, so this switches logging on or off for every caller in the process.
	// Logging is on until this is called with false.
	showLog = enable;
    }

    /**
     * Sends an informative log message.
     * 
     * @param msg
     *            Message to log.
     */
    public static void i(final String msg) {
	// Each method tests the flag itself. The caller still builds the message string even when
	// logging is off.
	if (showLog) {
	    android.util.Log.i(TAG, msg);
	}
    }

    /**
     * Sends an error log message.
     * 
     * @param msg
     *            Message to log.
     */
    public static void e(final String msg) {
	if (showLog) {
	    android.util.Log.e(TAG, msg);
	}
    }

    /**
     * Sends an error log message with additional exception and it's stack
     * trace.
     * 
     * @param msg
     *            Message to log.
     * @param e
     *            Occurred exception.
     */
    public static void e(final String msg, final Throwable e) {
	if (showLog) {
	    android.util.Log.e(TAG, msg, e);
	}
    }

    /**
     * Sends a warning log message.
     * 
     * @param msg
     *            Message to log.
     */
    public static void w(final String msg) {
	if (showLog) {
	    android.util.Log.w(TAG, msg);
	}
    }

    /**
     * Sends a debug log message.
     * 
     * @param msg
     *            Message to log.
     */
    public static void d(final String msg) {
	if (showLog) {
	    android.util.Log.d(TAG, msg);
	}
    }

    /**
     * Sends a verbose log message.
     * 
     * @param msg
     *            Message to log.
     */
    public static void v(final String msg) {
	if (showLog) {
	    android.util.Log.v(TAG, msg);
	}
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable.
     * 
     * @param throwable
     *            An exception to log.
     * @return Loggable stack trace.
     */
    public static String getStackTraceString(final Throwable throwable) {
	// Not gated by showLog, so it returns the trace even while logging is disabled.
	return android.util.Log.getStackTraceString(throwable);
    }

    /** Defines whether log messages are enabled. */
    private static boolean showLog = true;

    /** Class tag string used for logging. */
    private static String TAG = "GamesPlatformSdk";
}
