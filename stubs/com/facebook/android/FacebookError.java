/*
 * Only a message constructor exists here; the SDK's FacebookError also carries an error type and
 * code.
 */
package com.facebook.android;

/** Stand-in for the Facebook SDK's error of a Facebook call (see Facebook). */
public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
