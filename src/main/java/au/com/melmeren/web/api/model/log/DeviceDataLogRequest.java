package au.com.melmeren.web.api.model.log;

import au.com.melmeren.application.model.log.RemoteDeviceDataLogEntry;
import au.com.melmeren.semaphore.model.request.BaseRequest;

/**
 * Sends one device log entry, such as a crash report, to the server.
 */
public class DeviceDataLogRequest extends BaseRequest {
    private RemoteDeviceDataLogEntry entry;

    public RemoteDeviceDataLogEntry getEntry() {
        return entry;
    }

    public void setEntry(RemoteDeviceDataLogEntry entry) {
        this.entry = entry;
    }
}
