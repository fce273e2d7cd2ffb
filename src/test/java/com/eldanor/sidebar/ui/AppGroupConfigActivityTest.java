/*
 * Checks the screen that picks a group's apps. Opened for custom group 2, it lists every app with
 * a checkbox that shows whether the app is in the group, and each toggle changes the GroupManager
 * group at once. The filter spinner and the search then narrow the grid; every change idles the
 * looper before the rows are read. Opened for automatic group 1, it shows the info panel and
 * ignores clicks.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppGroupConfigActivityTest {

    /**
     * Finds the row by its label and returns that row's checkbox, so the state can be read back
     * after either the row or the box is clicked.
     */
    private static CheckBox box(RecyclerView list, String label) {
        return (CheckBox) Views.row(list, label).findViewById(R.id.app_checkbox);
    }

    @Test
    public void checkboxesAddAndRemoveAppsAndTheFilterAndSearchNarrowTheGrid() {
        AppGroupConfigActivity config = Views.open(AppGroupConfigActivity.class, "APP_GROUP_ID", 2);
        RecyclerView list = config.findViewById(R.id.list_view);
        assertEquals("Group: Google", config.getSupportActionBar().getTitle());
        assertEquals(View.GONE, config.findViewById(R.id.group_info).getVisibility());
        assertEquals(Arrays.asList("Calculator", "Gmail", "Maps", "Notes", "Sidebar"), Views.rows(list, R.id.app_name));
        assertTrue(box(list, "Gmail").isChecked());
        assertFalse(box(list, "Notes").isChecked());

        // Clicking the whole row toggles like clicking the box: Notes goes in and Gmail comes out,
        // leaving only the Maps and Notes packages as keys.
        Views.row(list, "Notes").performClick();
        box(list, "Gmail").performClick();
        AppGroup google = GroupManager.getInstance(config).getGroup(2);
        assertEquals("[com.google.android.apps.maps, org.example.notes]", google.getAppMap().keySet().toString());

        // Position 1 keeps only the group's members and position 2 only the other apps; the search
        // "CAL" then applies on top of that filter and matches "Calculator" whatever the case.
        config.filterSpinner.setSelection(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Maps", "Notes"), Views.rows(list, R.id.app_name));
        config.filterSpinner.setSelection(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Calculator", "Gmail", "Sidebar"), Views.rows(list, R.id.app_name));
        config.searchView.setQuery("CAL", false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Calculator"), Views.rows(list, R.id.app_name));
    }

    @Test
    public void anAutomaticGroupShowsItsInfoAndNoCheckboxCanBeChanged() {
        AppGroupConfigActivity config = Views.open(AppGroupConfigActivity.class, "APP_GROUP_ID", 1);
        RecyclerView list = config.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, config.findViewById(R.id.group_info).getVisibility());
        assertTrue(box(list, "Notes").isChecked());
        assertFalse(box(list, "Notes").isEnabled());
        // On an automatic group a row click changes nothing; Notes stays a member of group 1.
        Views.row(list, "Notes").performClick();
        assertTrue(GroupManager.getInstance(config).getGroup(1).getAppMap().containsKey("org.example.notes"));
    }
}
