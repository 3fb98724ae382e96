/*
 * Models a latitude/longitude location, with spherical helpers for distance and metric offsets
 * based on an earth radius of 6371 km. GeoJSON positions are written and read longitude first,
 * while the constructor, parcels and toString use latitude first. The constructor and
 * setGeoJSONCoordinates store values as given; only setLongitude reduces the longitude modulo 360.
 */
package au.com.melmeren.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Represents a location given by latitude and longitude.
 */
public class Point extends Geometry implements Cloneable,  IGeoJSONGeometry, Serializable {
  private double latitude;
  private double longitude;

  /**
   * A single shared mutable instance; Circle's no-arg constructor stores it directly, so the
   * setters here would move every holder at once.
   */
  public static final Point Origin = new Point(0,0);

  public Point(double latitude, double longitude) {
    typeName = "Point";
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public Point() {
    this(0.0,0.0);
  }

  public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
    public Point createFromParcel(Parcel in) {
      double latitude = in.readDouble();
      double longitude = in.readDouble();
      return new Point(latitude,longitude);
    }

    public Point[] newArray(int size) {
      return new Point[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order, latitude then longitude, must match the reads in CREATOR.
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
  }

  public Object clone() {
    return new Point(latitude,longitude);
  }

  @BeanProperty.Profiles
  public List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter) {
    return geoConverter.pointToCoordinate(this);
  }

  @BeanProperty.Profiles
  public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoConverter) {
    return null;
  }

  @Override
  public GeoJsonEncoder.GeoJsonType getGeoJSONType() {
    return GeoJsonEncoder.GeoJsonType.Point;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /**
   * Given an X, Y offset in meters from the current point, calculate a new point
   * @param eastMeters offset to the east in meters
   * @param northMeters offset to the north in meters
   * @return the offset point
   */
  public Point getPointAtMetersOffset(float eastMeters, float northMeters) {
    double earthRadius = 6371e3;

    // Flat-earth approximation: meters divided by the earth radius give radians, which are then
    // converted to degrees. The east offset is also divided by the cosine of the current latitude.
    // Example: 1000 m north adds 1000/6371000 ≈ 0.000157 rad, about 0.009 degrees of latitude.
    double newLatitude = latitude + Math.toDegrees(northMeters / earthRadius);
    double newLongitude = longitude + Math.toDegrees(eastMeters / (Math.cos(latitude * Math.PI / 180) * earthRadius));

    return new Point(newLatitude, newLongitude);
  }

  public double[] getGeoJsonCoordinates() {
    double[] coords = new double[2];
    coords[0] = getLongitude();
    coords[1] = getLatitude();
    return coords;
  }

  /**
   * Calculate the distance between two Points using the 'Haversine' formula.
   * @param other the other point
   * @return distance to the other point in meters
   */
  public double getDistanceTo(Point other) {
    double radius = 6371000d; // meters (assuming perfect sphere)
    double dLat = Math.toRadians(getLatitude() - other.getLatitude());
    double dLon = Math.toRadians(getLongitude() - other.getLongitude());
    // Haversine: a is the squared half-chord and c the central angle. Example: from 0,0 to 0,1,
    // dLon ≈ 0.017453, a ≈ 0.0000762 and c ≈ 0.017453, which gives about 111195 m.
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(getLatitude())) * Math.cos(Math.toRadians(other.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.asin(Math.sqrt(a));

    return radius * c;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Point)) return false;
    Point point = (Point) o;
    if (Double.compare(point.latitude, latitude) != 0) return false;
    return Double.compare(point.longitude, longitude) == 0;
  }

  @Override
  public int hashCode() {
    // Hashes the same bits that equals compares through Double.compare, so equal Points get equal
    // hashes.
    long temp = Double.doubleToLongBits(longitude);
    int result = (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(latitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @BeanProperty.Profiles
  public void setGeoJSONCoordinates(List<Object> coordinates) {
    // GeoJSON order puts longitude at index 0. Both values must be Double instances, and they are
    // stored without the modulo that setLongitude applies.
    longitude = (Double)coordinates.get(0);
    latitude = (Double)coordinates.get(1);
  }

  @BeanProperty.Profiles
  public void setGeoJSONMetadata(Map<String, Object> geojson) {
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    // 360.0 is kept as it is, since 360 % 360 would give 0. Other values take Java's remainder,
    // which keeps the sign, so 370 becomes 10, -370 becomes -10 and 720 becomes 0.
    if (longitude == 360.0)
      this.longitude = 360.0;
    else
      this.longitude = longitude % 360.0;
  }

  @Override
  public String toString() {
    return latitude + "," + longitude;
  }
}
