package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.BDAuthenticationError;

/**
 * The same result as {@link AuthenticationListener}, under the names ServiceManagerWorker uses:
 * onAuthenticationFailed for onFailure and onAuthenticated for onSuccess.
 */
public interface AuthenticationCallback extends AuthenticationListener {
    void onAuthenticationFailed(BDAuthenticationError error);

    void onAuthenticated();

    @Override
    default void onFailure(BDAuthenticationError error) {
        onAuthenticationFailed(error);
    }

    @Override
    default void onSuccess() {
        onAuthenticated();
    }
}
