/*
 * Robolectric tests of the system-info widget's battery, storage and memory tiles. A device text
 * sets the battery level and temperature, the storage and memory totals with their free parts, and
 * which actions have a settings screen. tiles() waits for the widget's ProgressAnimator threads to
 * finish counting up before it reads each tile, and tap() reports what a tile's click starts.
 */
package com.eldanor.sidebar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.SidebarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoWidgetTest {

    /** A system settings screen that answers an action: "handler: ACTION |  | com.android.settings". */
    private static final String SCREEN = "handler: ", SETTINGS = " |  | com.android.settings\n";
    /**
     * Storage of 65536 with 14336 free has 51200 in use, 78% of the total, and shows as 14 Gb
     * free. Memory of 4096 with 1536 free is 62.5% used and shows as 62% with 1.5 Gb free.
     */
    private static final String DEVICE = "widget: SYSTEM_INFO\nbattery: 76 | 31.5\nstorage: 65536 | 14336\n"
            + "memory: 4096 | 1536\n" + SCREEN + Intent.ACTION_POWER_USAGE_SUMMARY + SETTINGS + SCREEN
            + Settings.ACTION_INTERNAL_STORAGE_SETTINGS + SETTINGS + SCREEN + Settings.ACTION_APPLICATION_SETTINGS + SETTINGS;

    private SidebarInfo open(String deviceText) {
        Device device = new Device(deviceText).apply();
        SidebarInfo activity = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        device.settleAndWait();
        return activity;
    }

    /** Each tile's title, level and info, once the levels have counted up (on the widget's own threads). */
    private static List<String> tiles(SidebarInfo activity) throws InterruptedException {
        // Joins every live thread whose class is ProgressAnimator, so the counted levels are
        // final, then idles the main looper to run what is queued on it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("ProgressAnimator")) thread.join();
        }
        ShadowLooper.idleMainLooper();
        List<String> tiles = new ArrayList<>();
        for (int tile : new int[]{R.id.battery, R.id.disk, R.id.ram}) {
            View view = activity.findViewById(tile);
            tiles.add(text(view, R.id.widget_sys_info_title) + " " + text(view, R.id.widget_sys_info_level)
                    + " " + text(view, R.id.widget_sys_info_info));
        }
        return tiles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String tap(SidebarInfo activity, int tile) {
        activity.findViewById(tile).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Gives null when the click starts nothing; otherwise the action, or the package name when
        // the intent has no action.
        return started == null ? null : started.getAction() != null ? started.getAction() : started.getComponent().getPackageName();
    }

    @Test
    public void theTilesShowBatteryStorageAndMemoryAndOpenTheirSystemScreens() throws InterruptedException {
        SidebarInfo activity = open(DEVICE);
        assertEquals("[Battery 76% 31.5 °C, Storage 78% 14 Gb free, Memory 62% 1.5 Gb free]", tiles(activity).toString());
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, tap(activity, R.id.battery));
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, tap(activity, R.id.disk));
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, tap(activity, R.id.ram));
    }

    @Test
    public void memoryOpensTheStoredTaskManagerOnceItIsInstalledAndATileWithoutAScreenOpensNothing() {
        // commit() writes the task-manager preference synchronously, so it is stored before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_info_task_manager", "org.example.tasks").commit();
        SidebarInfo activity = open("widget: SYSTEM_INFO\n" + SCREEN + Settings.ACTION_APPLICATION_SETTINGS + SETTINGS);
        // With the stored task manager not installed, memory opens the application settings;
        // battery has no screen on this device, so nothing starts.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, tap(activity, R.id.ram));
        assertNull(tap(activity, R.id.battery));

        // Once org.example.tasks is installed, the memory tile starts it with ACTION_MAIN.
        activity = open("widget: SYSTEM_INFO\napp: org.example.tasks | Tasks");
        assertEquals(Intent.ACTION_MAIN, tap(activity, R.id.ram));
    }
}
