/*
 * Opens an app link described by a JSON object, trying destinations in a fixed order and stopping
 * at the first that an activity can handle. The order is: the app URL restricted to the given
 * package, the app URL with no package, the Play Store listing for the package, the fallback URL,
 * and last the app's own launcher activity. launchIntent decides each step by checking that an
 * activity resolves before handing the intent to ActivityLauncher.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.helpers.PlotLogger;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.model.OptionalFields;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemApplinkDao implements ApplinkDao {

    public final Context context;
    public final ActivityLauncher activityLauncher;

    public SystemApplinkDao(Context context, ActivityLauncher activityLauncher) {
        this.context = context;
        this.activityLauncher = activityLauncher;
    }

    public void openApplink(String applinkContent) {

        // Below, primary is used as the app URL, secondary as the package name, tertiary as the
        // fallback URL and quaternary as the referrer.
        OptionalFields optionalFields;

        try {
            final JSONObject applinkObject = new JSONObject(applinkContent);

            // isNull is true for both an absent key and a JSON null, so either becomes None.
            final Option<String> androidAppUrl =
                    applinkObject.isNull("androidAppUrl") ?
                            None.getInstance() :
                            new Some<String>(applinkObject.getString("androidAppUrl"));

            final Option<String> androidPackageName =
                    applinkObject.isNull("androidPackageName") ?
                            None.getInstance() :
                            new Some<String>(applinkObject.getString("androidPackageName"));

            final Option<String> androidFallbackUrl =
                    applinkObject.isNull("androidFallbackUrl") ?
                            None.getInstance() :
                            new Some<String>(applinkObject.getString("androidFallbackUrl"));

            final Option<String> androidReferrer =
                    applinkObject.isNull("androidReferrer") ?
                            None.getInstance() :
                            new Some<String>(applinkObject.getString("androidReferrer"));

            optionalFields = new OptionalFields(
                    androidAppUrl,
                    androidPackageName,
                    androidFallbackUrl,
                    androidReferrer);

        } catch (JSONException jsonException) {
            // Unparseable JSON leaves every field None, so all link steps are skipped and the
            // app's launcher activity opens.
            PlotLogger.logError(context, "SystemApplinkDao", "Failed to parse Applink notification", jsonException);
            optionalFields = new OptionalFields(
                    None.getInstance(),
                    None.getInstance(),
                    None.getInstance(),
                    None.getInstance());
        }

        // This step needs both a URL and a package; if it fails, the next step retries the same
        // URL without the package restriction.
        if (!optionalFields.primary.isEmpty() &&
                !optionalFields.secondary.isEmpty() &&
                openAndroidAppUrl(optionalFields.primary.get(), optionalFields.secondary.get())) {

            return;
        }

        if (!optionalFields.primary.isEmpty() &&
                openAndroidAppUrl(optionalFields.primary.get(), null)) {

            return;
        }

        if (!optionalFields.secondary.isEmpty()) {
            final String androidPackageName = optionalFields.secondary.get();
            final Option<String> androidReferrer = optionalFields.quaternary;
            boolean delivered;

            try {
                final String packageName = androidPackageName;
                final String referrer = androidReferrer.isEmpty() ? "" : "&referrer=" + androidReferrer.get();
                final String url = "market://details?id=" + packageName + referrer;
                final Intent intent = buildIntent(url);
                // With the intent restricted to the Play Store package, this step fails and falls
                // through when no activity in that package resolves it.
                intent.setPackage("com.android.vending");
                delivered = launchIntent(intent);
            } catch (Exception exception) {
                PlotLogger.logError(context, "SystemApplinkDao", "Failed to Open Play Store Intent", exception);
                delivered = false;
            }


            if (delivered) {
                return;
            }
        }

        if (!optionalFields.tertiary.isEmpty()) {
            final String url = optionalFields.tertiary.get();
            boolean delivered;

            try {
                final Intent intent = buildIntent(url);
                delivered = launchIntent(intent);
            } catch (Exception exception) {
                PlotLogger.logError(context, "SystemApplinkDao", "Failed to deliver FallbackUrl Intent", exception);
                delivered = false;
            }


            if (delivered) {
                return;
            }
        }

        PlotLogger.logWarning(context, "SystemApplinkDao", "Failed app link. Falling back to opening app");
        // Open the app's own launcher activity
        final Intent launchIntent = activityLauncher.context.getPackageManager()
                .getLaunchIntentForPackage(activityLauncher.context.getPackageName());
        // NEW_TASK is needed because context need not be an Activity. This last step starts the
        // activity directly through context instead of ActivityLauncher, and does not check that
        // it resolves.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Returns false without launching when no activity resolves the intent, which lets openApplink
     * move to its next fallback; true means the intent was passed to ActivityLauncher.
     */
    public boolean launchIntent(Intent poll) {
        if (poll.resolveActivity(context.getPackageManager()) != null) {
            activityLauncher.launchActivity(poll);
            return true;
        }
        return false;
    }

    /**
     * A null package name leaves the intent open to any app that handles the URL. Any exception,
     * such as one from URI parsing or launching, is logged and reported as false.
     */
    public boolean openAndroidAppUrl(String androidAppUrl, String androidPackageName) {
        final boolean delivered;
        try {
            final Intent intent = buildIntent(androidAppUrl);

            if (androidPackageName != null) {
                intent.setPackage(androidPackageName);
            }

            delivered = launchIntent(intent);
        } catch (Exception exception) {
            PlotLogger.logError(context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", exception);
            return false;
        }

        return delivered;
    }

    /**
     * Builds a plain ACTION_VIEW intent for the URL, with no package or flags set.
     */
    public Intent buildIntent(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }
}
