/*
 * Defines the Moshi factories that pick a concrete class for TriggerEvent and Geometry JSON from a
 * label field, so a value declared as the base type can hold any registered subtype. DataModule
 * adds both to the shared Moshi instance.
 */
package au.com.melmeren.point.data

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.model.TriggerEvent
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

object PolymorphicAdapters {
    /**
     * Reads the eventType field to pick the subtype and writes that label when serialising; labels
     * come from each TriggerEvent.Type's jsonName. An eventType not listed here fails to decode
     * because no fallback adapter is set, so a new event class needs its own withSubtype line.
     */
    val triggerEventFactory: PolymorphicJsonAdapterFactory<TriggerEvent> =
        PolymorphicJsonAdapterFactory.of(TriggerEvent::class.java, "eventType")
            .withSubtype(TriggerEvent.FenceEnteredEvent::class.java, TriggerEvent.Type.FENCE_ENTERED.jsonName)
            .withSubtype(TriggerEvent.FenceExitedEvent::class.java, TriggerEvent.Type.FENCE_EXITED.jsonName)
            .withSubtype(TriggerEvent.BeaconDetectedEvent::class.java, TriggerEvent.Type.BEACON_DETECTED.jsonName)
            .withSubtype(TriggerEvent.BeaconLostEvent::class.java, TriggerEvent.Type.BEACON_LOST.jsonName)
            .withSubtype(TriggerEvent.TempoUpdateEvent::class.java, TriggerEvent.Type.TEMPO_UPDATE.jsonName)
            .withSubtype(TriggerEvent.TempoStopEvent::class.java, TriggerEvent.Type.TEMPO_STOP.jsonName)
            .withSubtype(TriggerEvent.SdkInitEvent::class.java, TriggerEvent.Type.SDK_INIT.jsonName)
            .withSubtype(TriggerEvent.SdkResetEvent::class.java, TriggerEvent.Type.SDK_RESET.jsonName)
            .withSubtype(TriggerEvent.GeoTriggerStartEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_START.jsonName)
            .withSubtype(TriggerEvent.GeoTriggerStopEvent::class.java, TriggerEvent.Type.GEO_TRIGGER_STOP.jsonName)

    /**
     * The label sits in a field named geometry, e.g. {"geometry":"circle", ...} decodes as Circle;
     * the label strings are fixed literals here.
     */
    val geometryFactory: PolymorphicJsonAdapterFactory<Geometry> =
        PolymorphicJsonAdapterFactory.of(Geometry::class.java, "geometry")
            .withSubtype(Point::class.java, "point")
            .withSubtype(Circle::class.java, "circle")
            .withSubtype(BoundingBox::class.java, "boundingBox")
            .withSubtype(Polygon::class.java, "polygon")
            .withSubtype(LineString::class.java, "lineString")
}
