// Stand-in for the Nearby IBeaconId, which no registry serves: the proximity UUID, major and minor
// of an iBeacon, read from a Message's content (16-byte UUID, 2-byte major, 2-byte minor,
// big-endian). Major and minor are returned as the signed shorts the content holds.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconId {
  private static final int LENGTH = 20;

  private final UUID proximityUuid;
  private final short major;
  private final short minor;

  private IBeaconId(UUID proximityUuid, short major, short minor) {
    this.proximityUuid = proximityUuid;
    this.major = major;
    this.minor = minor;
  }

  public static IBeaconId from(Message message) {
    if (message.content.length != LENGTH) {
      throw new IllegalArgumentException("Not an iBeacon message: " + message.content.length + " content bytes, expected " + LENGTH);
    }
    ByteBuffer buffer = ByteBuffer.wrap(message.content);
    UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
    return new IBeaconId(uuid, buffer.getShort(), buffer.getShort());
  }

  public UUID getProximityUuid() {
    return proximityUuid;
  }

  public short getMajor() {
    return major;
  }

  public short getMinor() {
    return minor;
  }
}
