package au.com.melmeren.model.geo.json;

import java.util.Collection;

/**
 * A collection of GeoJSON features that can be looked up by feature ID.
 */
public interface IGeoJSONFeatureCollection<TF extends IGeoJSONFeature> extends Collection<TF> {

    /**
     * @return the feature with the given ID, or null if there is none
     */
    TF getById(String id);
}
