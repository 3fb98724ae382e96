package com.calravik.retail.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.geofence.PlotHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug console: an app's FragmentActivity hosts ConsoleFragment, whose view is the
 * pull-to-refresh layout around the WebView that shows the console's report.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleFragmentTest {

    private PlotHarness h;

    @Before
    public void setUp() {
        h = new PlotHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void consoleOpensWithItsRefreshLayoutAndWebView() {
        h.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConsoleFragment fragment = ConsoleFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        h.onDb(() -> { });
        shadowOf(Looper.getMainLooper()).idle();

        View view = fragment.getView();
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipe_refresh);
        WebView webView = view.findViewById(R.id.plot_console_web_view);
        assertSame(view, swipeRefresh);
        assertSame(swipeRefresh, webView.getParent());
        // The recorder is on only for a debug plotconfig.json asset or the library's own test and
        // example apps; this app has neither, so no report is loaded and the indicator stays on.
        assertTrue(swipeRefresh.isRefreshing());
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }
}
