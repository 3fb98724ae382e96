package com.calravik.retail.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.calravik.retail.android.internal.database.SettingsStore;
import com.calravik.retail.android.internal.di.PlotServices;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    @Before
    public void setUp() {
        // A fresh library for this test's app, whatever ran before in this process.
        ServiceContainer.instance = null;
        ServiceContainer.instanceHolder = null;
        PlotServices.instance = null;
        Plot.ready = false;
        Plot.plotInterface.target = null;
        Plot.plotInterface.accepting = true;
        Plot.plotInterface.pending.clear();
    }

    @Test
    public void startHandsInterfaceAndConfigureReachesSettingsService() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();

        PlotInterface plot = Plot.init(context, new PlotConfiguration("first-token"));
        assertTrue(plot instanceof QueuingPlotInterface);

        plot.configure("second-token", new Some<>(17), new Some<>(0xFF00FF), null, null, "Offers",
                30, false, false, null, None.<Boolean>getInstance(), new Some<>(false));

        // The database thread runs its tasks in order, so once this one runs the configure
        // broadcast has been handled. The store is read there too: that thread owns the database.
        AtomicReference<Object[]> stored = new AtomicReference<>();
        CountDownLatch handled = new CountDownLatch(1);
        ServiceContainer.instance.settingsController.onExit(() -> {
            SettingsStore settings = ServiceContainer.instance.preferences;
            stored.set(new Object[]{settings.getStoredToken().get(), settings.getRegionLimit().get(),
                    settings.getGeofenceLimit().get(), settings.getEndpointUrl().get(),
                    settings.getStoredVersion().get(), settings.getAutoStartEnabled().get()});
            handled.countDown();
        });
        assertTrue(handled.await(10, TimeUnit.SECONDS));

        // token, small icon, accent colour, channel name, max geofences, background location
        assertArrayEquals(new Object[]{"second-token", 17, 0xFF00FF, "Offers", 30, false}, stored.get());
    }
}
