/*
 * Drives the service that puts sidebar handles on screen as overlay windows. Requests go through
 * SidebarManager.startOverlay with a sidebar type and an action (START, STOP or CHECK), and the
 * device is settled so the service runs them. The tests then read the service's handle fields,
 * their window layout params and button look, the windows the window manager holds, the foreground
 * notification, and the activities a swipe on a handle starts. Side, colour, opacity, size and
 * position come from stored preferences. Windows appear only while overlays may be drawn and the
 * overlay isn't hidden.
 */
package com.eldanor.sidebar.util.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.SidebarApp;
import com.eldanor.sidebar.ui.SidebarContact;
import com.eldanor.sidebar.ui.ToggleOverlayActivity;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.getInstance();

    /**
     * These are all windows currently added through the window manager, used to count the handles
     * on screen.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private OverlayService send(Device device, SidebarType type, OverlayAction action) {
        SidebarManager.startOverlay(app, type, action);
        device.settle();
        // Later asserts reuse this instance after further sends, so the same service stays alive
        // across requests within a test.
        return device.service(OverlayService.class);
    }

    private static WindowManager.LayoutParams params(View handle) {
        return (WindowManager.LayoutParams) handle.getLayoutParams();
    }

    private static void touch(View handle, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go to the handle's button, with x and y in that button's own coordinates.
        handle.findViewById(R.id.overlay_button).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void handlesFollowTheStoredLookAndTheStartStopCheckRequests() {
        Device device = new Device("overlay: true").apply();
        prefs.setAppSidebarActive(app, true);
        prefs.setContactsSidebarActive(app, true);
        SidebarManager manager = new SidebarManager(app);
        // false puts the contact handle on the left, as the gravity asserted below shows.
        prefs.setContactSliderSide(app, false);
        // Colour, opacity and width are stored for the contact sidebar only, so the app handle
        // keeps the defaults asserted below.
        manager.setColor(SidebarType.CONTACT, 0xFF123456);
        manager.setSliderOpacity(SidebarType.CONTACT, 200);
        manager.setButtonWidth(SidebarType.CONTACT, 40);
        manager.initSliderPositions(SidebarType.CONTACT); // as the handle settings screen does first
        // Height 120 and y 300 are stored after the positions are initialised, and the contact
        // handle below shows both unchanged.
        manager.setSliderHeight(SidebarType.CONTACT, 120, 300);

        // START for the app sidebar also adds the other active one that is missing.
        OverlayService service = send(device, SidebarType.APP, OverlayAction.START);
        assertEquals(2, windows().size());
        WindowManager.LayoutParams apps = params(service.appView);
        // Nothing stored: right side, app colour, opacity 30, 16x96 dp at a quarter of the 470 px screen less 96.
        assertEquals(Gravity.TOP | Gravity.RIGHT, apps.gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, apps.type);
        assertEquals(16, apps.width);
        assertEquals(96, apps.height);
        // The default y of 21 is 470 / 4 = 117 less the 96 px height.
        assertEquals(21, apps.y);
        ImageButton appButton = (ImageButton) service.appView.findViewById(R.id.overlay_button);
        // The colour reaches the button as a multiply filter over its drawable, and the opacity as
        // the alpha of its background.
        assertEquals(new PorterDuffColorFilter(0xFF2196F3, PorterDuff.Mode.MULTIPLY), appButton.getColorFilter());
        assertEquals(30, appButton.getBackground().getAlpha());
        WindowManager.LayoutParams contact = params(service.contactView);
        assertEquals(Gravity.TOP | Gravity.LEFT, contact.gravity);
        assertEquals(40, contact.width);
        assertEquals(120, contact.height);
        assertEquals(300, contact.y);
        ImageButton contactButton = (ImageButton) service.contactView.findViewById(R.id.overlay_button);
        assertEquals(new PorterDuffColorFilter(0xFF123456, PorterDuff.Mode.MULTIPLY), contactButton.getColorFilter());
        assertEquals(200, contactButton.getBackground().getAlpha());

        // STOP removes only the contact handle and clears its field, leaving the app handle.
        send(device, SidebarType.CONTACT, OverlayAction.STOP);
        assertNull(service.contactView);
        assertEquals(1, windows().size());

        // CHECK without a type, as AlarmReceiver sends it: the missing active handle comes, the present one stays.
        View appHandle = service.appView;
        prefs.setInfoDashboardActive(app, true);
        send(device, null, OverlayAction.CHECK);
        // assertSame shows that CHECK kept the existing app window rather than rebuilding it.
        assertSame(appHandle, service.appView);
        assertNotNull(service.infoView);
        assertNotNull(service.contactView);
        // STOP did not clear the contact preference, so CHECK brings that handle back next to the
        // new info one: three windows.
        assertEquals(3, windows().size());
    }

    @Test
    public void notificationWhileASidebarIsActiveOpensTheHidingChoice() {
        Device device = new Device("overlay: true").apply();
        prefs.setInfoDashboardActive(app, true);
        OverlayService service = send(device, SidebarType.INFO, OverlayAction.START);

        // START with an active sidebar puts the service in the foreground with this notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(999, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification and tapping its single action both open the screen that toggles
        // the overlay.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ToggleOverlayActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, notification.actions.length);
        assertEquals(tap, shadowOf(notification.actions[0].actionIntent).getSavedIntent());

        // The settings screen turns the preference off and starts the service with no extras.
        prefs.setBooleanPref(app, "pref_show_notification", false);
        // After this intent without action, the service drops the foreground state but keeps the
        // info handle.
        app.startService(new Intent(app, OverlayService.class));
        device.settle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(service.infoView);
    }

    @Test
    public void aSwipeOnTheHandleOpensItsSidebarAndATouchOpensNothing() {
        Device device = new Device("overlay: true").apply();
        prefs.setAppSidebarActive(app, true);
        View handle = send(device, SidebarType.APP, OverlayAction.START).appView;
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        touch(handle, MotionEvent.ACTION_DOWN, 8, 40);
        touch(handle, MotionEvent.ACTION_UP, 8, 40);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A plain tap opens nothing and still vibrates with this longer pattern; the swipe below
        // gives the shorter one.
        assertArrayEquals(new long[]{0, 5, 100, 5}, shadowOf(vibrator).getPattern());

        // A handle on the right edge: a swipe of 11 dp to the left (density 1).
        touch(handle, MotionEvent.ACTION_DOWN, 12, 40);
        touch(handle, MotionEvent.ACTION_MOVE, 1, 40);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SidebarApp.class.getName(), started.intent.getComponent().getClassName());
        // The intent is marked as coming from the service and carries FLAG_ACTIVITY_NEW_TASK,
        // which a start from outside an activity needs.
        assertTrue(started.intent.getBooleanExtra("servicecall", false));
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The enter animation slides in from the handle's side, which is the right side here.
        assertEquals(R.anim.slide_in_from_right, started.options.getInt("android:activity.animEnterRes"));
        assertArrayEquals(new long[]{0, 5}, shadowOf(vibrator).getPattern());

        // lifted, and swiped again on the same handle: it opens again
        touch(handle, MotionEvent.ACTION_UP, 1, 40);
        touch(handle, MotionEvent.ACTION_DOWN, 12, 40);
        touch(handle, MotionEvent.ACTION_MOVE, 1, 40);
        assertEquals(SidebarApp.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void noHandleWithoutThePermissionOrWhileHiddenAndARestartChecks() {
        // "overlay: false" withholds the right to draw overlays, so START adds nothing and the
        // service does not go to the foreground.
        Device device = new Device("overlay: false").apply();
        prefs.setAppSidebarActive(app, true);
        OverlayService service = send(device, SidebarType.ALL, OverlayAction.START);
        assertEquals(0, windows().size());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With the right granted but the overlay hidden, there are still no windows; the
        // notification is posted anyway because a sidebar is active.
        ShadowSettings.setCanDrawOverlays(true);
        SidebarManager.setOverlayHidden(app, true);
        send(device, SidebarType.ALL, OverlayAction.START);
        assertEquals(0, windows().size());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The system restarts the sticky service with no intent: like CHECK.
        SidebarManager.setOverlayHidden(app, false);
        // With hiding cleared, the restart adds the one active handle.
        service.onStartCommand(null, 0, 9);
        assertNotNull(service.appView);
        assertEquals(1, windows().size());

        // No active sidebar: no foreground notification even with the preference on.
        prefs.setAppSidebarActive(app, false);
        // STOP removes the app handle, and with no active sidebar left the service leaves the
        // foreground.
        send(device, SidebarType.APP, OverlayAction.STOP);
        assertEquals(0, windows().size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLeftHandleOpensFromTheLeftPastTenDpAndVibratesOnlyWhenAsked() {
        Device device = new Device("overlay: true").apply();
        prefs.setContactsSidebarActive(app, true);
        prefs.setContactSliderSide(app, false);
        // Both vibration preferences are off, so neither opening nor lifting should vibrate.
        prefs.setBooleanPref(app, "pref_vibrate_on_open", false);
        prefs.setBooleanPref(app, "pref_vibrate_on_dismiss", false);
        View handle = send(device, SidebarType.CONTACT, OverlayAction.START).contactView;
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        touch(handle, MotionEvent.ACTION_DOWN, 2, 40);
        // A move of 6 dp right and 8 dp down stays under the threshold, so nothing opens.
        touch(handle, MotionEvent.ACTION_MOVE, 8, 48);
        touch(handle, MotionEvent.ACTION_UP, 8, 48);
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(handle, MotionEvent.ACTION_DOWN, 2, 40);
        // 13 - 2 = 11 dp passes the 10 dp threshold and opens the sidebar; the further move to 20
        // opens no second one, as the null below shows.
        touch(handle, MotionEvent.ACTION_MOVE, 13, 40);
        touch(handle, MotionEvent.ACTION_MOVE, 20, 40);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SidebarContact.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(R.anim.slide_in_from_left, started.options.getInt("android:activity.animEnterRes"));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(vibrator).getPattern());
    }
}
