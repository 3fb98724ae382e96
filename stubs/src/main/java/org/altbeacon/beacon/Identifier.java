// Stand-in for the AltBeacon Identifier, which no registry serves: one beacon identifier held as
// big-endian bytes. parse() takes a UUID ("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx", 16 bytes), a hex
// value ("0x..."), or a decimal 0..65535 (2 bytes). Equal when the bytes are equal.
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class Identifier {
  private static final Pattern UUID_FORM = Pattern.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
  private static final Pattern HEX_FORM = Pattern.compile("^0x[0-9A-Fa-f]*$");
  private static final Pattern DECIMAL_FORM = Pattern.compile("^[0-9]{1,5}$");

  private final byte[] value;

  private Identifier(byte[] value) {
    this.value = value;
  }

  public static Identifier parse(String stringValue) {
    if (stringValue == null) {
      throw new NullPointerException("Identifiers cannot be constructed from null pointers");
    }
    if (UUID_FORM.matcher(stringValue).matches()) {
      UUID uuid = UUID.fromString(stringValue);
      return new Identifier(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
          .putLong(uuid.getLeastSignificantBits()).array());
    }
    if (HEX_FORM.matcher(stringValue).matches()) {
      String hex = stringValue.substring(2);
      if (hex.length() % 2 != 0) {
        hex = "0" + hex;
      }
      byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return new Identifier(bytes);
    }
    if (DECIMAL_FORM.matcher(stringValue).matches()) {
      int v = Integer.parseInt(stringValue);
      if (v <= 0xFFFF) {
        return new Identifier(new byte[] {(byte) (v >> 8), (byte) v});
      }
    }
    throw new IllegalArgumentException("Unable to parse Identifier: " + stringValue);
  }

  /** The identifier as a UUID; only a 16-byte identifier is one. */
  public UUID toUuid() {
    if (value.length != 16) {
      throw new UnsupportedOperationException("Only Identifiers of 16 bytes can be converted to a UUID");
    }
    ByteBuffer buffer = ByteBuffer.wrap(value);
    return new UUID(buffer.getLong(), buffer.getLong());
  }

  /** The identifier as an unsigned number; only an identifier of at most 2 bytes is one. */
  public int toInt() {
    if (value.length > 2) {
      throw new UnsupportedOperationException("Only Identifiers of at most 2 bytes can be converted to an int");
    }
    int result = 0;
    for (byte b : value) {
      result = (result << 8) | (b & 0xFF);
    }
    return result;
  }

  @Override
  public String toString() {
    if (value.length == 16) {
      return toUuid().toString();
    }
    if (value.length == 2) {
      return Integer.toString(toInt());
    }
    StringBuilder sb = new StringBuilder("0x");
    for (byte b : value) {
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }
}
