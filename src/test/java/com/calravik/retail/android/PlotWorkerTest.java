package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.calravik.retail.android.internal.dispatch.EntryCallback;
import com.calravik.retail.android.internal.dispatch.ReceiverRegistry;
import com.calravik.retail.android.internal.geofence.PlotHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The scheduled work runs through WorkManager: PlotWorker hands the request's name to the
 * library's broadcast handler as a work trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotWorkerTest {

    private final PlotHarness h = new PlotHarness();

    @After
    public void tearDown() {
        h.stop();
        WorkManagerImpl.setDelegate(null);
    }

    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            return WorkManager.getInstance(h.context).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void workerHandsTheWorkNameToTheBroadcastHandler() throws Exception {
        // WorkManager as the app's host sets it up (androidx.startup in an app), with the
        // in-memory database its test helper uses.
        Application app = h.context;
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        h.start();
        // Play services is missing here, so the work trigger has no handler; record what arrives.
        List<Intent> triggers = Collections.synchronizedList(new ArrayList<>());
        h.container().registerHandler(new ReceiverRegistry() {
            @Override
            public Collection<String> getActions() {
                return Collections.singletonList("com.calravik.work-trigger");
            }

            @Override
            public void handle(Intent intent, EntryCallback entryCallback) {
                triggers.add(intent);
            }
        });

        // The request as AndroidXWorkScheduler.enqueueOneTime builds it for the dwell check.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PlotWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
                .addTag("plotwork")
                .setInputData(new Data.Builder().putString("work-name", "Plot-Dwell-Check").build())
                .build();
        WorkManager.getInstance(app).enqueue(request);
        h.waitFor("worker", () -> !triggers.isEmpty() && state(request).isFinished());

        assertEquals(WorkInfo.State.SUCCEEDED, state(request));
        assertEquals(1, triggers.size());
        assertEquals(PlotBroadcastHandler.class.getName(), triggers.get(0).getComponent().getClassName());
        assertEquals("Plot-Dwell-Check", triggers.get(0).getStringExtra("extra-work-name"));
    }
}
