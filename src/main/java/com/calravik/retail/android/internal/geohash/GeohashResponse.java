package com.calravik.retail.android.internal.geohash;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;
import com.calravik.retail.android.internal.messages.GeohashRecord;
import com.calravik.retail.android.internal.messages.StringList;
import com.calravik.retail.android.internal.messages.TagEntry;

/**
 * Root table of the storeEventsAndLoadNotifications response (FlatBuffer). Fields by vtable
 * offset:
 * <ul>
 * <li>4: geohashes, vector of {@link GeohashRecord}</li>
 * <li>6: tags (campaigns), vector of {@link TagEntry}</li>
 * <li>8: notifications to delete, vector of TagItem {4: campaign server id, 6: geofence id}</li>
 * <li>10: cooldown groups, vector of {@link StringList} {4: id, 6: seconds}</li>
 * <li>12: full sync flag (bool)</li>
 * <li>14: not modified flag (bool)</li>
 * <li>16: notifications enabled (bool, absent counts as true)</li>
 * <li>18: retry count (int, -1 when absent)</li>
 * <li>20: headers, vector of {4: name, 6: value}</li>
 * <li>22: clear stored regions (bool)</li>
 * </ul>
 */
public final class GeohashResponse extends FlatBufferReader {

    private int vectorLength(int field) {
        int o = getFieldOffset(field);
        return o != 0 ? getVectorLength(o) : 0;
    }

    private <T extends FlatBufferReader> T readTable(T reader, int field, int index) {
        int o = getFieldOffset(field);
        reader.offset = resolveOffset(getVectorOffset(o) + index * 4);
        reader.buffer = buffer;
        return reader;
    }

    private boolean readFlag(int field) {
        int o = getFieldOffset(field);
        return o != 0 && buffer.get(o + offset) != 0;
    }

    /** A full sync replaces every stored geohash; otherwise only the listed ones are replaced. */
    public boolean isFullSync() {
        return readFlag(12);
    }

    /** Same as {@link #isFullSync()}. */
    public boolean isFullUpdate() {
        return isFullSync();
    }

    /** The stored data is up to date; nothing was sent. */
    public boolean isNotModified() {
        return readFlag(14);
    }

    /** A quick (partial) update: neither a full sync nor not-modified. */
    public boolean isQuicksync() {
        return !isFullSync() && !isNotModified();
    }

    public int getGeohashCount() {
        return vectorLength(4);
    }

    /** Same as {@link #getGeohashCount()}. */
    public int geohashesLength() {
        return getGeohashCount();
    }

    /** Same as {@link #getGeohashCount()}. */
    public int size() {
        return getGeohashCount();
    }

    /** Positions reader on geohash index and returns it. */
    public GeohashRecord readGeohash(GeohashRecord reader, int index) {
        return readTable(reader, 4, index);
    }

    /** Same as {@link #readGeohash(GeohashRecord, int)}. */
    public GeohashRecord geohashes(GeohashRecord reader, int index) {
        return readGeohash(reader, index);
    }

    public GeohashRecord getGeohash(int index) {
        return readGeohash(new GeohashRecord(), index);
    }

    /** Same as {@link #getGeohash(int)}. */
    public GeohashRecord get(int index) {
        return getGeohash(index);
    }

    public int getTagCount() {
        return vectorLength(6);
    }

    public TagEntry readTag(TagEntry reader, int index) {
        return readTable(reader, 6, index);
    }

    public int getStringListCount() {
        return vectorLength(10);
    }

    public StringList readStringList(StringList reader, int index) {
        return readTable(reader, 10, index);
    }

    /** Header index as a table {4: name, 6: value}. */
    public FlatBufferReader getHeader(int index) {
        return readTable(new FlatBufferReader(), 20, index);
    }

    /** Seconds until the next update the server asks for, -1 when absent. */
    public int retryCount() {
        int o = getFieldOffset(18);
        return o != 0 ? buffer.getInt(o + offset) : -1;
    }
}
