/*
 * Models a latitude/longitude rectangle stored as two corner Points, north-east and south-west,
 * and derives the other two corners and the four edge values from them. The edge setters change
 * those two stored Points in place, while getNorthWest and getSouthEast build fresh Points on each
 * call. For GeoJSON it writes a closed five-position Polygon ring, and it reads a box back from
 * the second and fourth positions of that ring. Android parcels carry the two corners in a fixed
 * order, north-east first.
 */
package au.com.melmeren.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.lang.Holder;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.process.geo.json.GeoJsonConverter;
import au.com.melmeren.process.geo.json.GeoJsonEncoder;
import au.com.melmeren.process.notation.Notation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a bounding box, eg. an area with top, left bottom and right boundaries.
 */
public class BoundingBox extends Geometry implements Cloneable,  IGeoJSONGeometry {

  /**
   * Holds the north edge as its latitude and the east edge as its longitude; getNorthEast and the
   * north and east setters work on this very instance.
   */
  private Point northEast;
  private Point southWest;

  public BoundingBox() {
    // All four edges are 0, so both corners start at 0,0 instead of null, and the getters and edge
    // setters can dereference them.
    this(0, 0, 0, 0);
  }

  public BoundingBox(Point northEast, Point southWest) {
    typeName = "boundingBox";
    this.northEast = northEast;
    this.southWest = southWest;
  }

  public BoundingBox(double north,double east,double south,double west) {
    // Arguments pair up as Point(latitude, longitude): north with east for one corner, south with
    // west for the other.
    this(new Point(north,east),new Point(south,west));
  }

  public static BoundingBox createGlobalBounds() {
    // Covers the whole globe: north 90, east 180, south -90, west -180.
    return new BoundingBox(90,180,-90,-180);
  }

