package com.facebook.android;

/** Stand-in for the Facebook SDK's error of a dialog (see Facebook). */
public class DialogError extends Throwable {

    /**
     * Takes only a message, unlike the Facebook SDK's DialogError, which also takes an error code
     * and the failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
