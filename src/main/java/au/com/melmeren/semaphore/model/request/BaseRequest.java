package au.com.melmeren.semaphore.model.request;

import au.com.melmeren.util.Version;

import java.io.Serializable;

/**
 * Common part of every request sent to the server: who sends it and with which SDK version.
 */
public abstract class BaseRequest implements Serializable {
    private Serializable credentials;
    private Version version;

    public Serializable getCredentials() {
        return credentials;
    }

    public void setCredentials(Serializable credentials) {
        this.credentials = credentials;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
