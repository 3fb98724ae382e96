package com.calravik.retail.android;

/**
 * Whether a region was entered or left.
 */
public enum TriggerType {
    ENTER,
    EXIT
}
