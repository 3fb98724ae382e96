package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.calravik.retail.android.internal.di.ServiceContainer;
import com.calravik.retail.android.internal.util.None;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    @Test
    public void startHandsInterfaceAndConfigureReachesSettingsService() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();

        PlotInterface plot = Plot.init(context, new PlotConfiguration("first-token"));
        assertTrue(plot instanceof QueuingPlotInterface);

        plot.configure("second-token", None.<Integer>getInstance(), None.<Integer>getInstance(), null, null, null,
                null, false, false, null, None.<Boolean>getInstance(), None.<Boolean>getInstance());

        // The database thread runs its tasks in order, so once this one runs the configure
        // broadcast has been handled.
        CountDownLatch handled = new CountDownLatch(1);
        ServiceContainer.instance.settingsController.onExit(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));

        assertEquals("second-token", ServiceContainer.instance.preferences.getStoredToken().get());
    }
}
