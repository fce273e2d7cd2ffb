/*
 * Checks that the boot broadcast clears the stored hidden state of the overlay and brings back the
 * handles of the active sidebars.
 */
package com.eldanor.sidebar.util.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void afterBootTheHiddenHandlesComeBack() {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device("overlay: true").apply();
        Preferences.getInstance().setAppSidebarActive(app, true);
        Preferences.getInstance().setInfoDashboardActive(app, true);
        // Hidden for a while when the device went down: the alarm that would have ended it is gone.
        SidebarManager.setOverlayHidden(app, true);

        // The intent is sent as a real broadcast so the receiver registered for it gets it. Idling
        // the looper delivers it, and settling the device lets the work it starts finish.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        device.settle();

        assertFalse(SidebarManager.isOverlayHidden(app));
        // There are two windows: one handle each for the two active sidebars, the app sidebar and
        // the info dashboard.
        assertEquals(2, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().size());
    }
}
