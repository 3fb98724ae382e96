package au.com.melmeren.point.net.engine;

import android.os.Parcelable;

/**
 * Errors Superclass.
 * All errors subclass from this class.
 *
 */

public abstract class BDError implements Parcelable {

    /**
     * These are the values returned by getErrorCode(). Each subclass reports one fixed code; for
     * example, LocationServiceNotEnabledError returns 2. Callers compare them as plain ints, so
     * changing a number changes which error they match.
     */
    public static final int ERROR_CODE_GENERIC = 0;
    public static final int ERROR_CODE_NETWORK = 1;
    public static final int ERROR_CODE_LOCATION_SERVICE_NOT_ENABLED = 2;
    public static final int ERROR_CODE_AUTHENTICATION_ERROR = 3;
    public static final int ERROR_CODE_RULE_DOWNLOAD_ERROR = 4;
    public static final int ERROR_CODE_BLE_NOT_AVAILABLE = 5;
    public static final int ERROR_CODE_BLUETOOTH_NOT_ENABLED = 6;
    public static final int ERROR_CODE_LOCATION_SERVICE_PERMISSIONS = 7;
    public static final int ERROR_CODE_FOREGROUND_NOTIFICATION_NOT_SET = 8;
    public static final int ERROR_CODE_CUSTOM_METADATA_NOT_SET = 9;
    public static final int ERROR_CODE_DISK_FULL = 10;
    public static final int ERROR_CODE_INVALID_DESTINATION_ID = 11;
    public static final int ERROR_CODE_TEMPO_ALREADY_RUNNING = 12;
    public static final int ERROR_CODE_REMOTE_CONFIG_ERROR = 13;
    public static final int ERROR_CODE_GEO_TRIGGER_ERROR = 14;
    public static final int ERROR_CODE_TEMPO_ERROR = 15;


    /**
     * The Reason for the Error
     * @return String description
     */
    public abstract String getReason();

    /**
     * Checks for Error Severity
     * @return boolean true if fatal; false otherwise.
     */
    public abstract boolean isFatal();

    /**
     * The Error's code
     * @return int error code
     */
    public abstract int getErrorCode();

}
