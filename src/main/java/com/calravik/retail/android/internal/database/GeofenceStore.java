/*
 * Applies a geohash sync response, read from a FlatBuffers-style buffer, to the local SQLite store
 * inside a database transaction and returns the keys of the geofences it wrote.
 * replaceNotifications first removes stale rows, either whole geohashes or individual
 * tag/notification-key pairs depending on isFullSync(), then replaces cooldown groups and inserts
 * one campaign per tag with its timespans and segmentation properties. Each geofence then becomes
 * a notification row linked to its geohash, custom fields, trigger properties and polygon points.
 * Campaign ids are kept per tag id so the geofence pass can point each notification at its
 * campaign, which is why tags must be written before geofences. Response headers and a
 * clear-regions flag are handed to Settings at the end.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.flatbuffers.FlatBufferReader;
import com.calravik.retail.android.internal.api.ImmutableKeySet;
import com.calravik.retail.android.internal.api.Settings;
import com.calravik.retail.android.internal.messages.CampaignEntry;
import com.calravik.retail.android.internal.messages.CampaignMessageEntry;
import com.calravik.retail.android.internal.messages.GeofenceEntry;
import com.calravik.retail.android.internal.messages.GeohashRecord;
import com.calravik.retail.android.internal.geohash.GeohashResponse;
import com.calravik.retail.android.internal.messages.NotificationKeyEntry;
import com.calravik.retail.android.internal.messages.PolygonEntry;
import com.calravik.retail.android.internal.messages.ScheduleEntry;
import com.calravik.retail.android.internal.messages.StringEntry;
import com.calravik.retail.android.internal.messages.StringList;
import com.calravik.retail.android.internal.messages.TagEntry;
import com.calravik.retail.android.internal.messages.TagItem;
import com.calravik.retail.android.internal.messages.TimeEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps only the database helper and settings between calls; every statement wrapper used by
 * replaceNotifications is built inside that call.
 */
public final class GeofenceStore {
  /**
   * Receives the clearRegions and setHeader calls made after all rows are written.
   */
  public final Settings preferences;
  /**
   * Supplies the database and transaction control; its database field is checked for an already
   * open transaction before any work starts.
   */
  public final DatabaseHelper dbHelper;

  public GeofenceStore(DatabaseHelper dbHelper, Settings preferences) {
    this.dbHelper = dbHelper;
    this.preferences = preferences;
  }

