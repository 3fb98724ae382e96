package com.calravik.retail.android;

/**
 * When the ongoing (sticky) notification is shown.
 */
public enum StickyNotificationValue {
    NEVER("never"),
    WAITING_FOR_NETWORK("waiting_for_network");

    private final String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
