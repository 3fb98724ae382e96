package au.com.melmeren.application.model.log;

import au.com.melmeren.model.ManagedObject;
import au.com.melmeren.model.Status;
import au.com.melmeren.model.geo.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a log entry for remote device data.
 */
public final class RemoteDeviceDataLogEntry extends ManagedObject implements Serializable {

    private String apiKey;

    private String backLightStatus;

    private String batteryStatus;

    private String debugLog;

    private String deviceType;

    private String exceptionTraceLog;

    private Location geoLocation;

    private String installationRef;

    private String locationMethod;

    private String osVersion;

    private String packageName;

    private String platform;

    private String sdkVersion;

    private String speed;

    /**
     * Every entry starts as ACTIVE. State takes part in equals and hashCode like the other fields.
     */
    private Status state = Status.ACTIVE;

    private Date timeStamp;

    private String userName;

    /**
     * Compares every field, including state. The exact-class check below behaves like instanceof
     * here because the class is final.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        // A null argument gives a null class, so the comparison below returns false for null
        // without a separate check.
        Class c = (o == null) ? null : o.getClass();

        if(RemoteDeviceDataLogEntry.class != c) {
            return false;
        }

        // Fields inherited from ManagedObject must match first, and its hash seeds the result in
        // hashCode, so the two methods stay consistent.
        if(!super.equals(o)) {
            return false;
        }

        RemoteDeviceDataLogEntry entry = (RemoteDeviceDataLogEntry)o;

        if(timeStamp != null ? !timeStamp.equals(entry.timeStamp) : entry.timeStamp != null) {
            return false;
        }

        if(geoLocation != null ? !geoLocation.equals(entry.geoLocation) : entry.geoLocation != null) {
            return false;
        }

        if(apiKey != null ? !apiKey.equals(entry.apiKey) : entry.apiKey != null) {
            return false;
        }

        if(packageName != null ? !packageName.equals(entry.packageName) : entry.packageName != null) {
            return false;
        }

        if(installationRef != null ? !installationRef.equals(entry.installationRef) : entry.installationRef != null) {
            return false;
        }

        if(locationMethod != null ? !locationMethod.equals(entry.locationMethod) : entry.locationMethod != null) {
            return false;
        }

        if(batteryStatus != null ? !batteryStatus.equals(entry.batteryStatus) : entry.batteryStatus != null) {
            return false;
        }

        if(userName != null ? !userName.equals(entry.userName) : entry.userName != null) {
            return false;
        }

        if(backLightStatus != null ? !backLightStatus.equals(entry.backLightStatus) : entry.backLightStatus != null) {
            return false;
        }

        if(platform != null ? !platform.equals(entry.platform) : entry.platform != null) {
            return false;
        }

        if(speed != null ? !speed.equals(entry.speed) : entry.speed != null) {
            return false;
        }

        if(deviceType != null ? !deviceType.equals(entry.deviceType) : entry.deviceType != null) {
            return false;
        }

        if(osVersion != null ? !osVersion.equals(entry.osVersion) : entry.osVersion != null) {
            return false;
        }

        if(sdkVersion != null ? !sdkVersion.equals(entry.sdkVersion) : entry.sdkVersion != null) {
            return false;
        }

        if(
            exceptionTraceLog != null
                ? !exceptionTraceLog.equals(entry.exceptionTraceLog)

                : entry.exceptionTraceLog != null
        ) {

            return false;
        }

        if(state != null ? !state.equals(entry.state) : entry.state != null) {
            return false;
        }

        if(debugLog != null ? !debugLog.equals(entry.debugLog) : entry.debugLog != null) {
            return false;
        }

        return true;
    }

    /**
     * Accessor for field apiKey.
     *
     * @return the apiKey
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Accessor for field backLightStatus.
     *
     * @return the backLightStatus
     */
    public String getBackLightStatus() {
        return backLightStatus;
    }

    /**
     * Accessor for field batteryStatus.
     *
     * @return the batteryStatus
     */
    public String getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Accessor for field debugLog.
     *
     * @return the debugLog
     */
    public String getDebugLog() {
        return debugLog;
    }

    /**
     * Accessor for field deviceType.
     *
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Accessor for field exceptionTraceLog.
     *
     * @return the exceptionTraceLog
     */
    public String getExceptionTraceLog() {
        return exceptionTraceLog;
    }

