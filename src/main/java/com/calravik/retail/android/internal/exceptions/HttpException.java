package com.calravik.retail.android.internal.exceptions;

import com.calravik.retail.android.internal.util.Option;

/**
 * A request to the client API that the server refused or answered with an error.
 */
public final class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    /**
     * Same layout as the message HttpClient builds from the X-Plot-ErrorCode and
     * X-Plot-ErrorMessage headers: "Acme error: code - message".
     */
    public static String buildMessage(Option<String> errorMessage, Option<String> errorCode) {
        return "Acme error: " + errorCode.getOrElse("unknown") + " - " + errorMessage.getOrElse("unknown");
    }
}
