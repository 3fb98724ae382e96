/*
 * Models a circle as a center Point plus a radius in meters, and exports it to GeoJSON as a
 * Polygon ring of 16 points sampled around the edge, with the first repeated to close it. A ring
 * cannot carry the radius, so the center and radius also go into the metadata map.
 * setGeoJSONMetadata rebuilds the circle from that map alone, and setGeoJSONCoordinates ignores
 * the ring. Parcels carry the center, then the radius.
 */
package au.com.melmeren.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Circle extends Geometry implements IGeoJSONGeometry {

  private Point center;
  private double radius;

  public Circle() {
    // Uses the shared Point.Origin instance itself as the center, not a copy.
    this(Point.Origin, 0);
  }

  public Circle(Point center, double radius) {
    typeName = "circle";
    setCenter(center);
    setRadius(radius);
  }

  public Circle(double latitude, double longitude, double radius) {
    this(new Point(latitude,longitude),radius);
  }


  public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {
    public Circle createFromParcel(Parcel in) {
      // Reads in the same order as writeToParcel: center, then radius.
      Point center = in.readParcelable(Point.class.getClassLoader());
      double radius = in.readDouble();
      return new Circle(center,radius);
    }

    public Circle[] newArray(int size) {
      return new Circle[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(center,flags);
    dest.writeDouble(radius);
  }

  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Circle == false) {
      return false;
    }
    Circle other = (Circle)o;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which is
    // consistent with the doubleToLongBits hash.
    if (Double.compare(other.radius,radius) != 0) {
      return false;
    }
    return center.equals(other.center);
  }

  public Point getCenter() {
    return center;
  }

  @Override
  @BeanProperty.Profiles
  public List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter) {
    List<Point> points = new ArrayList<>();
    Point firstPoint = null;
    Point point;
    double step;
    // Each step adds this amount to the bearing in radians, and 16 steps of it sum to 2π. The
    // points therefore go once around the circle, starting at bearing 0, which destinationPoint
    // treats as due north.
    for(int counter = 0; counter < 16; counter++){
      step = counter * 0.39269908169872414;
      point = destinationPoint(center,step,radius);
      points.add(point);
      if (counter == 0){
        firstPoint = point;
      }
    }
    if (firstPoint != null){
      // Appending the first point again closes the ring: 16 distinct positions plus the repeat.
      points.add(firstPoint);
    }

    List<Object> coordinates = geoConverter.getEncoder().getNotation().newList();
    // The single ring sits inside an outer list, which gives the Polygon coordinate shape.
    coordinates.add(geoConverter.toCoordinates(points));

    return coordinates;
  }

  @Override
  @BeanProperty.Profiles
  public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoConverter) {
    Map<String, Object> map = geoConverter.getEncoder().getNotation().newMap();
    map.put("center", geoConverter.pointToCoordinate(center));
    map.put("radius", radius);
    return map;
  }

  @Override
  public GeoJsonEncoder.GeoJsonType getGeoJSONType() {
    return GeoJsonEncoder.GeoJsonType.Polygon;
  }

  public double getRadius() {
    return radius;
  }

  @Override
  public int hashCode() {
    long temp;
    temp = Double.doubleToLongBits(radius);
    int result = (int) (temp ^ (temp >>> 32));
    result = 31 * result + center.hashCode();
    return result;
  }

  public void setCenter(Point center) {
    this.center = center;
  }

  @Override
  @BeanProperty.Profiles
  public void setGeoJSONCoordinates(List<Object> remoteSource) {
    //do nothing
  }

  @Override
  @BeanProperty.Profiles
  public void setGeoJSONMetadata(Map<String, Object> geojson) {
    // Expects the keys that getGeoJSONMetadata writes: center as a coordinate list, and radius as
    // any Number.
    center = GeoJsonConverter.toPoint((List)geojson.get("center"));
    radius = ((Number)geojson.get("radius")).doubleValue();
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  @Override
  public String toString() {
    return "Circle{" +
        "radius=" + radius +
        ", center=" + center +
        '}';
  }

  private Point destinationPoint(Point source, double bearing, double range) {
    double earthRadius = 6371000;
    double latSource = Math.toRadians(source.getLatitude());
    double lonSource = Math.toRadians(source.getLongitude());

    // Spherical destination formula: range divided by earthRadius is the angular distance in
    // radians, and cos(bearing) makes bearing 0 head north. For example, from 0,0 with bearing 0
    // and range 111195 m the angle is about 0.017453 rad, so the latitude comes out near 1 degree
    // and the longitude stays 0.
    double latDiff = Math.sin(latSource) * Math.cos(range / earthRadius)
            + Math.cos(latSource) * Math.sin(range / earthRadius) * Math.cos(bearing);

    double latDestination = Math.asin(latDiff);

    double lonDiff = Math.sin(bearing) * Math.sin(range / earthRadius) * Math.cos(latSource);
    double lonDest = Math.cos(range / earthRadius) - Math.sin(latSource) * Math.sin(latDestination);

    // atan2 gives the longitude change with the correct sign for eastward and westward bearings.
    double longDestination = lonSource + Math.atan2(lonDiff, lonDest);

    return new Point(Math.toDegrees(latDestination), Math.toDegrees(longDestination));
  }
}
