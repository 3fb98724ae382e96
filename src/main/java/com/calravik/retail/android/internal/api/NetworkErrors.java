package com.calravik.retail.android.internal.api;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Recognizes exception types that typically stem from connectivity problems.
 */
public final class NetworkErrors {

    /**
     * Checks if the given Throwable is one of the socket, timeout, unknown host or SSL exceptions.
     */
    public static boolean isNetworkError(Throwable th) {
        if (th == null) {
            return false;
        }

        // SocketTimeoutException is checked separately because it is not a SocketException
        // subclass; subclasses of all four match, but causes wrapped inside another exception are
        // not inspected.
        return th instanceof SocketException
                || th instanceof SocketTimeoutException
                || th instanceof UnknownHostException
                || th instanceof SSLException;
    }

}
