package com.calravik.retail.android.internal.exceptions;

/**
 * A request or response body that could not be written or read.
 */
public final class MarshallerException extends RuntimeException {

    public MarshallerException(Throwable cause) {
        super(cause);
    }
}
