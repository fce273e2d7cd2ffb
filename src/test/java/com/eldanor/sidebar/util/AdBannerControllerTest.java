/*
 * Checks when the ad banner appears on the SidebarInfo dashboard and that closing it lasts.
 * openDashboard fakes earlier openings by raising the INFO launch count, so that the real opening
 * is the next one, and then gives the banner a second to appear. banner reads the container's
 * visibility and requires the close button to match it. Recreating the activity afterwards shows
 * that a closed banner stays closed.
 */
package com.eldanor.sidebar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.SidebarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdBannerControllerTest {

    /** Opens the dashboard after it was opened that often before. */
    private static ActivityController<SidebarInfo> openDashboard(int openedBefore) {
        // The device has a single CALENDAR widget, which the test later expects as the only child
        // of the widget list.
        new Device("overlay: true\nwidget: CALENDAR").apply();
        // The opening itself counts as one more, so openedBefore=5 makes this the sixth opening.
        for (int i = 0; i < openedBefore; i++)
            Preferences.getInstance().incrementLaunchCount(RuntimeEnvironment.getApplication(), SidebarType.INFO);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ActivityController<SidebarInfo> controller = Robolectric.buildActivity(SidebarInfo.class).setup();
        // One second of looper time lets the banner finish sliding in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    private static int banner(SidebarInfo dashboard) {
        int container = dashboard.findViewById(R.id.adContainer).getVisibility();
        // The close button must always share the banner's visibility, so that one value stands for
        // both.
        assertEquals(container, dashboard.findViewById(R.id.btnCloseAd).getVisibility());
        return container;
    }

    @Test
    public void fromTheSixthOpeningTheBannerSlidesInAndStaysClosedOnceClosed() {
        ActivityController<SidebarInfo> controller = openDashboard(5);
        assertEquals(View.VISIBLE, banner(controller.get()));
        RecyclerView widgets = controller.get().findViewById(R.id.widget_container);
        assertEquals(1, widgets.getChildCount());
        View widget = widgets.getChildAt(0);
        int[] widgetAt = new int[2], bannerAt = new int[2];
        widget.getLocationInWindow(widgetAt);
        controller.get().findViewById(R.id.adContainer).getLocationInWindow(bannerAt);
        assertTrue(widget.getHeight() > 0);
        // The widget's bottom edge must be at or above the banner's top edge, so the banner never
        // covers the widget.
        assertTrue(widgetAt[1] + widget.getHeight() <= bannerAt[1]);

        controller.get().findViewById(R.id.btnCloseAd).performClick();
        assertEquals(View.GONE, banner(controller.get()));
        // The closed state has to survive recreating the activity, not just hold on the current
        // views.
        controller.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner(controller.get()));
    }

    @Test
    public void noBannerUpToTheFifthOpening() {
        // Four earlier openings make this the fifth, which still shows no banner.
        assertEquals(View.GONE, banner(openDashboard(4).get()));
    }
}
