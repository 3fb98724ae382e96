/*
 * Beacon scanning levels, from none through low to high.
 */
package au.com.melmeren.point.net.engine;

enum ScanLevel {
    NONE, LOW, HIGH;
}
