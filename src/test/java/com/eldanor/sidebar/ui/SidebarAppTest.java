/*
 * Tests the app sidebar activity on a device described in text, one "app: package | label" line
 * per installed app. open performs a first start, sets any named boolean preferences to false,
 * builds SidebarApp and waits for loading to settle. page reaches a group's RecyclerView by its
 * fragment index. The tests cover group pages with previous and next arrows and a letter bar,
 * search, the resize handle and the menu actions. They also cover a single tap that launches an
 * app, a double tap that opens app info, restoring from saved state, and the state with no visible
 * group.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.util.SidebarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SidebarAppTest {

    /**
     * The two com.google.android packages are the ones the tests expect on the "Google" page. The
     * others appear only under all apps.
     */
    static final String APPS = "app: com.google.android.gm | Gmail\napp: com.google.android.apps.maps | Maps\n"
            + "app: org.example.notes | Notes\napp: org.example.calc | Calculator\n";

    /** A first start on a device with these apps (and preferences), then the app sidebar opens. */
    static SidebarApp open(String deviceText, String... booleanPrefs) {
        Device device = new Device(deviceText).apply();
        Views.tasksAtOnce();
        device.settle();
        // Each named preference is committed as false before the activity is built, so it is
        // already in place when the activity creates itself.
        for (String pref : booleanPrefs)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(pref, false).commit();
        SidebarApp sidebar = Robolectric.buildActivity(SidebarApp.class).setup().get();
        device.settleAndWait();
        return sidebar;
    }

    static RecyclerView page(SidebarApp sidebar, int position) {
        // This relies on the support fragment manager listing the page fragments in page order, so
        // index 1 is the second group.
        Fragment fragment = sidebar.getSupportFragmentManager().getFragments().get(position);
        return ((SidebarApp.AppGroupFragment) fragment).getRecyclerView();
    }

    @Test
    public void pagesPerGroupWithNavigationLettersSearchResizeAndMenu() {
        StringBuilder apps = new StringBuilder(APPS);
        // Fourteen extra apps bring the total to eighteen, so the grid has to scroll and most
        // letters have a target.
        for (String name : "Atlas Books Camera Clock Drive Email Files Keep Music News Phone Photos Radio Store".split(" "))
            apps.append("app: org.example.").append(name.toLowerCase()).append(" | ").append(name).append("\n");
        SidebarApp sidebar = open(apps.toString());
        ViewPager pager = sidebar.findViewById(R.id.container);
        // Only two pages exist: all apps, and the one group holding the two Google apps.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("All apps", pager.getAdapter().getPageTitle(0));
        assertEquals("Google", pager.getAdapter().getPageTitle(1));
        assertEquals(Arrays.asList("Atlas", "Books", "Calculator"), Views.rows(page(sidebar, 0), R.id.app_name).subList(0, 3));
        View last = sidebar.findViewById(R.id.app_group_last), next = sidebar.findViewById(R.id.app_group_next);
        View letters = sidebar.findViewById(R.id.shortcut_container);
        // Alpha 0.5 marks the arrow that has no page to go to, and 1.0 an active one. Visibility 0
        // is View.VISIBLE.
        assertEquals("0.5 1.0 0", last.getAlpha() + " " + next.getAlpha() + " " + letters.getVisibility());

        // F scrolls to Files, the first app with it (its row of 3 starts at 6); # goes back to the top
        GridLayoutManager grid = (GridLayoutManager) page(sidebar, 0).getLayoutManager();
        touchLetter(sidebar, "F");
        // The sorted list runs Atlas, Books, Calculator, Camera, Clock, Drive, Email, Files, which
        // puts Files at index 7. With rows of three, 7 - 7 % 3 = 6.
        assertEquals(6, grid.findFirstCompletelyVisibleItemPosition());
        touchLetter(sidebar, "#");
        assertEquals(0, grid.findFirstCompletelyVisibleItemPosition());
        // a new touch on the letter of the last one selects it again
        touchLetter(sidebar, "F");
        // Scrolling back without touching the letter bar sets up the case where the same letter is
        // chosen a second time.
        page(sidebar, 0).scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        touchLetter(sidebar, "F");
        assertEquals(6, grid.findFirstCompletelyVisibleItemPosition());

        EditText search = sidebar.findViewById(R.id.general_search);
        // Idling lets the filter publish its results. "ph" keeps only Phone and Photos, and the
        // text is cleared before paging on.
        search.setText("ph");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Phone", "Photos"), Views.rows(page(sidebar, 0), R.id.app_name));
        search.setText("");

        // next: "Google", in own order (no letter bar), the last page
        next.performClick();
        // A second of idling lets the pager's page change finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        // On the last page the next arrow drops to 0.5, and the letter bar is 4, which is
        // View.INVISIBLE.
        assertEquals("1.0 0.5 4", last.getAlpha() + " " + next.getAlpha() + " " + letters.getVisibility());
        assertEquals(Arrays.asList("Gmail", "Maps"), Views.rows(page(sidebar, 1), R.id.app_name));

        // the handle dragged 40 px toward the edge narrows the right-hand sidebar, and the width is stored
        int width = sidebar.findViewById(R.id.sidebar).getWidth();
        Views.touch(sidebar.findViewById(R.id.button_resize), 5, 5, 40, 0);
        assertEquals(width - 40, sidebar.findViewById(R.id.sidebar).getWidth());
        // A fresh SidebarManager reads the width back from storage, so the test proves it was
        // persisted and not just laid out.
        assertEquals(width - 40, new SidebarManager(sidebar).getSidebarWidth(SidebarType.APP));

        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_add_app));
        Intent config = shadowOf(sidebar).getNextStartedActivity();
        assertEquals(AppGroupConfigActivity.class.getName(), config.getComponent().getClassName());
        // The current page is the Google group here, whose id is expected to be 2. The add slot on
        // the all-apps page carries 1.
        assertEquals(2, config.getIntExtra("APP_GROUP_ID", -1));
        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_edit_group));
        assertEquals(AppGroupActivity.class.getName(), Views.started(sidebar));
        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), Views.started(sidebar));
    }

    private static void touchLetter(SidebarApp sidebar, String letter) {
        ViewGroup list = sidebar.findViewById(R.id.shortcut_inner_border);
        View item = Views.find(list, letter);
        Views.touch(sidebar.findViewById(R.id.shortcut_container), 5, list.getTop() + item.getTop() + item.getHeight() / 2f, 0, 0);
    }

    @Test
    public void tapStartsTheAppAndClosesDoubleTapOpensAppInfoAddSlotOpensGroupConfig() {
        SidebarApp sidebar = open(APPS);
        RecyclerView page = page(sidebar, 0);
        // the icon size preference's default is the small size
        assertEquals(sidebar.getResources().getDimensionPixelSize(R.dimen.app_sidebar_icon_size_small),
                Views.row(page, "Maps").findViewById(R.id.app_icon).getLayoutParams().height);

        View maps = Views.row(page, "Maps");
        // Two clicks in a row count as a double tap, which starts AppInfoActivity with the
        // package. After a further second nothing else has been started, so no app launch follows
        // the double tap.
        maps.performClick();
        maps.performClick();
        Intent info = shadowOf(sidebar).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("com.google.android.apps.maps", info.getStringExtra("APP_INFO_PACKAGE"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, Views.started(sidebar));

        Views.row(page, "Add").performClick();
        Intent config = shadowOf(sidebar).getNextStartedActivity();
        assertEquals(AppGroupConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(1, config.getIntExtra("APP_GROUP_ID", -1));

        Views.row(page, "Gmail").performClick();
        // A single tap does not act at once. Only after 300 ms is the launcher intent for the
        // package started and the sidebar finished, which keeps a tap apart from the first half of
        // a double tap.
        assertFalse(sidebar.isFinishing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent launch = shadowOf(sidebar).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.google.android.gm", launch.getComponent().getPackageName());
        assertTrue(sidebar.isFinishing());
    }

    @Test
    public void aSidebarThatTheSystemRestoresInANewProcessShowsItsPagesAgain() {
        Device device = new Device(APPS).apply();
        Views.tasksAtOnce();
        device.settle();
        ActivityController<SidebarApp> sidebar = Robolectric.buildActivity(SidebarApp.class).setup();
        device.settleAndWait();
        Bundle saved = new Bundle();
        // State is saved from a fully loaded sidebar and then handed to a new activity built on a
        // second device that is constructed but never applied.
        sidebar.saveInstanceState(saved);

        device = new Device(APPS);
        Views.tasksAtOnce();
        SidebarApp restored = Robolectric.buildActivity(SidebarApp.class).setup(saved).get();
        device.settleAndWait();
        // The restored all-apps page lists the four apps in label order.
        assertEquals(Arrays.asList("Calculator", "Gmail", "Maps", "Notes"), Views.rows(page(restored, 0), R.id.app_name).subList(0, 4));
    }

    @Test
    public void withNoVisibleGroupTheCreateGroupTextOpensTheGroupListAndHiddenNavButtonsStayHidden() {
        Device device = new Device(APPS).apply();
        Views.tasksAtOnce();
        device.settle();
        // Every group is hidden through the GroupManager singleton before the activity is built,
        // so the activity starts with no visible group.
        for (AppGroup group : GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroups())
            group.setVisible(false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_show_nav_buttons", false).commit();
        SidebarApp sidebar = Robolectric.buildActivity(SidebarApp.class).setup().get();
        device.settle();

        // 8 is View.GONE, for the icon grid and both arrows.
        assertEquals("8 8 8", sidebar.findViewById(R.id.app_icons).getVisibility() + " "
                + sidebar.findViewById(R.id.app_group_last).getVisibility() + " " + sidebar.findViewById(R.id.app_group_next).getVisibility());
        // With no group page, the add-app action is hidden.
        assertFalse(((Toolbar) sidebar.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add_app).isVisible());
        TextView createGroup = sidebar.findViewById(R.id.app_info_create_group);
        assertEquals(View.VISIBLE, createGroup.getVisibility());
        createGroup.performClick();
        assertEquals(AppGroupActivity.class.getName(), Views.started(sidebar));
    }

    @Test
    public void searchFindsTheDefaultGoogleGroupsAppsByLabelRightAfterTheFirstStartWithoutShownNames() {
        // Names are switched off, yet search still matches on the label.
        SidebarApp sidebar = open(APPS, "pref_app_show_name");
        RecyclerView google = page(sidebar, 1);
        // The Google page holds Gmail, Maps and the add slot.
        assertEquals(3, google.getAdapter().getItemCount());
        ((EditText) sidebar.findViewById(R.id.general_search)).setText("map");
        // Maps and the add slot
        assertEquals(2, google.getAdapter().getItemCount());
    }
}
