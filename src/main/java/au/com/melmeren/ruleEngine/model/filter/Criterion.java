package au.com.melmeren.ruleEngine.model.filter;

import au.com.melmeren.model.geo.ISpatialObject;

/**
 * A filter that is tied to a spatial object, such as the fence of a fence filter or the beacon
 * of a beacon filter.
 */
public interface Criterion {
    ISpatialObject getSpatialObject();
}
