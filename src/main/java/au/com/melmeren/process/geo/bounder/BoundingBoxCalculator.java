/*
 * Computes the bounding box of a geometry by handing it to a Point, Circle or Polygonal calculator
 * built with the shared GeoFunction; a BoundingBox is used as its own box.
 */
package au.com.melmeren.process.geo.bounder;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygonal;
import au.com.melmeren.process.geo.functions.GeoFunction;

public final class BoundingBoxCalculator {

    private GeoFunction geoFunctions = null;

    public BoundingBoxCalculator(GeoFunction geoFunctions_) {
        geoFunctions = geoFunctions_;
    }

    /**
     * Equivalent to calling the constructor.
     */
    public static BoundingBoxCalculator create(GeoFunction geoFunctions_) {
        BoundingBoxCalculator returnInstance = new BoundingBoxCalculator(geoFunctions_);
        return returnInstance;
    }

    /**
     * The checks run in order without else, so a geometry matching several types gets the last
     * match's result; null or an unhandled type returns null.
     */
    public BoundingBox getBoundingBox(Geometry geometry) {
        BoundingBox returnValue = null;


        if( geometry instanceof Point )
            returnValue = new PointBoundingBoxCalculator(geoFunctions).getBoundingBox( (Point)geometry );

        if( geometry instanceof Circle )
            returnValue = new CircleBoundingBoxCalculator(geoFunctions).getBoundingBox( (Circle)geometry );

        if( geometry instanceof Polygonal )
            returnValue =  new PolygonBoundingBoxCalculator(geoFunctions).getBoundingBox( (Polygonal)geometry );

        if( geometry instanceof BoundingBox )
            returnValue =  (BoundingBox)geometry;

        return returnValue;
    }

}
