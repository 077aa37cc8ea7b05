/*
 * Reads the store catalogue from the service: a store by number, a category by id and an item by
 * id. getStore and getCategory pass no handler. getItem turns the answer into an Item through its
 * handler. None of these calls checks for a login.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.rest.RestServiceManager;
import com.w3i.gamesplatformsdk.rest.entities.Item;

import org.json.JSONObject;

/**
 * Retrieves the store catalogue: stores, categories and items.
 * 
 */
public final class StoreManager {
    /**
     * Singleton's private constructor.
     */
    private StoreManager() {
    }

    /**
     * Creates the store manager singleton instance.
     */
    public static synchronized void createInstance() {
	if (storeManager == null) {
	    storeManager = new StoreManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	storeManager = null;
    }

    /**
     * Retrieves instance of the store manager.
     * 
     * @return Instance of the store manager.
     */
    public static StoreManager getInstance() {
	return storeManager;
    }

    /**
     * Retrieves the store.
     * 
     * @param storeIdentifier
     *            Store identifier.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getStore(final int storeIdentifier,
	    final GamesPlatformListener listener) {
	// Store 3 gives GET stores/3.
	RestServiceManager.getInstance().sendRequest("GET",
		"stores/" + storeIdentifier, null, listener);
    }

    /**
     * Retrieves a category.
     * 
     * @param id
     *            Category id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getCategory(final Long id, final GamesPlatformListener listener) {
	// The Long id is joined as text, so 12 gives GET categories/12.
	RestServiceManager.getInstance().sendRequest("GET", "categories/" + id,
		null, listener);
    }

    /**
     * Retrieves an item; the listener gets an {@link Item}.
     * 
     * @param id
     *            Item id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void getItem(final Long id, final GamesPlatformListener listener) {
	// Item 7 gives GET items/7.
	RestServiceManager.getInstance().sendRequest("GET", "items/" + id, null,
		new RestServiceManager.ResponseHandler() {
		    public Object handleResponse(final Object response) {
			// Unlike the other handlers, this one returns a new Item rather than the response, and
			// the cast needs the answer to be a JSON object.
			return new Item((JSONObject) response);
		    }
		}, listener);
    }

    /** Instance of the store manager. */
    private static StoreManager storeManager;
}
