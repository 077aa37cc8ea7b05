/*
 * Runs each request on a TaskManager worker thread, parses the reply with JSONTokener, and calls
 * the listener back on the main thread. An optional ResponseHandler converts the parsed value
 * first, also on the main thread. The single instance holds the normalized service URL and the
 * RestClient, so createInstance must run before any request. toJson builds request bodies from
 * name/value pairs.
 */
package com.w3i.gamesplatformsdk.rest;

import com.w3i.gamesplatformsdk.GamesPlatformListener;
import com.w3i.gamesplatformsdk.Log;
import com.w3i.gamesplatformsdk.TaskManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URL;

/**
 * Sends requests to the Games Platform service off the caller's thread and
 * hands the parsed answers to the listeners on the main thread.
 * 
 */
public final class RestServiceManager {
    /**
     * Works on a parsed answer on the main thread before the listener gets it.
     */
    public interface ResponseHandler {
	/**
	 * Handles the answer.
	 * 
	 * @param response
	 *            The parsed answer: a <code>JSONObject</code> or a
	 *            <code>JSONArray</code>.
	 * @return What the listener's onSuccess gets.
	 * @throws JSONException
	 *             When the answer is not of the expected form.
	 */
	Object handleResponse(Object response) throws JSONException;
    }

    /**
     * Singleton's private constructor.
     * 
     * @param serviceUrl
     *            Games Platform solution service URL.
     * @param restClient
     *            Client making the HTTP exchanges.
     */
    private RestServiceManager(final String serviceUrl,
	    final RestClient restClient) {
	this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl : serviceUrl
		+ "/";
	this.restClient = restClient;
    }

    /**
     * Creates the REST service manager singleton instance.
     * 
     * @param serviceUrl
     *            Games Platform solution service URL.
     * @param restClient
     *            Client making the HTTP exchanges.
     */
    public static synchronized void createInstance(final String serviceUrl,
	    final RestClient restClient) {
	// Only the first call's URL and client are used; later calls are ignored until
	// destroyInstance.
	if (restServiceManager == null) {
	    restServiceManager = new RestServiceManager(serviceUrl, restClient);
	}
    }

    /**
     * Clears the singleton instance.
     */
    public static synchronized void destroyInstance() {
	restServiceManager = null;
    }

    /**
     * Retrieves instance of the REST service manager.
     * 
     * @return Instance of the REST service manager.
     */
    public static RestServiceManager getInstance() {
	return restServiceManager;
    }

    /**
     * Sends a request and hands the parsed answer to the listener.
     * 
     * @param method
     *            HTTP method.
     * @param path
     *            Path relative to the service URL.
     * @param body
     *            JSON body, or null for none.
     * @param listener
     *            Listener instance to be notified.
     */
    public void sendRequest(final String method, final String path,
	    final Object body, final GamesPlatformListener listener) {
	sendRequest(method, path, body, null, listener);
    }

    /**
     * Sends a request; the parsed answer goes through the handler, on the
     * main thread, before the listener gets what the handler returns.
     * 
     * @param method
     *            HTTP method.
     * @param path
     *            Path relative to the service URL.
     * @param body
     *            JSON body, or null for none.
     * @param handler
     *            Handler of the answer, or null to hand it on as it is.
     * @param listener
     *            Listener instance to be notified.
     */
    public void sendRequest(final String method, final String path,
	    final Object body, final ResponseHandler handler,
	    final GamesPlatformListener listener) {
	final TaskManager taskManager = TaskManager.getInstance();
	// Everything inside runs on the worker thread, including building the URL, so a malformed URL
	// is reported to the listener like a failed request.
	taskManager.execute(new Runnable() {
	    public void run() {
		try {
		    Log.d(method + " " + path);
		    // nextValue gives a JSONObject or JSONArray for the usual answers, and a String,
		    // Number, Boolean or JSONObject.NULL for a bare literal. Text that is not JSON throws,
		    // and the error goes through notifyError.
		    final Object response = new JSONTokener(restClient.execute(
			    method, new URL(serviceUrl + path),
			    body == null ? null : body.toString())).nextValue();
		    taskManager.runOnMainThread(new Runnable() {
			public void run() {
			    try {
				listener.onSuccess(handler == null ? response
					: handler.handleResponse(response));
			    } catch (JSONException e) {
				// Only a JSONException from the handler reaches onError here. Other exceptions
				// from the handler or the listener are not caught in this runnable.
				listener.onError(e.getMessage());
			    }
			}
		    });
		} catch (Exception e) {
		    // An IOException from RestClient carries "status: text", so that text is the error
		    // message the listener receives.
		    taskManager.notifyError(listener, e.getMessage());
		}
	    }
	});
    }

    /**
     * Builds a JSON object from names and values; a null value is left out.
     * 
     * @param namesAndValues
     *            Each name followed by its value.
     * @return The JSON object.
     */
    public static JSONObject toJson(final Object... namesAndValues) {
	JSONObject json = new JSONObject();
	try {
	    // Names and values must come in pairs. An odd count reads past the end of the array and
	    // throws ArrayIndexOutOfBoundsException. A null value removes the name, as org.json's put
	    // does.
	    for (int i = 0; i < namesAndValues.length; i += 2) {
		json.put((String) namesAndValues[i], namesAndValues[i + 1]);
	    }
	} catch (JSONException e) {
	    // A JSONException, such as for a NaN or infinite Double, is rethrown unchecked, so callers
	    // need no try block.
	    throw new IllegalArgumentException(e);
	}
	return json;
    }

    /** Games Platform solution service URL, ending with a slash. */
    private final String serviceUrl;

    /** Client making the HTTP exchanges. */
    private final RestClient restClient;

    /** Instance of the REST service manager. */
    private static RestServiceManager restServiceManager;
}
