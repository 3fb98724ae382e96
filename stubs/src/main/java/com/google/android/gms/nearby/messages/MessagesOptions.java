// Stand-in for the Nearby MessagesOptions, which no registry serves: the permissions (a set of
// NearbyPermissions bits) a Messages client is created with, set through its Builder.
package com.google.android.gms.nearby.messages;

public final class MessagesOptions {
  private final int permissions;

  private MessagesOptions(int permissions) {
    this.permissions = permissions;
  }

  public static final class Builder {
    private int permissions;

    public Builder setPermissions(int permissions) {
      this.permissions = permissions;
      return this;
    }

    public MessagesOptions build() {
      return new MessagesOptions(permissions);
    }
  }
}
