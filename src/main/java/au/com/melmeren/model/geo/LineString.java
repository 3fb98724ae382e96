/*
 * Models an open polyline over the vertex list it inherits from Polygonal. Unlike Polygonal's
 * closed ring, its GeoJSON coordinates are the vertices as they stand, with no closing repeat.
 * Reading them back takes a flat list of [longitude, latitude] pairs. The start and end accessors
 * address the first and last vertices, and the setters grow the list when it is too short.
 */
package au.com.melmeren.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents simple set of coordinates for describing the geometry of a line.
 */
public final class LineString extends Polygonal implements Parcelable {

  public LineString() {
    typeName = "lineString";
  }

  public LineString(Point start, Point end) {
    vertices.add(start);
    vertices.add(end);

    typeName = "lineString";
  }

  /**
   * The parcel holds every vertex as a typed Point array.
   */
  public static final Creator<LineString> CREATOR = new Creator<LineString>() {
    @Override
    public LineString createFromParcel(Parcel source) {
      LineString lineString = new LineString();
      // Arrays.asList is fixed-size, so it is copied into an ArrayList that addVertex and setEnd
      // can still grow.
      lineString.setVertices(new ArrayList<>(Arrays.asList(source.createTypedArray(Point.CREATOR))));
      return lineString;
    }

    @Override
    public LineString[] newArray(int size) {
      return new LineString[size];
    }
  };
  private static Point parsePoint(List arrayCoords) {
    // GeoJSON positions are [longitude, latitude], so index 1 becomes the latitude; both values
    // must already be Double instances, or the cast fails.
    return new Point((Double)arrayCoords.get(1), (Double)arrayCoords.get(0));
  }
  public Point getEnd() {
    // The last vertex; with no vertices this get fails.
    return vertices.get(vertices.size()-1);
  }

  @Override
  @BeanProperty.Profiles
  public List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter) {
    List<Point> coords = new ArrayList<>(vertices);
    return geoConverter.toCoordinates(coords);
  }

  @Override
  public GeoJsonEncoder.GeoJsonType getGeoJSONType() {
    return GeoJsonEncoder.GeoJsonType.LineString;
  }

  public Point getStart() {
    return vertices.get(0);
  }

  public void setEnd(Point end) {
    // With zero or one vertex the end is appended, so a one-vertex line keeps its start; on an
    // empty line the new vertex becomes both start and end.
    if (vertices.size() <= 1)
      vertices.add(end);
    else
      vertices.set(vertices.size()-1, end);
  }

  @Override
  @BeanProperty.Profiles
  public void setGeoJSONCoordinates(List<Object> remoteSource) {
    List<Point> coordinates = new ArrayList<Point>();
    for (Object obj : remoteSource) {
      List arrayCoords = (List)obj;
      if (arrayCoords.size() != 2)
        throw new IllegalArgumentException("coordinates must contain exactly 2 items");
      Point point = parsePoint(arrayCoords);
      coordinates.add(point);
    }
    // Going through setVertices also clears the cached bounding box.
    setVertices(coordinates);
  }

  public void setStart(Point start) {
    // On an empty list the start is appended; otherwise it replaces the first vertex.
    if (vertices.size() == 0)
      vertices.add(start);
    else
      vertices.set(0,start);
  }

  @Override
  public String toString() {
      return "LineString{" +
              "vertices=" + vertices +
              '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedArray(vertices.toArray(new Point[0]), flags);
  }
}
