/*
 * Reports location state to a listener as an IntPair, deciding first from the permission checker.
 * Only when both fine and background location are granted does it ask the fused location provider,
 * through the task runner, whether location is available. Every outcome ends in a listener call:
 * the pair (1, 3) covers missing fine permission, unavailable location, a failed query and a
 * thrown exception. In the other cases getPermissionLevel() supplies the second value.
 */
package com.calravik.retail.android.internal.beacon;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.helpers.Formatting;
import com.calravik.retail.android.internal.helpers.PermissionChecker;
import com.calravik.retail.android.internal.helpers.Preconditions;
import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.helpers.ResultHandler;
import com.calravik.retail.android.internal.monitor.IntPair;
import com.calravik.retail.android.internal.monitor.PermissionStateProvider;

public final class DeviceLocationAvailabilityClient implements PermissionStateProvider {
    public final Context context;
    public final GoogleTaskRunner handler;
    public final PermissionChecker permissions;

    /**
     * Each of the three dependencies must be non-null. The context is also used for logging from
     * inside the asynchronous callback.
     */
    public DeviceLocationAvailabilityClient(Context ctx, final GoogleTaskRunner handler, final PermissionChecker permissionChecker) {
        Preconditions.requireNonNull(ctx);
        Preconditions.requireNonNull(handler);
        Preconditions.requireNonNull(permissionChecker);
        this.context = ctx;
        this.handler = handler;
        this.permissions = permissionChecker;
    }

    @Override
    public void addListener(final ResultHandler<IntPair> listener) {
        try {
            // Fine permission is checked first, so without it the answer is (1, 3) whatever the
            // background permission is.
            if (!permissions.hasFineLocation()) {
                listener.handle(new IntPair(1, 3));

            } else if (!permissions.hasBackgroundLocation()) {
                // Fine permission without background permission gives first value 2 and answers at
                // once, without querying the provider.
                listener.handle(new IntPair(2, getPermissionLevel()));

            } else {
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this.context);

                // The answer to the listener comes from this callback, so addListener can return
                // before the listener has been called.
                handler.runApi(client, new LocationAvailabilityRequest(), new ResultHandler<Task<LocationAvailability>>() {
                    @Override
                    public void handle(Task<LocationAvailability> value) {
                        if (value.isSuccessful()) {
                            LocationAvailability result = value.getResult();

                            // A null result is treated the same as location being reported
                            // unavailable: both give (1, 3).
                            if (result != null && result.isLocationAvailable()) {
                                listener.handle(new IntPair(3, getPermissionLevel()));

                            } else {
                                listener.handle(new IntPair(1, 3));
                            }
                        } else {
                            // A failed task is logged with its formatted exception and then
                            // answered like unavailable location, so the listener is never left
                            // waiting.
                            String message = Formatting.formatObject(value.getException());
                            PlotLogger.logWarning(context, "DeviceLocationAvailabilityClient", "Failed to determine LocationAvailability: %s", message);

                            listener.handle(new IntPair(1, 3));
                        }
                    }
                });
            }
        } catch (Exception runtimeError) {
            // Exceptions thrown while the check is being started are logged as errors and still
            // answered with (1, 3).
            PlotLogger.logError(this.context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", runtimeError);
            listener.handle(new IntPair(1, 3));
        }
    }

    @Override
    public PermissionChecker getSettings() {
        return this.permissions;
    }
}
