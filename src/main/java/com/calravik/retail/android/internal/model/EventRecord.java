/*
 * Immutable record of one event, holding a key, region type, time, payload and attribute map; the
 * constructor turns the raw type label and epoch value into typed fields.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

public final class EventRecord {
    public final String key;
    public final RegionType type;
    public final Date date;
    public final String payload;
    public final Map<String, String> attributes;

    public EventRecord(String key, String type, Long date, String payload, Map<String, String> attributes) {
        this.key = key;
        this.type = RegionType.fromLabel(type);
        // The Long is unboxed as milliseconds since the epoch, so a null date throws
        // NullPointerException.
        this.date = new Date(date);
        this.payload = payload;
        this.attributes = attributes;
    }
}
