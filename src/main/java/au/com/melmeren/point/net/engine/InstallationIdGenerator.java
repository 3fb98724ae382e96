package au.com.melmeren.point.net.engine;

import java.util.UUID;

/**
 * Makes a new installation id, a random UUID in string form.
 */
class InstallationIdGenerator {
    String getID() {
        return UUID.randomUUID().toString();
    }
}