  /**
   * Returns the distinct non-null geofence keys inserted in this call, which is empty when the
   * response has no geofences or none carries a key. Everywhere below, a zero result from
   * getFieldOffset means the field is absent from the buffer, and the code substitutes a default
   * such as null, -1, 0 or false.
   */
  public final ImmutableKeySet replaceNotifications(GeohashResponse response) {
    SQLiteDatabase database = dbHelper.getDatabase();
    // Starts a transaction only when none is open, so a caller that already began one keeps it,
    // and every delete and insert below joins that same transaction.
    if (!dbHelper.database.inTransaction()) {
      dbHelper.database.beginTransaction();
    }
    // Each wrapper holds a compiled insert statement on the same database; the notification
    // wrapper is also given the link, custom-field and trigger-property tables so their inserts
    // can be reached through it.
    GeohashNotificationTable geohashNotification = new GeohashNotificationTable(database);
    GeohashTable geohashTable = new GeohashTable(database);
    CustomRegionFieldsTable regionFields = new CustomRegionFieldsTable(database);
    TriggerPropertiesTable triggerProperties = new TriggerPropertiesTable(database);
    NotificationStatement notificationStatement =
        new NotificationStatement(database, geohashNotification, regionFields, triggerProperties);
    SegmentationPropertyStatements segmentationPropertyStatements =
        new SegmentationPropertyStatements(database);
    // This TimespanTable is reached later as campaignStatement.timespanTable, both for schedule
    // inserts and for closing its statement.
    CampaignStatement campaignStatement =
        new CampaignStatement(
            database, segmentationPropertyStatements, new TimespanTable(database));
    CooldownGroupStatement groupStatement = new CooldownGroupStatement(database);

    // Bound and executed once per polygon point in the geofence pass, and closed just before the
    // commit.
    SQLiteStatement polygon =
        database.compileStatement(
            "INSERT INTO polygon(id, notification_internal_id, latitude, longitude,"
                + " match_range) VALUES (?, ?, ?, ?, ?)");

    // The two branches clear old data differently: when false, each geohash listed in the response
    // is deleted together with the notifications, polygons and campaigns that this orphans; when
    // true, only notifications matching a tag string and notification key taken from the response
    // are deleted.
    boolean fullSync = response.isFullSync();
    if (!fullSync) {
      for (int j = 0; j < response.getGeohashCount(); j++) {
        response.getGeohash(j).getValue();

        // Deleting these geohash rows is what allows the geofence pass to insert rows for the same
        // values without first looking them up.
        String hash = response.getGeohash(j).getValue();
        geohashTable.database.execSQL("DELETE FROM geohash WHERE value=?", new String[] {hash});
      }

      // remove notifications that no longer belong to any geohash
      notificationStatement.database.execSQL(
          "DELETE FROM notification WHERE id IN (    SELECT id FROM notification n LEFT OUTER JOIN"
              + " geohash_notification gn ON n.id = gn.notificationid WHERE gn.notificationid IS NULL )");

      // Runs after the notification delete so the NOT IN subquery sees the reduced notification
      // table; run earlier, points of the notifications just removed would remain.
      database.execSQL(
          "DELETE FROM polygon WHERE notification_internal_id NOT IN ("
              + " SELECT id FROM notification)");

      // Same ordering reason: a campaign is dropped only once no remaining notification refers to
      // it.
      campaignStatement.database.execSQL(
          "DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");
    } else {
      // Maps each tag's numeric id to its slot-6 string, or to null when that field is absent;
      // when two tags share an id the later one's string wins.
      HashMap<Long, String> keyToId = new HashMap<>();

      {
        int count = response.getTagCount();
        for (int i = 0; i < count; i++) {

          TagEntry tag = response.readTag(new TagEntry(), i);
          long id = tag.getId();

          int i1 = tag.getFieldOffset(6);
          String value = i1 != 0 ? tag.readString(i1 + tag.offset) : null;
          keyToId.put(id, value);
        }
      }

      {
        // Gathers one {tag string, notification key} pair per geofence whose tag id maps to a
        // non-null string; HashMap.get returns null both for an unknown id and for a tag without
        // that string, so such geofences add nothing.
        ArrayList<String[]> toDelete = new ArrayList<>();

        int geohashCount = response.getGeohashCount();
        for (int geohashIndex = 0; geohashIndex < geohashCount; geohashIndex++) {

          GeohashRecord geohashRecord = response.getGeohash(geohashIndex);

          int totalGeofenceCount = geohashRecord.getGeofenceCount();
          for (int geofenceIndex = 0; geofenceIndex < totalGeofenceCount; geofenceIndex++) {

            GeofenceEntry geofence = geohashRecord.readGeofence(new GeofenceEntry(), geofenceIndex);

            long tagId = geofence.getTagId();
            String value = geofence.getNotificationKey();

            String tagStringId = keyToId.get(tagId);

            if (tagStringId != null) {
              toDelete.add(new String[] {tagStringId, value});
            }
          }
        }

        // Called once with every collected pair; when no geofence qualifies it receives an empty
        // array.
        notificationStatement.deleteNotifications(toDelete.toArray(new String[0][]));
      }
    }

    {
      boolean shouldProcess;
      // Slot 8 of the response is a vector of table references, and its pairs are deleted in both
      // sync modes, after the mode-specific step above.
      int i = response.getFieldOffset(8);
      int notificationKeysCount = i != 0 ? response.getVectorLength(i) : 0;

      shouldProcess = notificationKeysCount > 0;
      if (shouldProcess) {
        int i2 = response.getFieldOffset(8);
        int length = i2 != 0 ? response.getVectorLength(i2) : 0;
        // Each row holds the slot-4 and slot-6 strings of one item, the same two-element pair
        // shape passed to deleteNotifications by the full-sync branch.
        String[][] toDelete = new String[length][2];

        for (int j = 0; j < toDelete.length; j++) {
          TagItem tagItemMessage = null;
          int i1 = response.getFieldOffset(8);
          // The absent case would only arise when slot 8 is missing, and then length is 0 so this
          // loop body never runs.
          if (i1 != 0) {
            // Element j is reached by reading the 4-byte offset stored at vector start plus j*4;
            // for j = 2 that offset sits 8 bytes past the start.
            int i3 = response.resolveOffset(j * 4 + response.getVectorOffset(i1));
            ByteBuffer byteBuffer = response.buffer;
            (tagItemMessage = new TagItem()).offset = i3;
            tagItemMessage.buffer = byteBuffer;
          }

          TagItem tagItem = tagItemMessage;
          String[] arr = toDelete[j];
          int i4 = tagItem.getFieldOffset(4);
          arr[0] = i4 != 0 ? tagItem.readString(i4 + tagItem.offset) : null;
          String[] arr1 = toDelete[j];
          int i5 = tagItem.getFieldOffset(6);
          String value = i5 != 0 ? tagItem.readString(i5 + tagItem.offset) : null;
          arr1[1] = value;
        }

        notificationStatement.deleteNotifications(toDelete);
      }
    }

    // Runs in both modes after every deletion step, so campaigns emptied by the pair-based
    // deletions are removed as well.
    campaignStatement.database.execSQL(
        "DELETE FROM campaign WHERE id NOT IN (SELECT campaignid FROM notification)");

    {
      response.getStringListCount();

      // This single StringList is passed to every readStringList call in both loops below.
      StringList stringList = new StringList();
      boolean shouldProcess1;

      shouldProcess1 = response.getStringListCount() > 0;

      if (shouldProcess1) {
        // Cooldown groups are replaced: every slot-4 id is deleted first, then each list entry is
        // inserted, so an id listed twice is deleted once and inserted twice.
        String[] arr = new String[response.getStringListCount()];
        for (int i = 0; i < response.getStringListCount(); i++) {
          FlatBufferReader stringListMessage = response.readStringList(stringList, i);

          int i0 = stringListMessage.getFieldOffset(4);
          arr[i] = i0 != 0 ? stringListMessage.readString(i0 + stringListMessage.offset) : null;
        }
        groupStatement.deleteIds(arr);
        for (int i = 0; i < response.getStringListCount(); i++) {
          FlatBufferReader stringListMessage = response.readStringList(stringList, i);
          // cooldown group

          SQLiteProgram program = groupStatement.insertStatement;
          int i0 = stringListMessage.getFieldOffset(4);
          // Parameter 1 is the group id from slot 4, the same value passed to deleteIds above.
          program.bindString(1, i0 != 0 ? stringListMessage.readString(i0 + stringListMessage.offset) : null);

          SQLiteProgram program1 = groupStatement.insertStatement;
          int i1 = stringListMessage.getFieldOffset(6);
          // Parameter 2 is the slot-6 int, written as -1 when the field is absent rather than as
          // NULL.
          program1.bindLong(2, i1 != 0 ? stringListMessage.buffer.getInt(i1 + stringListMessage.offset) : -1);
          groupStatement.insertStatement.execute();
        }
      }
    }

    {
      // campaignEntry is one object re-pointed at each segmentation property below, and tagEntry
      // is passed to every readTag call.
      CampaignEntry campaignEntry = new CampaignEntry();
      TagEntry tagEntry = new TagEntry();

      response.getTagCount();
      // Filled with tag id to new campaign id; the geofence pass unboxes the looked-up value, so
      // each geofence's tag id must appear among the response's tags or that lookup throws
      // NullPointerException.
      HashMap<Long, Long> tagIdsToCampaignIds =
          new HashMap<>(response.getTagCount());

      for (int index = 0; index < response.getTagCount(); index++) {

        TagEntry tag = response.readTag(tagEntry, index);

        // Ids are assigned here as one past campaignStatement.lastId after initMaxId; with lastId
        // 7 this tag gets 8, lastId becomes 8, and the next tag gets 9.
        campaignStatement.initMaxId();
        long campaignId = campaignStatement.lastId + 1L;
        campaignStatement.lastId = campaignId;

        campaignStatement.insertStatement.bindLong(1, campaignId);

        // Column 2 is the slot-6 string, the same value the full-sync deletion paired with
        // notification keys.
        campaignStatement.insertStatement.bindString(2,
            tag.getFieldOffset(6) != 0 ? tag.readString(tag.offset + tag.getFieldOffset(6)) : null);

        {
          // Column 3 is the optional slot-8 string, written as NULL when absent.
          int i = tag.getFieldOffset(8);
          String s = i != 0 ? tag.readString(i + tag.offset) : null;

          if (s == null) {
            campaignStatement.insertStatement.bindNull(3);
          } else {
            campaignStatement.insertStatement
                .bindString(
                    3,
                    tag.getFieldOffset(8) != 0
                        ? tag.readString(tag.offset + tag.getFieldOffset(8))
                        : null);
          }
        }

        {
          // Slot 12 is a byte: absent or zero writes NULL, any other value writes the signed byte,
          // so 5 stays 5 and a stored 0xFF becomes -1.
          int i = tag.getFieldOffset(12);
          boolean b = i != 0 ? tag.buffer.get(i + tag.offset) != 0 : false;
          boolean b1 = b;
          if (!b1) {
            campaignStatement.insertStatement.bindNull(4);
          } else {
            campaignStatement.insertStatement.bindLong(4,
                (tag.getFieldOffset(12) != 0
                    ? tag.buffer.get(tag.offset + tag.getFieldOffset(12))
                    : (byte) 0));
          }
        }

        {
          // Column 5 is the optional slot-10 string.
          int i = tag.getFieldOffset(10);
          String s = i != 0 ? tag.readString(i + tag.offset) : null;

          if (s == null) {
            campaignStatement.insertStatement.bindNull(5);
          } else {
            campaignStatement.insertStatement
                .bindString(
                5,
                tag.getFieldOffset(10) != 0
                    ? tag.readString(tag.offset + tag.getFieldOffset(10))
                    : null);
          }
        }

        {
          // Slot 14 is a boolean written as 1 or 0; an absent field reads as false and writes 0.
          int i = tag.getFieldOffset(14);
          boolean b = i != 0 ? tag.buffer.get(i + tag.offset) != 0 : false;
          campaignStatement.insertStatement.bindLong(6, b ? 1L : 0L);
        }

        {
          // Slot 18 defaults to -1, and -1 is written as NULL whether the field was absent or held
          // -1 explicitly.
          int i = tag.getFieldOffset(18);
          int i1 = i != 0 ? tag.buffer.getInt(i + tag.offset) : -1;
          boolean b = i1 != -1;
          if (!b) {
            campaignStatement.insertStatement.bindNull(7);
          } else {
            int i2 = tag.getFieldOffset(18);
            campaignStatement.insertStatement
                .bindLong(
                7,
                (i2 != 0
                    ? tag.buffer.getInt(i2 + tag.offset)
                    : -1));
          }
        }

        {
          // Column 8 is the optional slot-20 string.
          int i = tag.getFieldOffset(20);
          String s = i != 0 ? tag.readString(i + tag.offset) : null;

          if (s == null) {
            campaignStatement.insertStatement.bindNull(8);
          } else {

            int i2 = tag.getFieldOffset(20);
            campaignStatement.insertStatement
                .bindString(
                8,
                (i2 != 0
                    ? tag.readString(tag.offset + tag.getFieldOffset(20))
                    : null));
          }
        }

        {
          // Same -1-to-NULL rule for the slot-22 int in column 9.
          int i = tag.getFieldOffset(22);
          int i1 = i != 0 ? tag.buffer.getInt(i + tag.offset) : -1;
          boolean b = i1 != -1;
          if (!b) {
            campaignStatement.insertStatement.bindNull(9);
          } else {
            int i2 = tag.getFieldOffset(22);
            campaignStatement.insertStatement
                .bindLong(
                9,
                (i2 != 0
                    ? tag.buffer.getInt(i2 + tag.offset)
                    : -1));
          }
        }

        {
          // Slot 24 is a long; absence reads as -1, which is written as NULL, so an explicit -1 is
          // indistinguishable from a missing value.
          int i = tag.getFieldOffset(24);
          long timespanStart = i != 0 ? tag.buffer.getLong(i + tag.offset) : -1;
          boolean b = timespanStart != -1L;
          if (!b) {
            campaignStatement.insertStatement.bindNull(10);
          } else {
            int i2 = tag.getFieldOffset(24);
            campaignStatement.insertStatement
                .bindLong(
                10,
                (i2 != 0
                    ? tag.buffer.getLong(i2 + tag.offset)
                    : -1));
          }
        }

        {
          // Same rule for the slot-26 long in column 11.
          int i = tag.getFieldOffset(26);
          long timespanEnd = i != 0 ? tag.buffer.getLong(i + tag.offset) : -1;
          boolean b = timespanEnd != -1L;
          if (!b) {
            campaignStatement.insertStatement.bindNull(11);
          } else {
            int i2 = tag.getFieldOffset(26);
            campaignStatement.insertStatement
                .bindLong(
                11,
                (i2 != 0
                    ? tag.buffer.getLong(i2 + tag.offset)
                    : -1));
          }
        }

        {
          // Column 12 is the slot-16 boolean as 1 or 0, false when absent.
          int i = tag.getFieldOffset(16);
          boolean b = i != 0 ? (tag.buffer).get(i + tag.offset) != 0 : false;
          campaignStatement.insertStatement.bindLong(12, b ? 1L : 0);
        }

        // Executed before the schedule and property rows because those rows reference campaignId.
        campaignStatement.insertStatement.execute();

        {
          int scheduleCount;
          // Slot 30 is the schedule vector; each element is a table reached through a 4-byte
          // offset and becomes one timespan row for this campaign.
          int i = tag.getFieldOffset(30);
          scheduleCount = i != 0 ? tag.getVectorLength(i) : 0;

          for (int j = 0; j < scheduleCount; j++) {
            TimespanTable timespanTable = campaignStatement.timespanTable;
            ScheduleEntry scheduleEntry = new ScheduleEntry();
            int i1 = tag.getFieldOffset(30);
            if (i1 != 0) {
              int i2 = tag.resolveOffset(j * 4 + tag.getVectorOffset(i1));
              ByteBuffer byteBuffer = tag.buffer;
              scheduleEntry.offset = i2;
              scheduleEntry.buffer = byteBuffer;
            } else {
              scheduleEntry = null;
            }
            // Unlike campaign columns 10 and 11, absent start and end values here are written as
            // -1, not NULL.
            timespanTable.insertStatement.bindLong(1, campaignId);

            int i3 = scheduleEntry.getFieldOffset(4);
            timespanTable.insertStatement.bindLong(2,
                i3 != 0 ? scheduleEntry.buffer.getLong(i3 + scheduleEntry.offset) : -1L);

            int i5 = scheduleEntry.getFieldOffset(6);
            timespanTable.insertStatement.bindLong(3,
                i5 != 0 ? scheduleEntry.buffer.getLong(i5 + scheduleEntry.offset) : -1L);
            timespanTable.insertStatement.execute();
          }
        }

        {
          int scheduleCount;
          // Slot 28 is the segmentation property vector; each element becomes one property row
          // tied to campaignId.
          int i = tag.getFieldOffset(28);
          scheduleCount = i != 0 ? tag.getVectorLength(i) : 0;

          for (int j = 0; j < scheduleCount; j++) {
            SegmentationPropertyStatements properties = campaignStatement.segmentationProperties;
            int i1 = tag.getFieldOffset(28);
            CampaignEntry property;
            if (i1 != 0) {
              int i2 = tag.resolveOffset(j * 4 + tag.getVectorOffset(i1));
              ByteBuffer byteBuffer = tag.buffer;
              // The same campaignEntry object is re-pointed on every element, so it only describes
              // the current property within one iteration.
              campaignEntry.offset = i2;
              campaignEntry.buffer = byteBuffer;
              property = campaignEntry;
            } else {
              property = null;
            }
            properties.insertStatement.bindLong(1, campaignId);

            // Parameter 2 is the slot-4 name; parameter 3 is the optional slot-6 string, written
            // as NULL when absent.
            int i3 = property.getFieldOffset(4);
            properties.insertStatement.bindString(2,
                i3 != 0 ? property.readString(i3 + property.offset) : null);

            int i5 = property.getFieldOffset(6);
            if ((i5 != 0 ? property.readString(i5 + property.offset) : null) == null) {
              properties.insertStatement.bindNull(3);
            } else {
              int i6 = property.getFieldOffset(6);
              properties.insertStatement.bindString(3,
                  i6 != 0 ? property.readString(i6 + property.offset) : null);
            }

            // Slots 8 and 10 are bytes written as their signed value, 0 when absent; unlike the
            // campaign's byte column they are never turned into NULL.
            int i7 = property.getFieldOffset(8);
            properties.insertStatement.bindLong(4,
                i7 != 0 ? property.buffer.get(i7 + property.offset) : (byte) 0);

            int i8 = property.getFieldOffset(10);
            properties.insertStatement.bindLong(5,
                i8 != 0 ? property.buffer.get(i8 + property.offset) : (byte) 0);

            // Slots 12 and 14 default to -1, and -1 is written as NULL.
            int i9 = property.getFieldOffset(12);
            if ((i9 != 0 ? property.buffer.getInt(i9 + property.offset) : -1) == -1) {
              properties.insertStatement.bindNull(6);
            } else {
              int i10 = property.getFieldOffset(12);
              properties.insertStatement.bindLong(6,
                  i10 != 0 ? property.buffer.getInt(i10 + property.offset) : -1);
            }

            int i11 = property.getFieldOffset(14);
            if ((i11 != 0 ? property.buffer.getInt(i11 + property.offset) : -1) == -1) {
              properties.insertStatement.bindNull(7);
            } else {
              int i12 = property.getFieldOffset(14);
              properties.insertStatement.bindLong(7,
                  i12 != 0 ? property.buffer.getInt(i12 + property.offset) : -1);
            }
            properties.insertStatement.execute();
          }
        }

        // A later tag with the same id overwrites this entry, so geofences carrying that id point
        // at the last campaign created for it.
        tagIdsToCampaignIds.put(tag.getId(), campaignId);
      }

      // These objects are re-pointed for each geohash, time block, custom field, center, trigger
      // property and polygon point in turn; filterKeys collects the keys returned to the caller.
      GeofenceEntry geofenceEntry = new GeofenceEntry();
      GeohashRecord geohashRecord = new GeohashRecord();
      TimeEntry time = new TimeEntry();
      NotificationKeyEntry notificationKey = new NotificationKeyEntry();
      PolygonEntry polygonEntry = new PolygonEntry();
      StringEntry stringEntry = new StringEntry();

      HashSet<String> filterKeys = new HashSet<>();

      int geohashCount = response.getGeohashCount();
      // Zero means the polygon table's current maximum id has not yet been read in this call.
      long polygonId = 0L;
      for (int geohashIndex = 0; geohashIndex < geohashCount; geohashIndex++) {

        long geohashId;

        GeohashRecord geohashRecord1 = response.readGeohash(geohashRecord, geohashIndex);

        geohashRecord1.getValue();

        geohashRecord1.getGeofenceCount();

        // When isFullSync() is true, geohash rows were not cleared above, so an existing row with
        // the same value is reused and only a missing one is inserted; otherwise these values were
        // deleted earlier and a new row is inserted directly.
        if (fullSync) {
          Cursor c =
              geohashTable.database.query(
                  "geohash", new String[] {"id"}, "value = ?",
                  new String[] {geohashRecord1.getValue()}, null, null, null);

          try {
            geohashId = c.moveToFirst() ? c.getLong(0) : geohashTable.insert(geohashRecord1);
          } finally {
            // Closed in finally so the cursor is released even when reading it or inserting
            // throws.
            c.close();
          }
        } else {
          geohashId = geohashTable.insert(geohashRecord1);
        }

        int geofenceCount = geohashRecord1.getGeofenceCount();

        for (int j = 0; j < geofenceCount; j++) {

          GeofenceEntry geofence = geohashRecord1.readGeofence(geofenceEntry, j);

          // Throws NullPointerException on unboxing when the tag id was not among the response's
          // tags.
          long campaignId = tagIdsToCampaignIds.get(geofence.getTagId());

          // Same id scheme as campaigns: one past lastId after initMaxId, with lastId advanced so
          // the next geofence gets the following id.
          notificationStatement.initMaxId();
          long notificationId = notificationStatement.lastId + 1L;
          notificationStatement.lastId = notificationId;

          notificationStatement.insertStatement.bindLong(1, notificationId);

          notificationStatement.insertStatement.bindLong(2, campaignId);

          // Column 3 is the notification key, the value that the deletions above pair with a tag
          // string.
          if (geofence.getNotificationKey() != null) {
            notificationStatement.insertStatement.bindString(3, geofence.getNotificationKey());
          } else {
            notificationStatement.insertStatement.bindNull(3);
          }

          // Slot 16 is an inline struct, so its position is the field offset itself with no
          // resolveOffset step; its first float is read as latitude for column 8 and both floats
          // fill columns 4 and 5.
          PolygonEntry geofencePolygonEntry = null;
          int fieldOffset = geofence.getFieldOffset(16);
          if (fieldOffset != 0) {
            int i1 = fieldOffset + geofence.offset;
            ByteBuffer byteBuffer = geofence.buffer;
            (geofencePolygonEntry =
                polygonEntry).offset = i1;
            geofencePolygonEntry.buffer = byteBuffer;
          }
          if (geofencePolygonEntry != null) {
            notificationStatement.insertStatement.bindDouble(
                4,
                geofencePolygonEntry.buffer.getFloat(geofencePolygonEntry.offset + 0));
            notificationStatement.insertStatement.bindDouble(
                5,
                geofencePolygonEntry.buffer.getFloat(geofencePolygonEntry.offset + 4));
          } else {
            notificationStatement.insertStatement.bindNull(4);
            notificationStatement.insertStatement.bindNull(5);
          }

          // A radius of -1 means none and is written as NULL.
          int match = geofence.getRadius();
          if (match != -1) {
            notificationStatement.insertStatement.bindLong(6, match);
          } else {
            notificationStatement.insertStatement.bindNull(6);
          }

          // Columns 7 and 8 need both a radius and a center. Column 7 is the radius in degrees of
          // latitude (111111 m per degree). Column 8 is the radius in degrees of
          // longitude, using 111111 m per degree scaled by cos(latitude). For example, 100 m at
          // latitude 0 gives about 0.0009, and at latitude 60 it gives about 0.0018. The value
          // grows without bound toward the poles.
          if ((match = geofence.getRadius()) != -1 && geofencePolygonEntry != null) {
            notificationStatement.insertStatement.bindDouble(7, match / 111111.0);
            float l =
                (geofencePolygonEntry.buffer.getFloat(geofencePolygonEntry.offset + 0));
            int i;
            i = match;
            // radius expressed in degrees of longitude at this latitude
            notificationStatement.insertStatement.bindDouble(8, (((double) i) / (111111.0
                * Math.cos(Math.toRadians(l)))));
          } else {
            notificationStatement.insertStatement.bindNull(7);
            notificationStatement.insertStatement.bindNull(8);
          }

          // Columns 9 and 10 are always NULL for rows written here.
          notificationStatement.insertStatement.bindNull(9);

          notificationStatement.insertStatement.bindNull(10);

          TimeEntry timeEntry = null;

          // Slot 20 is a nested table reached through resolveOffset, unlike the inline center
          // struct above.
          int i4 = geofence.getFieldOffset(20);
          if (i4 != 0) {
            int i1 = geofence.resolveOffset(geofence.offset + i4);
            ByteBuffer byteBuffer = geofence.buffer;
            (timeEntry = time).offset = i1;
            timeEntry.buffer = byteBuffer;
          }
          if (timeEntry != null) {
            SQLiteStatement sqLiteStatement = notificationStatement.insertStatement;

            // Each of the seven time fields is a 32-bit value widened as unsigned: masking with
            // 0xFFFFFFFFL turns a stored -1 into 4294967295 instead of a negative long, and an
            // absent field gives 0.
            int i5 = timeEntry.getFieldOffset(4);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                11,
                (i5 != 0
                    ? timeEntry.buffer.getInt(i5 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i3 = timeEntry.getFieldOffset(6);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                12,
                (i3 != 0
                    ? timeEntry.buffer.getInt(i3 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i2 = timeEntry.getFieldOffset(8);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                13,
                (i2 != 0
                    ? timeEntry.buffer.getInt(i2 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i1 = timeEntry.getFieldOffset(10);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                14,
                (i1 != 0
                    ? timeEntry.buffer.getInt(i1 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i6 = timeEntry.getFieldOffset(12);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                15,
                (i6 != 0
                    ? timeEntry.buffer.getInt(i6 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i7 = timeEntry.getFieldOffset(14);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                16,
                (i7 != 0
                    ? timeEntry.buffer.getInt(i7 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

            sqLiteStatement = notificationStatement.insertStatement;

            int i8 = timeEntry.getFieldOffset(16);
            notificationStatement.bindNullableLong(
                sqLiteStatement,
                17,
                (i8 != 0
                    ? timeEntry.buffer.getInt(i8 + timeEntry.offset)
                    : 0) & 0xFFFFFFFFL);

          } else {

            // Without a time block, columns 11 to 17 are all NULL.
            notificationStatement.insertStatement.bindNull(11);

            notificationStatement.insertStatement.bindNull(12);

            notificationStatement.insertStatement.bindNull(13);

            notificationStatement.insertStatement.bindNull(14);

            notificationStatement.insertStatement.bindNull(15);

            notificationStatement.insertStatement.bindNull(16);

            notificationStatement.insertStatement.bindNull(17);

          }

          {
            // Columns 18 to 20 are filled only for keyed geofences; column 19 keeps -1 when slot
            // 12 is absent, while column 20 turns -1 into NULL.
            String key = geofence.getKey();
            if (key != null) {
              SQLiteProgram program = notificationStatement.insertStatement;
              program.bindString(18, key);

              SQLiteProgram program2 = notificationStatement.insertStatement;

              int i5 = geofence.getFieldOffset(12);
              int i1 = i5 != 0 ? geofence.buffer.getInt(i5 + geofence.offset) : -1;
              program2.bindLong(19, i1);

              {
                int i = geofence.getFieldOffset(14);
                int i3 = i != 0 ? geofence.buffer.getInt(i + geofence.offset) : -1;
                boolean b = i3 != -1;
                if (!b) {
                  notificationStatement.insertStatement.bindNull(20);
                } else {
                  SQLiteProgram program1 = notificationStatement.insertStatement;

                  int i6 = geofence.getFieldOffset(14);
                  program1.bindLong(20,
                      (i6 != 0
                          ? geofence.buffer.getInt(i6 + geofence.offset)
                          : -1));
                }
              }
            } else {

              // An unkeyed geofence leaves all three columns NULL and is also left out of the
              // returned key set.
              notificationStatement.insertStatement.bindNull(18);

              notificationStatement.insertStatement.bindNull(19);

              notificationStatement.insertStatement.bindNull(20);

            }
          }

          {
            // Column 21 is the slot-8 string.
            SQLiteProgram program = notificationStatement.insertStatement;
            int i = geofence.getFieldOffset(8);
            String pk = i != 0 ? geofence.readString(i + geofence.offset) : null;
            program.bindString(21, pk);
          }

          {
            SQLiteProgram program = notificationStatement.insertStatement;
            // Column 22 flags whether polygon points for this notification follow in the polygon
            // table.
            program.bindLong(22, (geofence.getPolygonCount() > 0) ? 1L : 0L);

          }

          {
            SQLiteProgram program = notificationStatement.insertStatement;

            // Column 23 flags whether trigger-property rows follow, based on the same slot-28
            // vector written below.
            int i1 = geofence.getFieldOffset(28);
            program.bindLong(23, ((i1 != 0
                ? geofence.getVectorLength(i1)
                : 0) > 0) ? 1L : 0L);

          }

          // The notification row is written before its link and child rows because all of them use
          // notificationId.
          notificationStatement.insertStatement.execute();
          {
            // Links the notification to its geohash row; the non-full-sync cleanup keeps only
            // notifications that still have such a link.
            notificationStatement.geohashNotificationTable
                .insertStatement.bindLong(1, geohashId);
            {
              notificationStatement.geohashNotificationTable
                  .insertStatement.bindLong(2, notificationId);
              notificationStatement.geohashNotificationTable.insertStatement.execute();
            }
          }

          {
            int customDataCount;
            // Slot 22 is a vector of name/value tables, each written as one custom region field
            // row for this notification.
            int i = geofence.getFieldOffset(22);
            customDataCount = i != 0 ? geofence.getVectorLength(i) : 0;

            for (int i1 = 0; i1 < customDataCount; i1++) {
              CustomRegionFieldsTable regionFieldsTable = notificationStatement.regionFieldsTable;
              int i2 = geofence.getFieldOffset(22);
              NotificationKeyEntry customField;
              if (i2 != 0) {
                int i3 = geofence.resolveOffset(i1 * 4 + geofence.getVectorOffset(i2));
                ByteBuffer byteBuffer = geofence.buffer;
                // notificationKey is one object re-pointed for each field, so it only describes
                // the current element.
                notificationKey.offset = i3;
                notificationKey.buffer = byteBuffer;
                customField = notificationKey;
              } else {
                customField = null;
              }
              regionFieldsTable.insertStatement.bindLong(1, notificationId);

              int i5 = customField.getFieldOffset(4);
              String fieldName;
              if (i5 != 0) {
                fieldName = customField.readString(i5 + customField.offset);
              } else {
                fieldName = null;
              }
              regionFieldsTable.insertStatement.bindString(2, fieldName);

              int i6 = customField.getFieldOffset(6);
              regionFieldsTable.insertStatement.bindString(3,
                  i6 != 0 ? customField.readString(i6 + customField.offset) : null);
              regionFieldsTable.insertStatement.execute();
            }
          }

          {
            int customDataCount;
            // Slot 28 holds the trigger properties, each written as a key/value row for this
            // notification.
            int i = geofence.getFieldOffset(28);
            customDataCount = i != 0 ? geofence.getVectorLength(i) : 0;

            for (int i1 = 0; i1 < customDataCount; i1++) {
              TriggerPropertiesTable triggerPropertiesTable =
                  notificationStatement.triggerPropertiesTable;
              int i2 = geofence.getFieldOffset(28);
              StringEntry triggerProperty;
              if (i2 != 0) {
                int i3 = geofence.resolveOffset(i1 * 4 + geofence.getVectorOffset(i2));
                ByteBuffer byteBuffer = geofence.buffer;
                stringEntry.offset = i3;
                stringEntry.buffer = byteBuffer;
                triggerProperty = stringEntry;
              } else {
                triggerProperty = null;
              }
              triggerPropertiesTable.insertStatement.bindLong(1, notificationId);

              int i5 = triggerProperty.getFieldOffset(4);
              triggerPropertiesTable.insertStatement.bindString(2,
                  i5 != 0 ? triggerProperty.readString(i5 + triggerProperty.offset) : null);

              int i6 = triggerProperty.getFieldOffset(6);
              triggerPropertiesTable.insertStatement.bindString(3,
                  i6 != 0 ? triggerProperty.readString(i6 + triggerProperty.offset) : null);
              triggerPropertiesTable.insertStatement.execute();
            }
          }

          // Despite its name this is the notification id just assigned, stored as
          // polygon.notification_internal_id below.
          long polygonCount = notificationStatement.lastId;

          if (geofence.getPolygonCount() > 0) {
            // The count is read through geofenceEntry, the object passed to readGeofence for this
            // geofence.
            int polygonCount1 = geofenceEntry.getPolygonCount();

            if (polygonCount1 != 0) {

              CampaignMessageEntry campaignMessage = new CampaignMessageEntry();
              for (int i1 = 0; i1 < polygonCount1; i1++) {

                // polygon ids continue after the rows already stored
                if (polygonId == 0L) {
                  // Queried at most once per call, on the first point written. With a highest
                  // stored id of 40, the new points get ids 41, 42, and so on across all geofences
                  // of this response.
                  polygonId =
                      DatabaseUtils.longForQuery(
                          database, "SELECT IFNULL(MAX(id), 0) FROM polygon", null);
                }

                // Incremented before binding; on an empty table IFNULL yields 0, the first point
                // gets id 1, and the zero check never triggers again in this call.
                polygonId++;

                CampaignMessageEntry campaignMessageLocal = null;

                // Slot 24 is a vector of 12-byte inline structs, so element i1 starts i1*12 bytes
                // past the vector start, 36 bytes for i1 = 3; its three floats fill latitude,
                // longitude and match_range.
                int i = geofenceEntry.getFieldOffset(24);
                if (i != 0) {
                  int i5 = (i1 * 12) + geofenceEntry.getVectorOffset(i);
                  ByteBuffer byteBuffer = geofenceEntry.buffer;
                  (campaignMessageLocal =
                      campaignMessage).offset =
                      i5;
                  campaignMessageLocal.buffer = byteBuffer;
                }

                polygon.bindLong(1, polygonId);
                polygon.bindLong(2, polygonCount);
                polygon.bindDouble(3,
                    campaignMessageLocal.buffer.getFloat(campaignMessageLocal.offset + 0));
                polygon.bindDouble(4,
                    campaignMessageLocal.buffer.getFloat(campaignMessageLocal.offset + 4));
                polygon.bindDouble(5,
                    campaignMessageLocal.buffer.getFloat(campaignMessageLocal.offset + 8));
                polygon.execute();
              }
            }
          }

          // Only keyed geofences contribute, and a key repeated across geofences appears once in
          // the HashSet.
          if (geofence.getKey() != null) {
            filterKeys.add(geofence.getKey());
          }
        }
      }

      boolean shouldClear;
      // Slot 22 of the response is a flag; only an explicit nonzero byte clears stored regions,
      // and this happens after all inserts.
      int i = response.getFieldOffset(22);
      shouldClear = i != 0 && response.buffer.get(i + response.offset) != 0;

      if (shouldClear) {
        preferences.clearRegions();
      }

      // Slot 20 is a vector of name/value header tables; the length is re-read on every loop
      // check, and each header is fetched twice, once per field.
      for (int headerIndex = 0; headerIndex < (response.getFieldOffset(20) != 0
          ? response.getVectorLength(response.getFieldOffset(20))
          : 0); headerIndex++) {
        FlatBufferReader header = response.getHeader(headerIndex);
        int i1 = header.getFieldOffset(4);
        String headerName = i1 != 0 ? header.readString(i1 + header.offset) : null;
        FlatBufferReader header1 = response.getHeader(headerIndex);
        int i2 = header1.getFieldOffset(6);
        preferences.setHeader(
            headerName, i2 != 0 ? header1.readString(i2 + header1.offset) : null);
      }

      // The result is built before the statements are closed, and the commit is the last step,
      // after every statement listed here is closed.
      ImmutableKeySet res = new ImmutableKeySet(filterKeys);
      polygon.close();
      geohashNotification.insertStatement.close();
      geohashTable.insertStatement.close();
      regionFields.insertStatement.close();
      triggerProperties.insertStatement.close();
      notificationStatement.insertStatement.close();
      segmentationPropertyStatements.insertStatement.close();
      campaignStatement.insertStatement.close();
      campaignStatement.timespanTable.insertStatement.close();
      groupStatement.insertStatement.close();
      dbHelper.commitTransaction();
      return res;
    }
  }
}
