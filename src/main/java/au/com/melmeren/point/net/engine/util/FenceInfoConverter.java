package au.com.melmeren.point.net.engine.util;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.FenceInfo;

/**
* Helper class to create an {@link FenceInfo }instance from a {@link Fence}
*/
public class FenceInfoConverter {

   /**
    * It converts the Fence into FenceInfo and  returns FenceInfo
    *
    * @param fence - the fence to convert, may be null
    * @return a {@link FenceInfo}, or null if the fence is null
    */

   public static FenceInfo toFenceInfo(Fence fence){
        if(fence == null){
            return null;
        }

       // Fields are passed in FenceInfo's constructor order; the geometry reference is handed over
       // as is.
       return new FenceInfo( fence.getID(), fence.getName(), fence.getApplicationId(),
                            fence.getGeometry(), fence.getDescription());

    }


}