    /**
     * Accessor for field geoLocation.
     *
     * @return the geoLocation
     */
    public Location getGeoLocation() {
        return geoLocation;
    }

    /**
     * Accessor for field installationRef.
     *
     * @return the installationRef
     */
    public String getInstallationRef() {
        return installationRef;
    }

    /**
     * Accessor for field locationMethod.
     *
     * @return the locationMethod
     */
    public String getLocationMethod() {
        return locationMethod;
    }

    /**
     * Accessor for field osVersion.
     *
     * @return the osVersion
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Accessor for field packageName.
     *
     * @return the packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Accessor for field platform.
     *
     * @return the platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Accessor for field sdkVersion.
     *
     * @return the sdkVersion
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Accessor for field speed.
     *
     * @return the speed
     */
    public String getSpeed() {
        return speed;
    }

    /**
     * Accessor for field timeStamp.
     *
     * @return the timeStamp
     */
    public Date getTimeStamp() {
        // Returns the stored Date itself, not a copy. Mutating it changes this entry's equality
        // and hash.
        return timeStamp;
    }

    /**
     * Accessor for field userName.
     *
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Hashes exactly the fields compared in equals, so add or remove a field in both places
     * together. Each step multiplies by 31 and adds the field's hash, wrapping silently on int
     * overflow. For example, a super hash of 7 and a null timeStamp give 31 * 7 + 0 = 217 after
     * the first step. Every setter changes a hashed field, so an entry changed while it is a
     * HashMap key or HashSet member will no longer be found under its old hash.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + (timeStamp != null ? timeStamp.hashCode() : 0);
        result = 31 * result + (geoLocation != null ? geoLocation.hashCode() : 0);

        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (installationRef != null ? installationRef.hashCode() : 0);
        result = 31 * result + (locationMethod != null ? locationMethod.hashCode() : 0);
        result = 31 * result + (batteryStatus != null ? batteryStatus.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (backLightStatus != null ? backLightStatus.hashCode() : 0);
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + (speed != null ? speed.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);

        result = 31 * result + (exceptionTraceLog != null ? exceptionTraceLog.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (debugLog != null ? debugLog.hashCode() : 0);

        return result;
    }

    /**
     * Mutator for field apiKey.
     *
     * @param apiKey the apiKey
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Mutator for field backLightStatus.
     *
     * @param backLightStatus the backLightStatus
     */
    public void setBackLightStatus(String backLightStatus) {
        this.backLightStatus = backLightStatus;
    }

    /**
     * Mutator for field batteryStatus.
     *
     * @param batteryStatus the batteryStatus
     */
    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    /**
     * Mutator for field debugLog.
     *
     * @param debugLog the debugLog
     */
    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * Mutator for field deviceType.
     *
     * @param deviceType the deviceType
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Mutator for field exceptionTraceLog.
     *
     * @param exceptionTraceLog the exceptionTraceLog
     */
    public void setExceptionTraceLog(String exceptionTraceLog) {
        this.exceptionTraceLog = exceptionTraceLog;
    }

    /**
     * Mutator for field geoLocation.
     *
     * @param geoLocation the geoLocation
     */
    public void setGeoLocation(Location geoLocation) {
        this.geoLocation = geoLocation;
    }

    /**
     * Mutator for field installationRef.
     *
     * @param installationRef the installationRef
     */
    public void setInstallationRef(String installationRef) {
        this.installationRef = installationRef;
    }

    /**
     * Mutator for field locationMethod.
     *
     * @param locationMethod the locationMethod
     */
    public void setLocationMethod(String locationMethod) {
        this.locationMethod = locationMethod;
    }

    /**
     * Mutator for field osVersion.
     *
     * @param osVersion the osVersion
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Mutator for field platform.
     *
     * @param platform the platform
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Mutator for field sdkVersion.
     *
     * @param sdkVersion the sdkVersion
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Mutator for field speed.
     *
     * @param speed the speed
     */
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * Mutator for field timeStamp.
     *
     * @param timeStamp the timeStamp
     */
    public void setTimeStamp(Date timeStamp) {
        // Keeps the caller's Date reference, so later changes to that Date show up in this entry's
        // equality and hash.
        this.timeStamp = timeStamp;
    }
}
