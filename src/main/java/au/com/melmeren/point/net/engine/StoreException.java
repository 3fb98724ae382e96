package au.com.melmeren.point.net.engine;

/**
 * Thrown when ZoneDatabase cannot store a row.
 */
class StoreException extends Exception {
    StoreException(String message) {
        super(message);
    }
}
