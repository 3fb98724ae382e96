/*
 * Holds one measured position in mutable fields that the setters fill in; equals and hashCode read
 * the same four fields, so two Locations that compare equal also hash alike.
 */
package au.com.melmeren.model.geo;

import java.io.Serializable;

/**
 * A measured position: a point with its altitude and the accuracies of both, in meters.
 */
public class Location implements Serializable {
  private Point point;
  private double altitude;
  private double accuracy;
  private float altitudeAccuracy;

  public Point getPoint() {
    return point;
  }

  public void setPoint(Point point) {
    this.point = point;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public double getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(double accuracy) {
    this.accuracy = accuracy;
  }

  public float getAltitudeAccuracy() {
    return altitudeAccuracy;
  }

  public void setAltitudeAccuracy(float altitudeAccuracy) {
    this.altitudeAccuracy = altitudeAccuracy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Location)) return false;
    Location location = (Location) o;
    // Double.compare and Float.compare are used rather than ==, so NaN equals NaN and 0.0 differs
    // from -0.0, which matches the bit patterns hashed below.
    if (Double.compare(location.altitude, altitude) != 0) return false;
    if (Double.compare(location.accuracy, accuracy) != 0) return false;
    if (Float.compare(location.altitudeAccuracy, altitudeAccuracy) != 0) return false;
    return point != null ? point.equals(location.point) : location.point == null;
  }

  @Override
  public int hashCode() {
    // A null point counts as 0, each double is folded to an int by xoring its high and low 32
    // bits, and every field is mixed in with 31; a null point with all values zero hashes to 0.
    int result = point != null ? point.hashCode() : 0;
    long temp = Double.doubleToLongBits(altitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(accuracy);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + Float.floatToIntBits(altitudeAccuracy);
    return result;
  }

  @Override
  public String toString() {
    return "Location{" +
        "point=" + point +
        ", altitude=" + altitude +
        ", accuracy=" + accuracy +
        ", altitudeAccuracy=" + altitudeAccuracy +
        '}';
  }
}
