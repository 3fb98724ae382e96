/*
 * Immutable settings for sending region-exit data: an enabled flag, a target url, retry on
 * failure, a token, a timeout in seconds and a verbose flag, all stored as given.
 */
package com.calravik.retail.android.internal.config;

public final class DeliverySettings {
    public final boolean enabled;
    public final String url;
    public final boolean retryOnFailure;
    public final String token;
    public final int timeoutSeconds;
    public final boolean verbose;

    public DeliverySettings(
            boolean enabled, String url, boolean retryOnFailure,
            String token, int timeoutSeconds, boolean verbose) {
        this.enabled = enabled;
        this.url = url;
        this.retryOnFailure = retryOnFailure;
        this.token = token;
        this.timeoutSeconds = timeoutSeconds;
        this.verbose = verbose;
    }
}
