/*
 * Holds the ordered, mutable vertex list shared by the polygonal shapes, and converts it to a
 * single closed GeoJSON ring and back. Writing appends the first vertex again to close the ring.
 * Reading takes the first ring and drops its last position, so a round trip keeps the original
 * vertex count. A bounding box can be cached through setCachedBoundingBox, and setVertices and
 * setGeoJSONCoordinates clear it when they replace the list.
 */
package au.com.melmeren.model.geo;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.lang.Holder;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a polygonal shape
 */
public abstract class Polygonal extends Geometry implements IPolygonal,  IGeoJSONGeometry {

  protected List<Point> vertices = new ArrayList<Point>();

  public Polygonal() {
  }

  public Polygonal(Point... vertices) {
    Collections.addAll(this.vertices, vertices);
  }

  public Polygonal(double... doubleVertices) {
    // The flat array is read as latitude, longitude pairs, so an odd count throws. For example,
    // 1,2,3,4 gives the vertices 1,2 and 3,4, and an empty array gives no vertices.
    if ((doubleVertices.length & 1) == 0) {
      for (int i = 0 ; i < doubleVertices.length ; i+= 2) {
        addVertex(new Point(doubleVertices[i],doubleVertices[i+1]));
      }
    } else {
      throw new RuntimeException("Must be an even number of double values");
    }
  }

  public void enumerateVertices(IVertexHandler vertexHandler) {
    // The handler sets the holder to true to stop after the current vertex.
    final Holder<Boolean> isComplete = new Holder<>(false);
    for (Point vertex : vertices) {
      vertexHandler.handleVertex(vertex,isComplete);
      if (isComplete.getValue())
        break;
    }
  }

  public boolean isValid(Holder<String> invalidReason) {
    return true;
  }

  public void addVertex(Point vertex) {
    vertices.add(vertex);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof Polygonal == false) return false;

    Polygonal polygonal = (Polygonal) o;

    if (vertices != null ? !EqualityUtils.collectionsEqual(vertices, polygonal.vertices) : polygonal.vertices != null) { 
    	return false;
    }

    return true;
  }

  /**
   * Holds only what setCachedBoundingBox stored and is null until then; addVertex leaves it
   * unchanged.
   */
  private BoundingBox cachedBoundingBox = null;

  @BeanProperty.Profiles
  public BoundingBox getBoundingBox() {
    return cachedBoundingBox;
  }


  @Override
  public abstract GeoJsonEncoder.GeoJsonType getGeoJSONType();

  /**
   * For GeoJSON conversion
   */
  @BeanProperty.Profiles
  public List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter) {
    List<Point> coords = new ArrayList<>(vertices);
    // Repeating the first vertex closes the ring, so a triangle A, B, C is written as the single
    // ring [A, B, C, A]; with no vertices, get(0) throws.
    coords.add(vertices.get(0));
    List<Object> linesAndPoints = geoConverter.getEncoder().getNotation().newList();
    linesAndPoints.add(geoConverter.toCoordinates(coords));
    return linesAndPoints;
  }

  @BeanProperty.Profiles
  public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoConverter) {
    return null;
  }

  /** geometry vertices */
  public List<Point> getVertices() {
    // Returns the live list, not a copy, so changes made through it alter the shape without
    // clearing the cached box.
    return vertices;
  }

  public int getVerticesSize() {
    return vertices.size();
  }

  @Override
  public int hashCode() {
    int result = vertices != null ? vertices.hashCode() : 0;
    return result;
  }

  public void setCachedBoundingBox(BoundingBox boundingBox) {
    this.cachedBoundingBox = boundingBox;
  }

  @BeanProperty.Profiles
  public void setGeoJSONCoordinates(List<Object> coordinates) {
    List<Point> remotePoints = GeoJsonConverter.toPoints((List) coordinates.get(0));
    // Drops the closing position that getGeoJSONCoordinates appends; only the first ring is read.
    remotePoints.remove(remotePoints.size()-1);
    cachedBoundingBox = null;
    vertices = remotePoints;
  }

  @BeanProperty.Profiles
  public void setGeoJSONMetadata(Map<String, Object> geojson) {
  }

  public void setVertices(List<Point> vertices) {
    cachedBoundingBox = null;
    // Stores the caller's list itself, so later changes to that list show up in this shape.
    this.vertices = vertices;
  }
}
