package au.com.melmeren.process.geo.collection;

import au.com.melmeren.model.geo.Geometry;

/**
 * Decides which geometries of a GeometryCollection take part in its searches.
 */
public interface GeometryFilter {
    /**
     * @return <code>true</code> to keep the geometry in the search result
     */
    boolean accept(Geometry geometry);
}
