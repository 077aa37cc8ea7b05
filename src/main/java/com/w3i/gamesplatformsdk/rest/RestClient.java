/*
 * Performs one blocking HTTP exchange with HttpURLConnection. An optional UTF-8 JSON body goes
 * out, and the whole response is read back as UTF-8 text. Statuses outside 2xx become an
 * IOException. RestServiceManager calls it from worker threads.
 */
package com.w3i.gamesplatformsdk.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes HTTP exchanges with the Games Platform service.
 * 
 */
public class RestClient {
    /**
     * Sends one request and reads its response.
     * 
     * @param method
     *            HTTP method.
     * @param url
     *            Request URL.
     * @param body
     *            JSON body to send, or null to send none.
     * @return Text of the response.
     * @throws IOException
     *             When the exchange fails or the status is outside 2xx; the
     *             message then carries the status and the response text.
     */
    public String execute(final String method, final URL url,
	    final String body) throws IOException {
	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	try {
	    connection.setRequestMethod(method);
	    connection.setRequestProperty("Accept", "application/json");
	    // With no body, doOutput stays off and no Content-Type is set, so the request carries only
	    // the Accept header.
	    if (body != null) {
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
			"application/json; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		// Closing the output stream finishes the body before the response code is read.
		out.close();
	    }
	    int status = connection.getResponseCode();
	    // For example, 204 counts as a success and 404 as a failure. A failure reads the error
	    // stream so its text lands in the exception message, e.g. "404: {...}".
	    boolean success = status >= 200 && status < 300;
	    String text = read(success ? connection.getInputStream()
		    : connection.getErrorStream());
	    if (!success) {
		throw new IOException(status + ": " + text);
	    }
	    return text;
	} finally {
	    // Runs on success and on failure alike, releasing the connection.
	    connection.disconnect();
	}
    }

    /**
     * Reads a stream to its end.
     * 
     * @param in
     *            Stream to read, may be null.
     * @return The text read.
     * @throws IOException
     *             When reading fails.
     */
    private static String read(final InputStream in) throws IOException {
	// getErrorStream can be null when the server sent no body, which then reads as empty text.
	if (in == null) {
	    return "";
	}
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buffer = new byte[4096];
	for (int n; (n = in.read(buffer)) != -1;) {
	    out.write(buffer, 0, n);
	}
	in.close();
	return out.toString("UTF-8");
    }
}
