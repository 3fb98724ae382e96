/*
 * Supplies a stable install id kept in Settings as the device id, creating one on first use so
 * that later calls return the same stored value.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.util.Option;

import java.util.UUID;

public final class NotificationsManager {

    public final IdGenerator idGenerator;
    public final Settings settings;

    public NotificationsManager(IdGenerator idGenerator, Settings settings) {
        this.idGenerator = idGenerator;
        this.settings = settings;
    }

    /**
     * When settings hold no value, a random UUID is generated, passed to setDeviceId and returned.
     */
    public String getOrCreateInstallId () {
        final Option<String> installId = settings.getDeviceId();
        if (installId.isEmpty()) {
            String generatedInstallId = UUID.randomUUID().toString();
            settings.setDeviceId(generatedInstallId);
            return generatedInstallId;
        }
        // A stored id already exists here, so nothing is written and that id is returned
        // unchanged.
        return installId.get();
    }
}