  public static final Parcelable.Creator<BoundingBox> CREATOR = new Parcelable.Creator<BoundingBox>() {
    public BoundingBox createFromParcel(Parcel in) {
      // Reads must follow the order of writeToParcel, north-east then south-west, or the two
      // corners swap.
      Point northEast = in.readParcelable(Point.class.getClassLoader());
      Point southWest = in.readParcelable(Point.class.getClassLoader());
      return new BoundingBox(northEast,southWest);
    }

    public BoundingBox[] newArray(int size) {
      return new BoundingBox[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(northEast, flags);
    dest.writeParcelable(southWest,flags);
  }

  public Object clone() {
    // Clones both corners, so the copy and the original do not share the Points that the edge
    // setters change.
    return new BoundingBox((Point)northEast.clone(), (Point)southWest.clone());
  }

  public void enumerateVertices(IPolygonal.IVertexHandler handler) {
    // The handler sets this holder to true to stop the walk early; vertices arrive in getVertices
    // order: north-west, north-east, south-east, south-west.
    Holder<Boolean> isComplete=new Holder<Boolean>(false);
    for (Point p: getVertices()) {
      handler.handleVertex(p,isComplete);
      if (isComplete.getValue())
        break;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BoundingBox)) return false;

    BoundingBox that = (BoundingBox) o;

    // Null corners are compared without dereferencing them, matching the null handling in
    // hashCode.
    if (northEast != null ? !northEast.equals(that.northEast) : that.northEast != null) 
        return false;
    
    return southWest != null ? southWest.equals(that.southWest) : that.southWest == null;
  }

  @BeanProperty.Profiles
  public double getEast() {
    return northEast.getLongitude();
  }

  @Override
  public List<Object> getGeoJSONCoordinates(GeoJsonConverter geoConverter) {
    Notation notation = geoConverter.getEncoder().getNotation();
    List<Object> boundingBoxCoordinates= notation.newList();
    List<Object> lines = notation.newList();
    List<Object> coordinatesTopLeft = notation.newList();
    List<Object> coordinatesTopRight = notation.newList();
    List<Object> coordinatesBottomRight = notation.newList();
    List<Object> coordinatesBottomLeft = notation.newList();
    // These two corners are derived; together with the two stored corners they give the four
    // distinct ring positions.
    Point topLeft = this.getNorthWest();
    Point bottomRight = this.getSouthEast();

    // Each position is written longitude first, then latitude, as GeoJSON expects.
    coordinatesTopLeft.add(topLeft.getLongitude());
    coordinatesTopLeft.add(topLeft.getLatitude());
    coordinatesTopRight.add(northEast.getLongitude());
    coordinatesTopRight.add(northEast.getLatitude());
    coordinatesBottomRight.add(bottomRight.getLongitude());
    coordinatesBottomRight.add(bottomRight.getLatitude());
    coordinatesBottomLeft.add(southWest.getLongitude());
    coordinatesBottomLeft.add(southWest.getLatitude());
    
    lines.add(coordinatesTopLeft);
    lines.add(coordinatesTopRight);
    lines.add(coordinatesBottomRight);
    lines.add(coordinatesBottomLeft);
    // Repeating the top-left position closes the ring, so it holds five positions: top-left,
    // top-right, bottom-right, bottom-left, top-left.
    lines.add(coordinatesTopLeft);

    // Wrapping the ring in an outer list gives the Polygon shape: a list of rings that holds this
    // one ring.
    boundingBoxCoordinates.add(lines);

    return boundingBoxCoordinates;
  }

  @Override
  public Map<String, Object> getGeoJSONMetadata(GeoJsonConverter geoConverter) {
    // No extra properties are needed, because setGeoJSONCoordinates restores the box from the ring
    // alone.
    return null;
  }

  @Override
  public GeoJsonEncoder.GeoJsonType getGeoJSONType() {
    return GeoJsonEncoder.GeoJsonType.Polygon;
  }

  @BeanProperty.Profiles
  public double getNorth() {
    return northEast.getLatitude();
  }

  /** Returns north east corner */
  public Point getNorthEast() {
    return northEast;
  }
  /** Returns north west corner */
  public Point getNorthWest() {
    // Combines the north edge of northEast with the west edge of southWest into a new Point on
    // each call, so changing the returned Point leaves the box unchanged.
    double north = northEast.getLatitude();
    double west = southWest.getLongitude();

    return new Point(north,west);
  }

  @BeanProperty.Profiles
  public double getSouth() {
    return southWest.getLatitude();
  }

  /** Returns south east corner */
  public Point getSouthEast() {
    // Combines the south edge of southWest with the east edge of northEast into a new Point on
    // each call.
    double south = southWest.getLatitude();
    double east = northEast.getLongitude();

    return new Point(south,east);
  }
  /** Returns south west corner */
  public Point getSouthWest() {
    return southWest;
  }

  public List<Point> getVertices() {
    List<Point> result = new ArrayList();
    // The order runs clockwise from the top-left; only the north-east and south-west entries are
    // the stored instances.
    result.add(getNorthWest());
    result.add(getNorthEast());
    result.add(getSouthEast());
    result.add(getSouthWest());

    return result;
  }

  @BeanProperty.Profiles
  public double getWest() {
    return southWest.getLongitude();
  }

  @Override
  public int hashCode() {
    int result = northEast != null ? northEast.hashCode() : 0;
    result = 31 * result + (southWest != null ? southWest.hashCode() : 0);
    return result;
  }

  @BeanProperty.Profiles
  public void setEast(double east) {
    // Changes the stored corner in place, so any holder of the Point from getNorthEast sees the
    // new longitude, which Point.setLongitude reduces modulo 360.
    northEast.setLongitude(east);
  }

  @Override
  public void setGeoJSONCoordinates(List<Object> coordinates) {
    // Takes the first ring and reads position 1 (top-right, the north-east corner) and position 3
    // (bottom-left, the south-west corner), in the order getGeoJSONCoordinates writes them; the
    // other positions are ignored.
    List bbox = (List)coordinates.get(0);
    northEast = GeoJsonConverter.toPoint((List) bbox.get(1));
    southWest = GeoJsonConverter.toPoint((List)bbox.get(3));
  }

  @Override
  public void setGeoJSONMetadata(Map<String, Object> geojson) {
    //do nothing
  }

  @BeanProperty.Profiles
  public void setNorth(double north) {
    northEast.setLatitude(north);
  }

  public void setNorthEast(Point northEast) {
    this.northEast = northEast;
  }

  @BeanProperty.Profiles
  public void setSouth(double south) {
    southWest.setLatitude(south);
  }

  public void setSouthWest(Point southWest) {
    this.southWest = southWest;
  }

  @BeanProperty.Profiles
  public void setWest(double west) {
    southWest.setLongitude(west);
  }

  @Override
  public String toString() {
      return "BoundingBox{" +
              "northEast=" + northEast +
              ", southWest=" + southWest +
              '}';
  }
  
}
