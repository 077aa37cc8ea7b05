/*
 * Keeps one in-memory copy of the logged in user's balance, a JSON object of amounts keyed by
 * currency id, and keeps it in step with the service. getAppUserBalance fills the copy through the
 * holdBalance handler. addToBalance changes it locally, and CurrencyManager.redeemAdjustment calls
 * it for that. putAppUserBalance sends the copy back, and holdBalance then replaces it with the
 * answer. Each call that builds a user path first asks LoginManager for the user id and stops
 * quietly when it is null, because that call has already told the listener.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.rest.RestServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves, holds and stores the logged in app user's balance.
 * 
 */
public final class AppUserBalanceManager {
    /**
     * Singleton's private constructor.
     */
    private AppUserBalanceManager() {
    }

    /**
     * Creates the app user balance manager singleton instance.
     */
    public static synchronized void createInstance() {
	// Only the first call creates the instance, so later calls keep the existing one and its held
	// balance.
	if (appUserBalanceManager == null) {
	    appUserBalanceManager = new AppUserBalanceManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	// The held balance goes with the instance, so a new instance holds none until
	// getAppUserBalance answers again.
	appUserBalanceManager = null;
    }

    /**
     * Retrieves instance of the app user balance manager.
     * 
     * @return Instance of the app user balance manager.
     */
    public static AppUserBalanceManager getInstance() {
	return appUserBalanceManager;
    }

    /**
     * Retrieves the app user balance, a JSON object of amounts by currency
     * id, and holds it.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserBalance(final GamesPlatformListener listener) {
	String userId = LoginManager.getInstance().getLoggedInUserId(listener);
	if (userId != null) {
	    // User id 42 gives GET appUsers/42/balance, and holdBalance keeps the answer.
	    RestServiceManager.getInstance().sendRequest("GET",
		    "appUsers/" + userId + "/balance", null, holdBalance,
		    listener);
	}
    }

    /**
     * Retrieves the newest app user balance changes.
     * 
     * @param count
     *            Number of balance changes to be returned.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getAppUserBalanceChanges(final Integer count,
	    final GamesPlatformListener listener) {
	String userId = LoginManager.getInstance().getLoggedInUserId(listener);
	if (userId != null) {
	    // Count 10 and user 42 give appUsers/42/balanceChanges?count=10. No handler is passed, so
	    // this answer never replaces the held balance.
	    RestServiceManager.getInstance().sendRequest("GET",
		    "appUsers/" + userId + "/balanceChanges?count=" + count,
		    null, listener);
	}
    }

    /**
     * Stores the held app user balance.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void putAppUserBalance(final GamesPlatformListener listener) {
	String userId = LoginManager.getInstance().getLoggedInUserId(listener);
	if (userId == null) {
	    return;
	}
	// A PUT needs something to send, so getAppUserBalance must have answered before this call.
	if (balance == null) {
	    TaskManager.getInstance().notifyError(listener,
		    "No balance retrieved yet");
	    return;
	}
	// The answer to the PUT also passes through holdBalance, so the held copy becomes what the
	// service answered.
	RestServiceManager.getInstance().sendRequest("PUT",
		"appUsers/" + userId + "/balance", balance, holdBalance,
		listener);
    }

    /**
     * Adds an amount to the held balance, if a balance is held.
     * 
     * @param currencyId
     *            Currency id.
     * @param amount
     *            Amount to add.
     * @throws JSONException
     *             When the currency id is not a valid name.
     */
    public void addToBalance(final String currencyId, final long amount)
	    throws JSONException {
	// With nothing held, the amount is dropped without an error. optLong yields 0 for an absent
	// currency, so with gold 5 held, adding 3 gold gives 8, and adding 2 gems creates gems 2.
	if (balance != null) {
	    balance.put(currencyId, balance.optLong(currencyId) + amount);
	}
    }

    /** Holds the balance the service answers with. */
    private final RestServiceManager.ResponseHandler holdBalance = new RestServiceManager.ResponseHandler() {
	public Object handleResponse(final Object response) {
	    // The cast expects the answer to be a JSON object. The same object is returned unchanged.
	    balance = (JSONObject) response;
	    return response;
	}
    };

    /** The held balance, or null before it is retrieved. */
    private JSONObject balance;

    /** Instance of the app user balance manager. */
    private static AppUserBalanceManager appUserBalanceManager;
}
