/*
 * Checks the screen that shows one group's apps. For custom group 2 it deletes an app with
 * snackbar undo, reorders by dragging the handle, and checks through GroupContentDao that the new
 * order was stored. It also checks that the info button and the add button start the right screens
 * with the right extras. For automatic group 1 every editing control is hidden, and a recreated
 * screen keeps both its behaviours.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.database2.GroupContentDao;
import com.eldanor.sidebar.model.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppGroupDetailActivityTest {

    @Test
    public void appsAreRemovedWithUndoReorderedByDragAndOpenInfoAndSelection() {
        // Group 2 is the custom Google group, holding Gmail and Maps in that order.
        AppGroupDetailActivity detail = Views.open(AppGroupDetailActivity.class, "item_id", 2);
        RecyclerView list = detail.findViewById(R.id.app_group_content_list);
        assertEquals("Google", ((Toolbar) detail.findViewById(R.id.detail_toolbar)).getTitle());
        assertEquals(Arrays.asList("Gmail", "Maps"), Views.rows(list, R.id.app_name));

        // Deleting takes the row out at once; the snackbar's Undo puts it back in its old place.
        Views.row(list, "Gmail").findViewById(R.id.group_btn_delete).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Maps"), Views.rows(list, R.id.app_name));
        Views.find(detail.getWindow().getDecorView(), "Undo").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Gmail", "Maps"), Views.rows(list, R.id.app_name));

        View gmail = Views.row(list, "Gmail");
        // The same drag rule as on the group list: from Gmail's bottom to Maps' bottom plus 10
        // pixels, so Gmail crosses below Maps.
        Views.drag(list, gmail.findViewById(R.id.group_btn_reorder), Views.row(list, "Maps").getBottom() - gmail.getBottom() + 10);
        assertEquals(Arrays.asList("Maps", "Gmail"), Views.rows(list, R.id.app_name));
        // Reads the stored entries, not the adapter, to show that the drag order was saved; each
        // package is followed by a space, which is why the expected string ends in one.
        GroupContentDao entries = new GroupContentDao(detail);
        entries.open();
        StringBuilder stored = new StringBuilder();
        for (AppEntry entry : entries.getByGroup(GroupManager.getInstance(detail).getGroup(2)))
            stored.append(entry.getPackageName()).append(' ');
        entries.close();
        assertEquals("com.google.android.apps.maps com.google.android.gm ", stored.toString());

        Views.row(list, "Gmail").findViewById(R.id.group_btn_app_info).performClick();
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("com.google.android.gm", info.getStringExtra("APP_INFO_PACKAGE"));
        // The add button must pass the group id as item_id; the default of -1 makes a missing
        // extra fail the check.
        detail.findViewById(R.id.fab).performClick();
        Intent selection = shadowOf(detail).getNextStartedActivity();
        assertEquals(AppSelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertEquals(2, selection.getIntExtra("item_id", -1));
    }

    @Test
    public void anAutomaticGroupsAppsCanNeitherBeRemovedNorMovedNorAdded() {
        // Group 1 is automatic: no add button, no delete or reorder handle on its rows, and no add
        // item in the toolbar menu.
        AppGroupDetailActivity detail = Views.open(AppGroupDetailActivity.class, "item_id", 1);
        RecyclerView list = detail.findViewById(R.id.app_group_content_list);
        assertEquals(View.GONE, detail.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, Views.row(list, "Gmail").findViewById(R.id.group_btn_delete).getVisibility());
        assertEquals(View.GONE, Views.row(list, "Gmail").findViewById(R.id.group_btn_reorder).getVisibility());
        assertEquals(null, ((Toolbar) detail.findViewById(R.id.detail_toolbar)).getMenu().findItem(R.id.action_add_group_content));
    }

    @Test
    public void afterARecreationTheButtonStillOpensTheSelectionAndStaysHiddenForAnAutomaticGroup() {
        Views.open(AppGroupDetailActivity.class, "item_id", 2);
        // Opened first with the Views helper, then a second instance rebuilt through a
        // configuration change is checked.
        AppGroupDetailActivity detail = recreated(2);
        detail.findViewById(R.id.fab).performClick();
        assertEquals(AppSelectionActivity.class.getName(), Views.started(detail));
        // The automatic group still hides the button after recreation.
        assertEquals(View.GONE, recreated(1).findViewById(R.id.fab).getVisibility());
    }

    /**
     * Builds, sets up and recreates a new instance for the given group, returning the rebuilt
     * activity.
     */
    private static AppGroupDetailActivity recreated(int groupId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppGroupDetailActivity.class).putExtra("item_id", groupId);
        return Robolectric.buildActivity(AppGroupDetailActivity.class, intent).setup().recreate().get();
    }
}
