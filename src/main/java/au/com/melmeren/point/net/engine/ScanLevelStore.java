/*
 * Holds the beacon scan level in a static field, so every instance reads and writes one shared
 * value, starting at LOW.
 */
package au.com.melmeren.point.net.engine;

/**
 * State holder for the beacon scan level.
 */
class ScanLevelStore {

    private static ScanLevel level = ScanLevel.LOW;

    public ScanLevel getLevel() {
        return level;
    }

    public void setLevel(ScanLevel level) {
        ScanLevelStore.level = level;
    }

    /**
     * If setLevel stored null, this throws a NullPointerException.
     */
    public boolean isLevel(ScanLevel level) {
        return ScanLevelStore.level.equals(level);
    }
}
