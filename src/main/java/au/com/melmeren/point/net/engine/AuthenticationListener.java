package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.BDAuthenticationError;

/**
 * Result of the global config fetch that authenticates a project. onFailure receives a rejected
 * project id, onAuthenticationError any other failure, and onSuccess follows the storing of the
 * service URLs.
 */
public interface AuthenticationListener {
    void onFailure(BDAuthenticationError error);

    void onAuthenticationError(BDAuthenticationError error);

    void onSuccess();
}
