/*
 * Checks the window of the SidebarInfo screen, its launch counting, and how it slides out. open
 * makes AsyncTask work inline and starts the activity with the servicecall extra. Each test then
 * checks the window attributes, closes the screen by a touch or by back, advances the looper past
 * the 300 ms slide, and reads the exit animation once the activity has been paused. The stored
 * preferences decide the dim amount and the side the screen leaves to.
 */
package com.eldanor.sidebar.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.eldanor.sidebar.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SidebarActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.getInstance();

    private ActivityController<SidebarInfo> open() {
        // Background parts of tasks run at once, so their results only wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(app, SidebarInfo.class).putExtra("servicecall", true);
        ActivityController<SidebarInfo> controller = Robolectric.buildActivity(SidebarInfo.class, intent).setup();
        // Idling runs the results that were posted while the activity was being set up.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void theSidebarWindowDimsCountsAndSlidesOutOnATouchOutside() {
        new Device("overlay: true").apply();
        // A stored 40 becomes a dim amount of 0.4, which is the value divided by 100.
        prefs.setIntPref(app, "pref_general_dim_background", 40);
        ActivityController<SidebarInfo> controller = open();
        SidebarInfo activity = controller.get();

        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(0.4f, window.dimAmount, 0.001f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        // One opening is counted under INFO and also under ALL.
        assertEquals(1, prefs.getLaunchCount(app, SidebarType.INFO));
        assertEquals(1, prefs.getLaunchCount(app, SidebarType.ALL));

        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.sidebar_background)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 200, 0));
        // The touch only starts the slide-out, so the activity is still running right after it.
        assertFalse(activity.isFinishing());
        // 300 ms of looper time is enough for the activity to finish.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        // The activity is paused before its pending exit animation is read.
        controller.pause();
        // Nothing stored: the handle is on the right, so the sidebar slides out to the right.
        assertEquals(R.anim.slide_out_to_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void backOnALeftSidebarSlidesItOutToTheLeftWithTheDefaultDim() {
        new Device("overlay: true").apply();
        // Storing false puts the handle on the left, the opposite of the default right side.
        prefs.setInfoSliderSide(app, false);
        ActivityController<SidebarInfo> controller = open();
        SidebarInfo activity = controller.get();
        // With no dim stored, the default dim amount is 0.5.
        assertEquals(0.5f, activity.getWindow().getAttributes().dimAmount, 0.001f);

        // Back leaves the same way as a touch outside: the activity finishes within 300 ms.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals(R.anim.slide_out_to_left, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
