package au.com.melmeren.web.api.model.authentication.credentials;

import java.io.Serializable;

/**
 * Identifies the sending device to the server. The API key is also reached as the app key and
 * the platform name as the secret; both names set and read the same value.
 */
public class Credentials implements Serializable {
    private String apiKey;
    private String platformName;
    private String packageName;
    private String userName;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAppKey() {
        return apiKey;
    }

    public void setAppKey(String appKey) {
        this.apiKey = appKey;
    }

    public String getPlatform() {
        return platformName;
    }

    public void setPlatform(String platform) {
        this.platformName = platform;
    }

    public String getSecret() {
        return platformName;
    }

    public void setSecret(String secret) {
        this.platformName = secret;
    }

    /**
     * The package name of the sending app; null until set.
     */
    public String getAppToken() {
        return packageName;
    }

    public String getUserName() {
        return userName;
    }
}
