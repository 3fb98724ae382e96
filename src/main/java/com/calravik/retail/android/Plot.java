package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.di.BasicPlotInterfaceProvider;
import com.calravik.retail.android.internal.di.IntegrationChecker;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.dispatch.BroadcastDispatcher;
import com.calravik.retail.android.internal.helpers.PackageIntents;
import com.calravik.retail.android.internal.platform.PendingIntents;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * Starts the library and hands the app its {@link PlotInterface}. The interface handed out is a
 * {@link QueuingPlotInterface}: calls made before the {@link BasicPlotInterface} is ready are
 * queued and replayed on it once the configuration has been applied.
 */
public final class Plot {
	/**
	 * Receives the result of an asynchronous PlotInterface query.
	 */
	public interface PlotCallback<T> {
		void apply(T value);
	}

	public static final Object lock = new Object();
	public static final QueuingPlotInterface plotInterface = new QueuingPlotInterface();
	/**
	 * Set once the queue has a target, so the target is set only once.
	 */
	public static boolean ready = false;

	/**
	 * Starts the library with the configuration in the app's assets (plotconfig.json).
	 */
	public static PlotInterface init(Context context) {
		prepare(context);
		return plotInterface;
	}

	/**
	 * Starts the library with the given configuration. An app that declares a receiver for
	 * {@code <package>.plot.ConfigHook} is handed the configuration first; its callback then applies
	 * it through applyConfiguration.
	 */
	public static PlotInterface init(Context context, PlotConfiguration configuration) {
		Context appContext = context.getApplicationContext();
		ServiceContainer.getInstance(appContext);
		Option<Class<?>> configHook = PendingIntents.findReceiverClass("plot.ConfigHook", None.getInstance(), appContext);
		if (configHook.isDefined()) {
			Intent intent = new Intent(PackageIntents.qualifiedName(appContext, "plot.ConfigHook"));
			intent.setPackage(appContext.getPackageName());
			intent.putExtra("plotConfiguration", configuration);
			intent.putExtra("forceUpdateLocation", false);
			intent.putExtra("startPlot", false);
			BroadcastDispatcher.dispatch("Plot", null, intent, configHook, appContext);
		} else {
			applyConfiguration(appContext, configuration, false, false);
		}
		return plotInterface;
	}

	/**
	 * Makes sure the library runs in this process. Without a configuration file only the container
	 * is started, and calls stay queued until the app applies its configuration.
	 */
	public static void prepare(Context context) {
		Context appContext = context.getApplicationContext();
		ServiceContainer.getInstance(appContext);
		synchronized (lock) {
			if (ready) {
				return;
			}
		}
		Option<PlotConfiguration> configuration = ServiceContainer.instance.loadConfiguration();
		if (configuration.isDefined()) {
			init(appContext, configuration.get());
		}
	}

	/**
	 * Builds the BasicPlotInterface on first use and hands it to the queue. Every call passes the
	 * token, the update flags and the debug flag on through configure.
	 */
	public static void applyConfiguration(Context context, PlotConfiguration configuration, boolean forceUpdateLocation, boolean startPlot) {
		Context appContext = context.getApplicationContext();
		ServiceContainer.getInstance(appContext);
		PlotInterface target = new BasicPlotInterfaceProvider().getOrInitPlotInterface(configuration);
		boolean first;
		synchronized (lock) {
			first = !ready;
			ready = true;
		}
		if (first) {
			new IntegrationChecker(appContext, configuration.isDebug()).runIntegrationChecks();
			plotInterface.setTarget(target);
		}
		plotInterface.configure(configuration.getPublicToken(), None.<Integer>getInstance(), None.<Integer>getInstance(),
				null, null, null, null, forceUpdateLocation, startPlot, null,
				new Some<>(configuration.isEnableCombinedMonitoring()), None.<Boolean>getInstance());
	}

	/**
	 * Runs the runnable once the interface is ready, or at once when it already is.
	 */
	public static void executeWhenReady(Runnable runnable) {
		plotInterface.enqueue(new RunnableCallback(runnable));
	}

	public static boolean isEnabled() {
		return plotInterface.isEnabled();
	}

	public static String getVersion() {
		return "3.17.5";
	}
}
