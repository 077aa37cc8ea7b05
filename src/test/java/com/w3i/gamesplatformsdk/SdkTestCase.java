/*
 * Gives every SDK test a fresh GamesPlatformSDK built on a new GameServerStandIn and a fixed
 * device id, and destroys both after each test. SDK calls answer through a GamesPlatformListener,
 * so a test passes a Result and then calls get or error. These call await, which keeps idling the
 * Robolectric main looper until the answer has been recorded. They then check the answer and that
 * it arrived on the main thread.
 */
package com.w3i.gamesplatformsdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import gameserver.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the SDK against a game server stand-in, as a game would, and stops both after. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final String DEVICE_ID = "device-1";

    protected Application app;
    protected GameServerStandIn server;
    protected GamesPlatformSDK sdk;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before createInstance, so the SDK finds DEVICE_ID whenever it reads ANDROID_ID; the
        // session test expects this value back from the server.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        server = new GameServerStandIn();
        // 11 and 22 are the publisher and app ids; the session test reads them back from the
        // created session.
        GamesPlatformSDK.createInstance(11, 22, server.getUrl(), app);
        sdk = GamesPlatformSDK.getInstance();
    }

    @After
    public void stopSdk() {
        // Runs after every test, and before the server stops;
        // startBuildsEveryManagerAndDestroyClearsThem shows that getInstance is null after this.
        GamesPlatformSDK.destroyInstance();
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Idling runs the main-thread tasks posted so far, and yielding lets other threads move on
        // before the condition is read again. The final assertTrue reads it once more, so a
        // timeout fails with "timed out".
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A game's listener: records what it is told, and on which thread. */
    public static class Result implements GamesPlatformListener {
        Object value;
        String error;
        boolean done;
        boolean onMainThread;

        public void onSuccess(Object result) {
            tell(result, null);
        }

        public void onError(String error) {
            tell(null, error);
        }

        private void tell(Object result, String error) {
            value = result;
            this.error = error;
            // Recorded so that get and error can assert that the SDK answers on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            // Set last, after value and error, because await polls only this flag.
            done = true;
        }

        /** Waits for the answer and returns it, failing on an error. */
        public <T> T get() {
            await(() -> done);
            // The error text is the assertion message, so a failed call shows the server's text.
            assertNull(error, error);
            assertTrue(onMainThread);
            @SuppressWarnings("unchecked")
            T result = (T) value;
            return result;
        }

        /** Waits for the answer and returns its error, failing on a success. */
        public String error() {
            await(() -> done);
            assertTrue("expected an error, got " + value, error != null && onMainThread);
            return error;
        }
    }
}
