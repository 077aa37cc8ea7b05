/*
 * Wraps the service's currency endpoints. There are two plain reads that pass no handler, and a
 * redeem call whose handler also credits each redeemed amount to the balance held by
 * AppUserBalanceManager. Redeeming needs the AppUserBalanceManager instance to exist. It also
 * needs a balance to be held there, or the credits are ignored.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.rest.RestServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves currencies and currency adjustments and redeems the adjustments.
 * 
 */
public final class CurrencyManager {
    /**
     * Singleton's private constructor.
     */
    private CurrencyManager() {
    }

    /**
     * Creates the currency manager singleton instance.
     */
    public static synchronized void createInstance() {
	if (currencyManager == null) {
	    currencyManager = new CurrencyManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	currencyManager = null;
    }

    /**
     * Retrieves instance of the currency manager.
     * 
     * @return Instance of the currency manager.
     */
    public static CurrencyManager getInstance() {
	return currencyManager;
    }

    /**
     * Retrieves list of currencies.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCurrencies(final GamesPlatformListener listener) {
	RestServiceManager.getInstance().sendRequest("GET", "currencies", null,
		listener);
    }

    /**
     * Retrieves currency adjustments.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCurrencyAdjustments(final GamesPlatformListener listener) {
	RestServiceManager.getInstance().sendRequest("GET",
		"currencyAdjustments", null, listener);
    }

    /**
     * Marks currency adjustments as redeemed and adds each redeemed amount to
     * the app user balance held by {@link AppUserBalanceManager}.
     * 
     * @param listener
     *            Listener instance to be notified.
     */
    public void redeemAdjustment(final GamesPlatformListener listener) {
	// Redeeming is a DELETE on the whole adjustments collection, and the handler reads the answer
	// as a JSON array of adjustment objects.
	RestServiceManager.getInstance().sendRequest("DELETE",
		"currencyAdjustments", null,
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response)
			    throws JSONException {
			JSONArray adjustments = (JSONArray) response;
			// Entries are credited in order, so repeated currencies add up: gold 5 and gold 3
			// raise the held gold by 8. An entry without currencyId or amount throws JSONException
			// out of the handler partway, after earlier entries have already been credited.
			for (int i = 0; i < adjustments.length(); i++) {
			    JSONObject adjustment = adjustments.getJSONObject(i);
			    // When no balance is held, addToBalance ignores the amount, so the local copy
			    // stays unchanged.
			    AppUserBalanceManager.getInstance().addToBalance(
				    adjustment.getString("currencyId"),
				    adjustment.getLong("amount"));
			}
			return response;
		    }
		}, listener);
    }

    /** Instance of the currency manager. */
    private static CurrencyManager currencyManager;
}
