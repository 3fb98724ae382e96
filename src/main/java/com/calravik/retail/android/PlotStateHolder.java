package com.calravik.retail.android;

/**
 * Holds the SDK state for the service container.
 */
public final class PlotStateHolder {
}
