/*
 * Builds one shared Moshi instance holding the trigger-event and geometry polymorphic factories
 * plus scalar adapters; MetaDataMapper and SpatialObjectJsonMapper take their adapters from it.
 */
package au.com.melmeren.point.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date

object DataModule {
    val moshi: Moshi = Moshi.Builder()
        .add(PolymorphicAdapters.triggerEventFactory)
        .add(PolymorphicAdapters.geometryFactory)
        .add(InstantAdapter)
        .add(StopReasonAdapter)
        .add(UuidAdapter)
        .add(UrlAdapter)
        // Standard non-polymorphic adapters.
        .add(Date::class.java, Rfc3339DateJsonAdapter())
        .build()
}
