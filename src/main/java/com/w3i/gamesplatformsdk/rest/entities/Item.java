/*
 * Wraps a store item from the service's JSON, keeping only its Google Play product id.
 */
package com.w3i.gamesplatformsdk.rest.entities;

import org.json.JSONObject;

/**
 * A store item, as the Games Platform service describes it.
 * 
 */
public class Item {
    /**
     * Builds the item from the service's JSON.
     * 
     * @param json
     *            The item's JSON.
     */
    public Item(final JSONObject json) {
	// The null fallback makes a missing androidProductId read as null rather than as text.
	androidProductId = json.optString("androidProductId", null);
    }

    /**
     * Retrieves the Google Play product id of the item.
     * 
     * @return The product id.
     */
    public String getAndroidProductId() {
	return androidProductId;
    }

    /** Google Play product id. */
    private final String androidProductId;
}
