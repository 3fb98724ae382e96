package com.calravik.retail.android.internal.di;

/**
 * Base class for providers of the plot interface.
 *
 * @see BasicPlotInterfaceProvider
 */
public abstract class PlotInterfaceBase {
}
