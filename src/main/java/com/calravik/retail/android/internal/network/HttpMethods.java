/*
 * Maps a method code to its HTTP verb name by switching on the zero-based index that
 * HttpMethodCodes derives from the code.
 */
package com.calravik.retail.android.internal.network;

/**
 * Names the HTTP verb of a method code from HttpMethodCodes (1..6).
 */
public final class HttpMethods {

    public static String toName(int method) {
        switch (HttpMethodCodes.toZeroBased(method)) {
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "HEAD";
            case 5:
                return "OPTIONS";
            default:
                // Any index outside 0 to 5 throws here, so no request is built without a verb.
                throw new IllegalArgumentException("Unknown method code " + method);
        }
    }
}
