// Stand-in for the Nearby Message, which no registry serves: one message seen nearby, holding its
// content bytes. For an iBeacon the content is the 16-byte proximity UUID followed by the 2-byte
// major and the 2-byte minor, big-endian (see IBeaconId.from).
package com.google.android.gms.nearby.messages;

import java.io.Serializable;
import java.util.Arrays;

public class Message implements Serializable {
  private static final long serialVersionUID = 1L;

  final byte[] content;

  public Message(byte[] content) {
    this.content = content.clone();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Message && Arrays.equals(content, ((Message) o).content);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(content);
  }
}
