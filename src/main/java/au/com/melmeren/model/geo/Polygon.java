package au.com.melmeren.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.process.geo.json.GeoJsonEncoder;

/**
 * A polygon a simple set of coordinates for defining a closed area on a map.
 */
public final class Polygon extends Polygonal {

  public Polygon() {
    typeName = "polygon";
  }

  public Polygon(Point... vertices) {
    super(vertices);
    typeName = "polygon";
  }

  /**
   * Values are read in pairs as latitude, longitude; an odd count throws.
   */
  public Polygon(double... vertices) {
    super(vertices);
    typeName = "polygon";
  }

  @Override
  public String toString() {
      return "Polygon{" +
              "vertices=" + vertices +
              '}';
  }

  @Override
  public GeoJsonEncoder.GeoJsonType getGeoJSONType() {
    // Typed as Polygon, since the coordinates inherited from Polygonal are one closed ring
    // inside an outer list.
    return GeoJsonEncoder.GeoJsonType.Polygon;
  }

  public static final Parcelable.Creator<Polygon> CREATOR = new Parcelable.Creator<Polygon>() {
    @Override
    public Polygon createFromParcel(Parcel source) {
      // All vertices travel as a typed Point array.
      Point[] vertices = source.createTypedArray(Point.CREATOR);
      return new Polygon(vertices);
    }

    @Override
    public Polygon[] newArray(int size) {
      return new Polygon[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedArray(vertices.toArray(new Point[0]),flags);
  }
}
