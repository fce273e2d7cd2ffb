/*
 * Checks the choice screen that hides the sidebar handles. The choice screen is opened the way the
 * notification opens it, and the tests check what each choice leaves on the window manager and in
 * the alarm manager. showHandles must run first, because choose and overlayWindows depend on the
 * two overlay windows it starts. chosenAt is written by choose and read afterwards to predict when
 * the alarm is due. Every step that posts work is followed by device.settle(), so windows and
 * alarms are counted only after the posted work has run.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToggleOverlayActivityTest {
    /**
     * The same Application instance is used to start the overlay, to read its windows and to reach
     * the alarm shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set just before OK is pressed, so that the expected trigger time is this reading plus the
     * chosen delay; this depends on the test clock not moving between the reading and the click.
     */
    private long chosenAt;

    private Device showHandles() {
        Device device = new Device("overlay: true").apply();
        Preferences.getInstance().setAppSidebarActive(app, true);
        Preferences.getInstance().setContactsSidebarActive(app, true);
        SidebarManager.startOverlay(app, SidebarType.ALL, OverlayAction.START);
        device.settle();
        // Activating two sidebars gives two windows, and every later count is compared against
        // this baseline.
        assertEquals(2, windows().size());
        return device;
    }

    /**
     * Counts every view added through the window manager, so it also includes windows that are not
     * overlay handles.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Opens the choice as the notification does and picks one; the overlay windows are left. */
    private ToggleOverlayActivity choose(Device device, int choice) {
        ToggleOverlayActivity activity = Robolectric.buildActivity(ToggleOverlayActivity.class).setup().get();
        activity.findViewById(choice).performClick();
        chosenAt = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.button_ok).performClick();
        assertTrue(activity.isFinishing());
        device.settle();
        return activity;
    }

    private int overlayWindows() {
        int n = 0;
        // Only windows that contain an overlay_button count, so other windows added to the window
        // manager do not change the result.
        for (View window : windows()) if (window.findViewById(R.id.overlay_button) != null) n++;
        return n;
    }

    @Test
    public void hidingForTwoMinutesRemovesTheHandlesUntilTheAlarmFires() {
        Device device = showHandles();
        // toggle2 hides the handles for 120000 ms, which is two minutes.
        choose(device, R.id.toggle2);
        assertEquals(0, overlayWindows());
        assertTrue(SidebarManager.isOverlayHidden(app));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is timed on elapsed realtime, so its trigger time is compared against a
        // SystemClock.elapsedRealtime reading.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(chosenAt + 120000, alarm.triggerAtTime);

        // Firing the alarm by hand stands in for waiting the two minutes; once the handles are
        // back, the overlay no longer counts as hidden.
        alarms.fireAlarm(alarm);
        device.settle();
        assertFalse(SidebarManager.isOverlayHidden(app));
        assertEquals(2, overlayWindows());
    }

    @Test
    public void theFourthChoiceOpensTheMainScreenWhichShowsTheHandlesAgain() {
        Device device = showHandles();
        // toggle1 hides the handles first, so that the fourth choice has something to restore.
        choose(device, R.id.toggle1);
        assertEquals(0, overlayWindows());

        ToggleOverlayActivity activity = choose(device, R.id.toggle4);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is built from the exact intent that was started, and it is building it
        // that brings both handles back.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        device.settle();
        assertFalse(SidebarManager.isOverlayHidden(app));
        assertEquals(2, overlayWindows());
    }

    @Test
    public void aNewChoiceReplacesThePendingAlarmAndCancelHidesNothing() {
        Device device = showHandles();
        // Cancel finishes the screen without hiding anything and without scheduling an alarm.
        Robolectric.buildActivity(ToggleOverlayActivity.class).setup().get().findViewById(R.id.button_cancel).performClick();
        device.settle();
        assertEquals(2, overlayWindows());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(0, alarms.getScheduledAlarms().size());

        choose(device, R.id.toggle3);
        // A second choice replaces the first: only one alarm is left, and it is due 30000 ms after
        // the toggle1 click rather than after the toggle3 click.
        choose(device, R.id.toggle1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(chosenAt + 30000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
