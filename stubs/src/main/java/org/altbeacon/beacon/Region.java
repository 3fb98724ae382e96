// Stand-in for the AltBeacon Region, which no registry serves: a set of beacons named by a unique
// id and matched by up to three identifiers, where a null identifier matches any value. A plain
// value object, equal when its unique id and identifiers are equal.
package org.altbeacon.beacon;

import java.util.Objects;

public class Region {
  private final String uniqueId;
  private final Identifier id1;
  private final Identifier id2;
  private final Identifier id3;

  public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
    if (uniqueId == null) {
      throw new NullPointerException("uniqueId may not be null");
    }
    this.uniqueId = uniqueId;
    this.id1 = id1;
    this.id2 = id2;
    this.id3 = id3;
  }

  public Identifier getId1() {
    return id1;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Region)) {
      return false;
    }
    Region other = (Region) o;
    return uniqueId.equals(other.uniqueId) && Objects.equals(id1, other.id1)
        && Objects.equals(id2, other.id2) && Objects.equals(id3, other.id3);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uniqueId, id1, id2, id3);
  }

  @Override
  public String toString() {
    return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
  }
}
