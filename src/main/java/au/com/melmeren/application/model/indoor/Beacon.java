package au.com.melmeren.application.model.indoor;

import au.com.melmeren.lang.BeanProperty;
import au.com.melmeren.model.ManagedObject;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.json.IGeoJSONFeature;
import au.com.melmeren.model.geo.json.IGeoJSONGeometry;
import au.com.melmeren.util.CaseUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a Beacon device.
 */
public class Beacon extends ManagedObject implements ISpatialObject, IGeoJSONFeature {

    private String description;

    private Geometry geometry;

    private boolean isPrivate = false;

    private Location location;

    private String macAddress;

    private int major;

    private int minor;

    private String name;

    private UUID proximityUUID;

    private int range;

    private String status;

    private BeaconType type;

    /**
     * txPower starts at 1, and setGeoJSONProperties falls back to the same 1 when the key is
     * absent.
     */
    private int txPower = 1;

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        Class c = (o == null) ? null : o.getClass();

        // Requires the exact class, so an instance of a Beacon subclass never equals a plain
        // Beacon, which keeps equals symmetric. A null argument gives a null class and returns
        // false here.
        if(Beacon.class != c) {
            return false;
        }

        if(!super.equals(o)) {
            return false;
        }

        Beacon beacon = (Beacon)o;

        if(range != beacon.range) {
            return false;
        }

        if(major != beacon.major) {
            return false;
        }

        if(minor != beacon.minor) {
            return false;
        }

        if(txPower != beacon.txPower) {
            return false;
        }

        if(isPrivate != beacon.isPrivate) {
            return false;
        }

        if(proximityUUID != null ? !proximityUUID.equals(beacon.proximityUUID) : beacon.proximityUUID != null) {
            return false;
        }

        if(name != null ? !name.equals(beacon.name) : beacon.name != null) {
            return false;
        }

        if(description != null ? !description.equals(beacon.description) : beacon.description != null) {
            return false;
        }

        if(type != null ? !type.equals(beacon.type) : beacon.type != null) {
            return false;
        }

        if(macAddress != null ? !macAddress.equals(beacon.macAddress) : beacon.macAddress != null) {
            return false;
        }

        if(status != null ? !status.equals(beacon.status) : beacon.status != null) {
            return false;
        }

        // Geometry is not compared, since it is derived from location and range.
        if(location != null ? !location.equals(beacon.location) : beacon.location != null) {
            return false;
        }

        return true;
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
        // Requires location to be set, because the point comes from it. A null location throws
        // NullPointerException.
        return location.getPoint();
    }

    @Override
    @BeanProperty.Profiles
    public Map<String, Object> getGeoJSONProperties() {
        Map<String, Object> properties = new HashMap<>();

        properties.put("name", this.name);
        properties.put("description", this.description);
        properties.put("proximityUUID", this.proximityUUID);
        properties.put("range", this.range);
        properties.put("major", this.major);
        properties.put("minor", this.minor);
        properties.put("type", this.type);
        properties.put("macAddress", this.macAddress);
        properties.put("isPrivate", this.isPrivate);
        properties.put("location", this.location);
        properties.put("txPower", this.txPower);

        return properties;
    }

    /**
     * Builds a circle when none is stored and stores it; setting the location or range clears the
     * stored circle. The radius is location accuracy plus range: accuracy 5.0 with range 10 gives 15.0
     * around the location's point. With no location the result is a zero-radius circle at
     * Point.Origin.
     */
    @Override
    public Geometry getGeometry() {
        if(geometry == null) {
            if(location == null) {
                geometry = new Circle(Point.Origin, 0.0);
            } else {
                geometry = new Circle(location.getPoint(), location.getAccuracy() + range);
            }
        }

        return geometry;
    }

    /**
     * Accessor for field location.
     *
     * @return the location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Accessor for field macAddress.
     *
     * @return the macAddress
     */
    public String getMacAddress() {
        return macAddress;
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
     * Accessor for field range.
     *
     * @return the range
     */
    public int getRange() {
        return range;
    }

    /**
     * Accessor for field txPower.
     *
     * @return the txPower
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * Mutator for field description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The argument is ignored, because this beacon's geometry comes only from its location.
     */
    @Override
    public void setGeoJSONGeometry(IGeoJSONGeometry geometry) {

    }

    /**
     * Absent range, major and minor become 0, an absent type becomes BeaconType.Both, and an
     * absent txPower becomes 1, matching the field's starting value. Numbers must arrive as
     * Integer objects, since casting an Object to int unboxes an Integer and throws
     * ClassCastException for any other type. isPrivate has no default, so an absent key throws
     * NullPointerException on unboxing.
     */
    @Override
    @BeanProperty.Profiles
    public void setGeoJSONProperties(Map<String, Object> properties) {
        name = (String)properties.get("name");
        description = (String)properties.get("description");

        // A UUID is used as is and a blank UUID string becomes null. Any other text must be a
        // valid UUID string, or UUID.fromString throws IllegalArgumentException.
        proximityUUID =
            (properties.get("proximityUUID") instanceof UUID)
                ? (UUID)properties.get("proximityUUID")
            : (CaseUtil.isBlank((String)properties.get("proximityUUID")))
                ? null
                : UUID.fromString((String)(properties.get("proximityUUID")));

        range =
            (properties.get("range") == null) ? 0 : (int)(properties.get("range"));

        major =
            (properties.get("major") == null) ? 0 : (int)(properties.get("major"));

        minor =
            (properties.get("minor") == null) ? 0 : (int)(properties.get("minor"));

        // A BeaconType is used as is; any other type is read as an index into BeaconType.values(),
        // so BeaconType's declaration order decides the mapping. An index out of range throws
        // ArrayIndexOutOfBoundsException.
        type =
            (properties.get("type") == null)
                ? BeaconType.Both
                : (properties.get("type") instanceof BeaconType)
                    ? (BeaconType)properties.get("type")
                    : BeaconType.values()[(int)(properties.get("type"))];

        macAddress = (String)properties.get("macAddress");
        isPrivate = (boolean)properties.get("isPrivate");
        location = (Location)properties.get("location");
        geometry = null;

        txPower =
            (properties.get("txPower") == null)
                ? 1
                : (int)(properties.get("txPower"));
    }

    /**
     * Mutator for field location.
     *
     * @param location the location
     */
    public void setLocation(Location location) {
        this.location = location;
        this.geometry = null;
    }

    /**
     * Mutator for field macAddress.
     *
     * @param macAddress the macAddress
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Mutator for field major.
     *
     * @param major the major
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * Mutator for field minor.
     *
     * @param minor the minor
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Mutator for field name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Mutator for field private.
     *
     * @param private_ the private
     */
    public void setPrivate(boolean private_) {
        isPrivate = private_;
    }

    /**
     * Mutator for field proximityUUID.
     *
     * @param proximityUUID the proximityUUID
     */
    public void setProximityUUID(UUID proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    /**
     * Mutator for field range.
     *
     * @param range the range
     */
    public void setRange(int range) {
        this.range = range;
        this.geometry = null;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Mutator for field txPower.
     *
     * @param txPower the txPower
     */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * Mutator for field type.
     *
     * @param type the type
     */
    public void setType(BeaconType type) {
        this.type = type;
    }
}
