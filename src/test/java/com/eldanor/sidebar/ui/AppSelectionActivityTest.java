/*
 * Checks the screen that adds apps to one group. Opened for group 2, it lists every app with a
 * checkbox for membership and a line naming the groups that already hold the app. A toggle updates
 * both the GroupManager group and that line at once. Installing an app and then choosing refresh
 * reloads the list, and the checkboxes follow the membership left by the toggles.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppSelectionActivityTest {

    @Test
    public void checkboxesAddAndRemoveAppsShowingTheirGroupsAndRefreshReloads() {
        AppSelectionActivity selection = Views.open(AppSelectionActivity.class, "item_id", 2);
        RecyclerView list = selection.findViewById(R.id.appselection_list);
        // A dialog was shown (null here would throw), but it is no longer showing once the screen
        // is open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Google", selection.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Calculator", "Gmail", "Maps", "Notes", "Sidebar"), Views.rows(list, R.id.app_name));
        // The groups that hold the app, comma-separated and in group order.
        assertEquals("All apps, Google", groups(list, "Gmail"));
        assertTrue(box(list, "Gmail").isChecked());

        // A row click adds Notes to Google, and its groups line updates without a reload.
        Views.row(list, "Notes").performClick();
        assertEquals("All apps, Google", groups(list, "Notes"));
        box(list, "Gmail").performClick();
        assertEquals("All apps", groups(list, "Gmail"));
        assertEquals("[com.google.android.apps.maps, org.example.notes]",
                GroupManager.getInstance(selection).getGroup(2).getAppMap().keySet().toString());

        // A sixth app is installed after the list was built; only the refresh picks it up.
        Device.installApp("org.example.radio", "Radio");
        assertTrue(shadowOf(selection).clickMenuItem(R.id.action_refresh));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Six rows; the first five, sorted by label, put Radio between Notes and Sidebar. The
        // checkboxes keep the changes: Gmail unchecked, Notes checked.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Calculator", "Gmail", "Maps", "Notes", "Radio"), Views.rows(list, R.id.app_name).subList(0, 5));
        assertFalse(box(list, "Gmail").isChecked());
        assertTrue(box(list, "Notes").isChecked());
    }

    private static String groups(RecyclerView list, String label) {
        return ((TextView) Views.row(list, label).findViewById(R.id.app_groups)).getText().toString();
    }

    private static CheckBox box(RecyclerView list, String label) {
        return (CheckBox) Views.row(list, label).findViewById(R.id.app_add_checkBox);
    }
}
