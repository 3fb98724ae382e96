package com.calravik.retail.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calravik.retail.android.internal.database.SettingsStore;
import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.geofence.PlotHarness;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    private PlotHarness h;

    @Before
    public void setUp() {
        // A fresh library for this test's app, whatever ran before in this process.
        h = new PlotHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void startHandsInterfaceAndConfigureReachesSettingsService() throws Exception {
        Context context = h.context;

        PlotInterface plot = Plot.init(context, new PlotConfiguration("first-token"));
        assertTrue(plot instanceof QueuingPlotInterface);

        plot.configure("second-token", new Some<>(17), new Some<>(0xFF00FF), null, null, "Offers",
                30, false, false, null, None.<Boolean>getInstance(), new Some<>(false));

        // The database thread runs its tasks in order, so once this one runs the configure
        // broadcast has been handled. The store is read there too: that thread owns the database.
        Object[] stored = h.onDb(() -> {
            SettingsStore settings = ServiceContainer.instance.preferences;
            return new Object[]{settings.getPublicToken().get(), settings.getSmallIcon().get(),
                    settings.getAccentColor().get(), settings.getNotificationChannelName().get(),
                    settings.getMaxGeofencesMonitored().get(), settings.getBackgroundLocationEnabled().get()};
        });

        // token, small icon, accent colour, channel name, max geofences, background location
        assertArrayEquals(new Object[]{"second-token", 17, 0xFF00FF, "Offers", 30, false}, stored);
    }
}
