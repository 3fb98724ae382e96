// Stand-in for the Awareness LocationFence, which no registry serves: builds circular location
// fences that fire on entering or on exiting. Each is a plain value object holding its centre,
// radius (metres) and transition.
package com.google.android.gms.awareness.fence;

/**
 * In this stub a location fence is only a value compared by transition, centre and radius, and
 * nothing ever evaluates it, whereas the library's fences are checked by Play services and fire on
 * the transition.
 */
public final class LocationFence extends AwarenessFence {
  private static final int ENTERING = 1;
  private static final int EXITING = 2;

  private final int transition;
  private final double latitude;
  private final double longitude;
  private final double radius;

  private LocationFence(int transition, double latitude, double longitude, double radius) {
    this.transition = transition;
    this.latitude = latitude;
    this.longitude = longitude;
    this.radius = radius;
  }

  public static AwarenessFence entering(double latitude, double longitude, double radius) {
    return new LocationFence(ENTERING, latitude, longitude, radius);
  }

  public static AwarenessFence exiting(double latitude, double longitude, double radius) {
    return new LocationFence(EXITING, latitude, longitude, radius);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LocationFence)) {
      return false;
    }
    LocationFence other = (LocationFence) o;
    return transition == other.transition
        && Double.compare(latitude, other.latitude) == 0
        && Double.compare(longitude, other.longitude) == 0
        && Double.compare(radius, other.radius) == 0;
  }

  @Override
  public int hashCode() {
    int h = transition;
    h = 31 * h + Double.hashCode(latitude);
    h = 31 * h + Double.hashCode(longitude);
    return 31 * h + Double.hashCode(radius);
  }

  @Override
  public String toString() {
    return (transition == ENTERING ? "entering(" : "exiting(") + latitude + ", " + longitude + ", " + radius + ")";
  }
}
