package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calravik.retail.android.internal.geofence.PlotHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The scheduled work runs through WorkManager: PlotWorker hands the request's name to the
 * library's broadcast handler as a work trigger, which the Play services backend's
 * AndroidXWorkScheduler handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlotHarness.PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
public class PlotWorkerTest {

    private final PlotHarness h = new PlotHarness();

    @After
    public void tearDown() {
        h.stop();
    }

    private List<WorkInfo> uniqueWork(String name) {
        try {
            return WorkManager.getInstance(h.context).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(h.context).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dwellCheckRunsAgainAsExpeditedWorkAndStartsAMatchRun() {
        h.startWithTestLocation(52.3731, 4.8926);
        assertEquals(0, h.server.requests("/storeEventsAndLoadNotifications").size());

        // The request as AndroidXWorkScheduler.enqueueOneTime builds it for the dwell check.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PlotWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
                .addTag("plotwork")
                .setInputData(new Data.Builder().putString("work-name", "Plot-Dwell-Check").build())
                .build();
        WorkManager.getInstance(h.context).enqueue(request);

        // On API 31 and above the trigger is enqueued again as expedited work; that run starts a
        // match run at the test location.
        h.waitFor("expedited work", () -> uniqueWork("expedited-Plot-Dwell-Check").stream()
                .anyMatch(info -> info.getState().isFinished()));
        h.awaitMatchRun();
        assertEquals(WorkInfo.State.SUCCEEDED, state(request));
        assertEquals(WorkInfo.State.SUCCEEDED, uniqueWork("expedited-Plot-Dwell-Check").get(0).getState());
        assertEquals(1, h.server.requests("/storeEventsAndLoadNotifications").size());
        assertTrue(h.postedStartingWith("Welcome to the market square"));
    }
}
