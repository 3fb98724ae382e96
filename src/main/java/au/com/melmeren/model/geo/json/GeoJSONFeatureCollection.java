package au.com.melmeren.model.geo.json;

import au.com.melmeren.util.CaseUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collection of Features
 */
public final class GeoJSONFeatureCollection<TF extends IGeoJSONFeature> extends AbstractCollection<TF> implements IGeoJSONFeatureCollection<TF> {

    /**
     * Index of features that have a non-blank ID. Features without an ID are kept only in the
     * list, so they are never found by getById.
     */
    private final Map<String, TF> featuresById = new HashMap<String, TF>();
    /**
     * Holds every feature in insertion order. Iteration and size() both come from this list.
     */
    private final List<TF> features = new ArrayList<TF>();

    /**
     * @param id the identifier of the feature you want to retrieve
     * @return the feature with the given id or null if not found
     */
    public TF getById(String id) {
        return featuresById.get(id);
    }

    /**
     * @return an iterator over the features in the collection
     */
    @Override
    public Iterator<TF> iterator() {
        final Iterator<TF> it = features.iterator();
        return new Iterator<TF>() {
            private TF last;

            public boolean hasNext() {
                return it.hasNext();
            }

            public TF next() {
                last = it.next();
                return last;
            }

            public void remove() {
                it.remove();
                String id = last.getID();
                if (!CaseUtil.isBlank(id) && featuresById.get(id) == last) {
                    featuresById.remove(id);
                }
            }
        };
    }

    /**
     * @return the number of features in the collection
     */
    @Override
    public int size() {
        return features.size();
    }

    /**
     * Add a feature to the collection
     * <p>
     * If the input feature has no ID, it will be added.
     * <p>
     * If the input feature has an ID that is already in the collection, <br/>
     * the feature is not added, and if the feature is not the same object as <br/>
     * what is in the collection, it is substituted.
     * @param feature feature to add
     * @return <code>true</code> if the feature was added or swapped out for <br/>
     * another object; <code>false</code> otherwise
     */
    @Override
    public boolean add(TF feature) {

        boolean added = true;

        String id = feature.getID();
        boolean hasNoId = CaseUtil.isBlank(id);

        // Blank IDs are never checked for duplicates, so adding the same ID-less feature twice
        // lists it twice.
        if (hasNoId) {
            features.add(feature);
        } else {
            // The map is updated first, so it always points at the newest object for an ID. A
            // replaced object is moved to the end of the list; it does not keep its old position.
            IGeoJSONFeature existing = featuresById.put(id, feature);
            if (existing == null) {
                features.add(feature);
            } else if (existing == feature) {
                // The same instance is already stored, so nothing changes.
                added = false;
            } else {
                features.remove(existing);
                features.add(feature);
            }
        }

        return added;
    }

}
