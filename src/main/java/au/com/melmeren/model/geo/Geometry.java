/*
 * Common base of the geometry types; it holds the type name that each subclass constructor sets
 * and exposes the runtime simple class name.
 */
package au.com.melmeren.model.geo;

import android.os.Parcelable;

import au.com.melmeren.lang.BeanProperty;

public abstract class Geometry implements Parcelable {
    protected String typeName=null;

    @BeanProperty.Profiles(profile="Mobile")
    public String getGeometryType() {
        return typeName;
    }

    public String getClassName() {
    	return getClass().getSimpleName();
    }


}
