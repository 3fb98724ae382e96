/*
 * Holds geometries of one type and answers spatial queries through a GeometryMetric fixed at
 * construction. Each query walks the whole list and asks the metric for a distance, containment or
 * intersection test. It keeps only geometries that the optional filter accepts; setFilter can
 * replace that filter at any time, or clear it with null. Storage is a copy-on-write list, so each
 * query iterates a snapshot and a concurrent add or clear never disturbs a running loop.
 */
package au.com.melmeren.process.geo.collection;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.net.engine.Logger;
import au.com.melmeren.process.geo.metrics.GeometryMetric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection of geometry objects.  Allows retrieval of interesting subsets within
 * the context of a given metric.
 */
public class GeometryCollection <TG extends Geometry> implements Iterable<TG> {
    /**
     * Every add, addAll or clear copies the backing array, which favours many reads over few
     * writes.
     */
    private final List<TG> geometries = new CopyOnWriteArrayList<>();
    private final GeometryMetric<?> metric;
    private GeometryFilter filter;

    public GeometryCollection(GeometryMetric<?> metric) {
        this.metric = metric;
    }

    private boolean passesFilter(Geometry geometry) {
        if (filter == null) {
            return true;
        } else {
            return filter.accept(geometry);
        }
    }

    public void add(TG geometry) {
        geometries.add(geometry);
    }

    /**
     * Get the closest geometry to a given geometry using the collection's metric.
     *
     * @param to a geometry
     * @return the closest geometry
     */
    public TG nearest(Geometry to) {
        // first stays true until some geometry passes the filter, so the first accepted one is
        // taken whatever its distance. Later ones replace it only when strictly closer, so on a
        // tie the earlier one wins. Returns null when the list is empty or nothing passes.
        boolean first = true;
        TG nearest = null;
        double nearestDistance = 0.0;
        for (TG geometry : geometries) {
            double distance = Math.abs(metric.distance(geometry, to));
            if (first || distance < nearestDistance) {
                if (passesFilter(geometry)) {
                    nearest = geometry;
                    nearestDistance = distance;
                    first = false;
                }
            }
        }
        return nearest;
    }

    public Collection<TG> findContaining(Geometry to) {
        // A HashSet merges geometries that are equal by equals and has no order. It is empty, not
        // null, when nothing matches.
        Collection<TG> contained = new HashSet<>();
        for (TG geometry : geometries) {
            if (metric.contains(geometry, to) && passesFilter(geometry)) {
                contained.add(geometry);
            }
        }
        return contained;
    }

    public void clear() {
        geometries.clear();
    }

    @Override
    public Iterator<TG> iterator() {
        return geometries.iterator();
    }

    public int size() {
        return geometries.size();
    }

    public void addAll(Collection<TG> geometries) {
        this.geometries.addAll(geometries);
    }

    public Collection<TG> findIntersecting(Geometry to,  Logger logger) {
        // Unlike findContaining, this stays null when nothing intersects, so callers must check
        // for null. The list it builds keeps order and duplicates.
        Collection<TG> contained = null;
        for (TG geometry : geometries) {
            boolean bIntersect = metric.intersects(geometry, to);
            if (bIntersect && passesFilter(geometry)) {
                if (contained == null) {
                    contained = new ArrayList<>();
                }
                // A null logger just skips logging.
                if(logger != null){
                    logger.log("Intersected geometry: "+ to.toString(), true, true);
                }
                contained.add(geometry);
            }
        }
        return contained;
    }

    public void setFilter(GeometryFilter filter) {
        this.filter = filter;
    }

}
