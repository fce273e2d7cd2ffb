/*
 * Checks how the main screen depends on the overlay permission. With it granted, the info card is
 * hidden, every card's switch shows and the level reads 0%. Without it, the info card shows and
 * the switches hide. open() applies the Device text, builds the activity and waits for the device
 * to settle before any check.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The device text is applied before the activity is built, so the screen reads the permission
     * state while it is being created.
     */
    private MainActivity open(String deviceText) {
        Device device = new Device(deviceText).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settleAndWait();
        return activity;
    }

    @Test
    public void withTheOverlayPermissionTheSwitchesShow() {
        MainActivity activity = open("overlay: true");
        assertEquals("Sidebar", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.main_overlay_info).getVisibility());
        for (int card : new int[]{R.id.main_apps, R.id.main_contacts, R.id.main_dashboard, R.id.main_premium})
            assertEquals(View.VISIBLE, activity.findViewById(card).findViewById(R.id.sidebar_switch).getVisibility());
        assertEquals("0%\nactivated", ((android.widget.TextView) activity.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void withoutTheOverlayPermissionTheOverlayCardShowsAndTheSwitchesHide() {
        MainActivity activity = open("overlay: false");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_overlay_info).getVisibility());
        for (int card : new int[]{R.id.main_apps, R.id.main_contacts, R.id.main_dashboard, R.id.main_premium})
            assertEquals(View.GONE, activity.findViewById(card).findViewById(R.id.sidebar_switch).getVisibility());
    }
}
