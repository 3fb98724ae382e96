package au.com.melmeren.application.model.geo;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.lang.EqualityUtils;
import au.com.melmeren.model.ManagedObject;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.json.IGeoJSONFeature;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.util.HashUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a geo fence.
 */
public final class Fence extends ManagedObject implements ISpatialObject, IGeoJSONFeature, Serializable {

    /**
     * The possible levels of accuracy for a fence.
     */
    public enum Accuracy {
        /**
         * Each constant's accuracy value equals its ordinal (Low 0, High 1). setGeoJSONProperties
         * indexes values() by that number, so keep declaration order and values matching when
         * adding constants.
         */
        Low(0), High(1);

        private int accuracy;

        private Accuracy(int accuracy) {
            this.accuracy = accuracy;
        }

        public int getAccuracy() {
            return accuracy;
        }
    }

    private Accuracy accuracy;

    private String applicationId;

    private String color;

    private String description;

    private Geometry geometry;

    private String name;

    /**
     * Constructs an instance.
     */
    public Fence() {

    }

    /**
     * Constructs an instance with a given id
     *
     * @param id the id of the object
     */
    public Fence(String id) {
        super(id);
    }

    /**
     * Constructs an instance with a given name and geometry.
     *
     * @param name     the name of the object
     * @param geometry the geometry of the object
     */
    public Fence(String name, Geometry geometry) {
        this.name = name;
        this.geometry = geometry;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        // An instanceof check is enough here because Fence is final, so no subclass can make
        // equals asymmetric.
        if(!(o instanceof Fence)) {
            return false;
        }

        if(!super.equals(o)) {
            return false;
        }

        Fence fence = (Fence)o;

        if(color != null ? !color.equals(fence.color) : fence.color != null) {
            return false;
        }

        if(description != null ? !description.equals(fence.description) : fence.description != null) {
            return false;
        }

        // Geometry is compared with EqualityUtils.areEqual and hashed with HashUtil.hashOf, not
        // with its own equals and hashCode. Change both together so equal fences keep equal
        // hashes.
        if(geometry != null ? !EqualityUtils.areEqual(geometry, fence.geometry) : fence.geometry != null) {
            return false;
        }

        if(name != null ? !name.equals(fence.name) : fence.name != null) {
            return false;
        }

        if(applicationId != null ? !applicationId.equals(fence.applicationId) : fence.applicationId != null) {
            return false;
        }

        if(accuracy != null ? !accuracy.equals(fence.accuracy) : fence.accuracy != null) {
            return false;
        }

        return true;
    }

    /**
     * Accessor for field accuracy.
     *
     * @return the accuracy
     */
    public Accuracy getAccuracy() {
        return accuracy;
    }

    /**
     * Accessor for field applicationId.
     *
     * @return the applicationId
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Accessor for field color.
     *
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * Accessor for field description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    @Override
    @BeanProperty.Profiles
    public IGeoJSONGeometry getGeoJSONGeometry() {
        // Returns null when the stored geometry does not implement IGeoJSONGeometry, so callers
        // must handle a fence with no GeoJSON form.
        return (geometry instanceof IGeoJSONGeometry) ? (IGeoJSONGeometry)geometry : null;
    }

    @Override
    @BeanProperty.Profiles
    public Map<String, Object> getGeoJSONProperties() {
        // A new map is built on each call. Null fields are stored as null values rather than
        // omitted, and accuracy goes in as the enum constant.
        Map<String, Object> properties = new HashMap<>();

        properties.put("name", name);
        properties.put("description", description);
        properties.put("color", color);
        properties.put("applicationId", applicationId);
        properties.put("accuracy", accuracy);

        return properties;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Accessor for field name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Accuracy is not folded into the hash. This still keeps the equals contract, because every
     * field hashed here is also compared in equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + (geometry != null ? HashUtil.hashOf(geometry) : 0);

        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);

        return result;
    }

    /**
     * Mutator for field accuracy.
     *
     * @param accuracy the accuracy
     */
    public void setAccuracy(Accuracy accuracy) {
        this.accuracy = accuracy;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Mutator for field color.
     *
     * @param color the color
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Mutator for field description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @BeanProperty.Profiles
    public void setGeoJSONGeometry(IGeoJSONGeometry geometry) {
        // A non-null argument must also be a Geometry, otherwise the cast throws
        // ClassCastException.
        if(geometry == null) {
            this.geometry = null;
        } else {
            this.geometry = (Geometry)geometry;
        }
    }

    /**
     * Each value is cast straight to String, so a non-string value under color, name, description
     * or applicationId throws ClassCastException, and an absent key yields null. An Accuracy
     * constant is used as is; any other accuracy value's string
     * form is parsed as a decimal integer and used as an index into Accuracy.values(). For
     * example, "1" gives High. A non-numeric value throws NumberFormatException, and a number
     * outside 0..1 throws ArrayIndexOutOfBoundsException. The map itself must not be null.
     */
    @Override
    @BeanProperty.Profiles
    public void setGeoJSONProperties(Map<String, Object> properties) {
        color = (String)properties.get("color");
        name = (String)properties.get("name");
        description = (String)properties.get("description");
        applicationId = (String)properties.get("applicationId");

        // accuracy is stored as the ordinal of the enum constant
        accuracy =
            (properties.get("accuracy") == null)
                ? null
                : (properties.get("accuracy") instanceof Accuracy)
                    ? (Accuracy)properties.get("accuracy")
                    : Accuracy.values()[new Integer(properties.get("accuracy").toString()).intValue()];
    }

    /**
     * Mutator for field geometry.
     *
     * @param geometry the geometry
     */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Mutator for field name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }
}
