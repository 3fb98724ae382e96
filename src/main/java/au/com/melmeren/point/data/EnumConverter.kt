package au.com.melmeren.point.data

import au.com.melmeren.point.model.TriggerEvent

/**
 * Stores a trigger event type by its constant name.
 */
internal class EnumConverter {
    fun toType(value: String): TriggerEvent.Type = TriggerEvent.Type.valueOf(value)

    fun toDatabaseValue(type: TriggerEvent.Type): String = type.name
}
