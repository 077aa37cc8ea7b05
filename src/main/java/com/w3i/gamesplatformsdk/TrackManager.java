/*
 * Turns each kind of tracking event into a POST to tracks/ plus the event name, with a body of the
 * event's named values. Each public method only picks the event name and pairs its arguments with
 * names. It then hands them to track, which builds the body with RestServiceManager.toJson and
 * sends it without a handler. None of these calls checks for a login or a session.
 */
package com.w3i.gamesplatformsdk;

import com.w3i.gamesplatformsdk.rest.RestServiceManager;

import org.json.JSONArray;

import java.util.List;

/**
 * Sends tracking events to the Games Platform service.
 * 
 */
public final class TrackManager {
    /**
     * Singleton's private constructor.
     */
    private TrackManager() {
    }

    /**
     * Creates the track manager singleton instance.
     */
    public static synchronized void createInstance() {
	if (trackManager == null) {
	    trackManager = new TrackManager();
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	trackManager = null;
    }

    /**
     * Retrieves instance of the track manager.
     * 
     * @return Instance of the track manager.
     */
    public static TrackManager getInstance() {
	return trackManager;
    }

    /**
     * Tracks a store level event.
     * 
     * @param storeType
     *            Store type.
     * @param customStoreId
     *            The publisher's own id of the store.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackStore(final Integer storeType,
	    final String customStoreId, final GamesPlatformListener listener) {
	// Store type 2 and custom id main give POST tracks/store with storeType 2 and customStoreId
	// main.
	track("store", listener, "storeType", storeType, "customStoreId",
		customStoreId);
    }

    /**
     * Tracks a category.
     * 
     * @param categoryId
     *            Category id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackCategory(final Long categoryId,
	    final GamesPlatformListener listener) {
	// Category 4 gives POST tracks/category with categoryId 4.
	track("category", listener, "categoryId", categoryId);
    }

    /**
     * Tracks a list of items.
     * 
     * @param itemIds
     *            List of item ids.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItems(final List<Long> itemIds,
	    final GamesPlatformListener listener) {
	// The list is wrapped in a JSONArray, so it goes as one array value: ids 1, 2 and 3 become
	// itemIds [1,2,3], and an empty list sends an empty array.
	track("items", listener, "itemIds", new JSONArray(itemIds));
    }

    /**
     * Tracks an item detail view.
     * 
     * @param itemId
     *            Item id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItemViewDetail(final Long itemId,
	    final GamesPlatformListener listener) {
	// Item 9 gives POST tracks/itemViewDetail with itemId 9. It has the same shape as an item
	// click, and only the event name differs.
	track("itemViewDetail", listener, "itemId", itemId);
    }

    /**
     * Tracks an item click.
     * 
     * @param itemId
     *            Item id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItemClick(final Long itemId,
	    final GamesPlatformListener listener) {
	// Item 9 gives POST tracks/itemClick with itemId 9.
	track("itemClick", listener, "itemId", itemId);
    }

    /**
     * Tracks an item purchase.
     * 
     * @param itemId
     *            Item id.
     * @param quantity
     *            Quantity of the purchased item.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackItemPurchase(final Long itemId, final Long quantity,
	    final GamesPlatformListener listener) {
	// Item 5 and quantity 2 give POST tracks/itemPurchase with itemId 5 and quantity 2.
	track("itemPurchase", listener, "itemId", itemId, "quantity", quantity);
    }

    /**
     * Tracks the user's level.
     * 
     * @param level
     *            Level reached.
     * @param identification
     *            The item purchase id.
     * @param listener
     *            Listener instance to be notified.
     */
    public void trackAppUserLevel(final String level,
	    final Long identification, final GamesPlatformListener listener) {
	// The level goes as text and the identification as a Long, both under their own names.
	track("appUserLevel", listener, "level", level, "identification",
		identification);
    }

    /**
     * Sends a tracking event.
     * 
     * @param event
     *            Event name.
     * @param listener
     *            Listener instance to be notified.
     * @param namesAndValues
     *            The event's arguments, each name followed by its value.
     */
    private void track(final String event,
	    final GamesPlatformListener listener,
	    final Object... namesAndValues) {
	// namesAndValues must alternate a name then its value, as every caller above does. The event
	// name becomes the last path segment.
	RestServiceManager.getInstance().sendRequest("POST", "tracks/" + event,
		RestServiceManager.toJson(namesAndValues), listener);
    }

    /** Instance of the track manager. */
    private static TrackManager trackManager;
}
