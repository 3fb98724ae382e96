package au.com.melmeren.point.net.engine;

/**
 * Constants of the SDK's own SQLite store, "bluedot.db".
 */
final class Constants {
    /**
     * Schema version of bluedot.db; ZoneDatabaseHelper rebuilds the tables when it changes.
     */
    static final int DATABASE_VERSION = 1;

    private Constants() {
    }
}
