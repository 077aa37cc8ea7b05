package com.w3i.gamesplatformsdk;

/**
 * Receives the outcome of a Games Platform SDK call. Both methods are always
 * called on the main thread.
 * 
 */
public interface GamesPlatformListener {
    /**
     * Called when the call succeeded.
     * 
     * @param result
     *            The answer: a <code>JSONObject</code>, a <code>JSONArray</code>,
     *            an entity built from it, or a Facebook dialog's values.
     */
    void onSuccess(Object result);

    /**
     * Called when the call failed or could not be made.
     * 
     * @param error
     *            Description of the error.
     */
    void onError(String error);
}
