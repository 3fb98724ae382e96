// Stand-in for the Nearby MessageFilter, which no registry serves: which messages a subscription
// wants. Holds the iBeacon ids included through its Builder; a null major or minor matches any.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * This stub only stores the included iBeacon ids for equality, and no message is ever matched
 * against them, whereas the library's Nearby service delivers only messages that match the filter.
 */
public final class MessageFilter {
  private final List<IBeaconFilter> iBeaconIds;

  private MessageFilter(List<IBeaconFilter> iBeaconIds) {
    this.iBeaconIds = Collections.unmodifiableList(new ArrayList<>(iBeaconIds));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MessageFilter && iBeaconIds.equals(((MessageFilter) o).iBeaconIds);
  }

  @Override
  public int hashCode() {
    return iBeaconIds.hashCode();
  }

  private static final class IBeaconFilter {
    final UUID proximityUuid;
    final Short major;
    final Short minor;

    IBeaconFilter(UUID proximityUuid, Short major, Short minor) {
      this.proximityUuid = proximityUuid;
      this.major = major;
      this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof IBeaconFilter)) {
        return false;
      }
      IBeaconFilter other = (IBeaconFilter) o;
      return proximityUuid.equals(other.proximityUuid) && Objects.equals(major, other.major) && Objects.equals(minor, other.minor);
    }

    @Override
    public int hashCode() {
      return Objects.hash(proximityUuid, major, minor);
    }
  }

  public static final class Builder {
    private final List<IBeaconFilter> iBeaconIds = new ArrayList<>();

    public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
      if (proximityUuid == null) {
        throw new IllegalArgumentException("proximityUuid must not be null");
      }
      iBeaconIds.add(new IBeaconFilter(proximityUuid, major, minor));
      return this;
    }

    public MessageFilter build() {
      return new MessageFilter(iBeaconIds);
    }
  }
}
