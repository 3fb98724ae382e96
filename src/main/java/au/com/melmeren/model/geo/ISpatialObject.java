package au.com.melmeren.model.geo;

/**
 * An object placed in space through a geometry, such as a fence or a beacon.
 */
public interface ISpatialObject {
    Geometry getGeometry();
}
