package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SidebarAppTest {

    static final String APPS = "app: com.google.android.gm | Gmail\napp: com.google.android.apps.maps | Maps\n"
            + "app: org.example.notes | Notes\napp: org.example.calc | Calculator\n";

    /** A first start on a device with these apps (and preferences), then the app sidebar opens. */
    static SidebarApp open(String deviceText, String... booleanPrefs) {
        Views.tasksAtOnce();
        Device device = new Device(deviceText).apply();
        device.settle();
        for (String pref : booleanPrefs)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(pref, false).commit();
        SidebarApp sidebar = Robolectric.buildActivity(SidebarApp.class).setup().get();
        device.settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return sidebar;
    }

    static RecyclerView page(SidebarApp sidebar, int position) {
        Fragment fragment = sidebar.getSupportFragmentManager().getFragments().get(position);
        return ((SidebarApp.AppGroupFragment) fragment).getRecyclerView();
    }

    static Intent started(SidebarApp sidebar) {
        return shadowOf(sidebar).getNextStartedActivity();
    }

    @Test
    public void sidebarShowsAPagePerGroupWithNavigationLettersSearchResizeAndMenu() {
        StringBuilder apps = new StringBuilder(APPS);
        for (String name : "Atlas Books Camera Clock Drive Email Files Keep Music News Phone Photos Radio Store".split(" "))
            apps.append("app: org.example.").append(name.toLowerCase()).append(" | ").append(name).append("\n");
        SidebarApp sidebar = open(apps.toString());
        ViewPager pager = sidebar.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("All apps", pager.getAdapter().getPageTitle(0));
        assertEquals("Google", pager.getAdapter().getPageTitle(1));
        assertEquals(Arrays.asList("Atlas", "Books", "Calculator", "Camera"), Views.rows(page(sidebar, 0), R.id.app_name).subList(0, 4));
        View last = sidebar.findViewById(R.id.app_group_last), next = sidebar.findViewById(R.id.app_group_next);
        View letters = sidebar.findViewById(R.id.shortcut_container);
        assertEquals(0.5f, last.getAlpha(), 0f);
        assertEquals(1f, next.getAlpha(), 0f);
        assertEquals(View.VISIBLE, letters.getVisibility());

        // the letter F scrolls to Files, the first app with it (row of 3 from position 6); # goes back up
        GridLayoutManager grid = (GridLayoutManager) page(sidebar, 0).getLayoutManager();
        touchLetter(sidebar, "F");
        assertEquals(6, grid.findFirstCompletelyVisibleItemPosition());
        touchLetter(sidebar, "#");
        assertEquals(0, grid.findFirstCompletelyVisibleItemPosition());

        // the search field narrows the page by label
        ((EditText) sidebar.findViewById(R.id.general_search)).setText("ph");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Phone", "Photos"), Views.rows(page(sidebar, 0), R.id.app_name));
        ((EditText) sidebar.findViewById(R.id.general_search)).setText("");

        // next goes to "Google" (own order: no letter bar) and is dimmed there
        next.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, last.getAlpha(), 0f);
        assertEquals(0.5f, next.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, letters.getVisibility());
        assertEquals(Arrays.asList("Gmail", "Maps"), Views.rows(page(sidebar, 1), R.id.app_name));

        // dragging the resize handle 40 px toward the screen's edge narrows the right-hand sidebar and stores it
        View handle = sidebar.findViewById(R.id.button_resize);
        int width = sidebar.findViewById(R.id.sidebar).getWidth();
        long time = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 25, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 45, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(width - 40, sidebar.findViewById(R.id.sidebar).getWidth());
        assertEquals(width - 40, new SidebarManager(sidebar).getSidebarWidth(SidebarType.APP));

        // the menu: add apps to the current group, the group list, settings
        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_add_app));
        Intent config = started(sidebar);
        assertEquals(AppGroupConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(2, config.getIntExtra("APP_GROUP_ID", -1));
        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_edit_group));
        assertEquals(AppGroupActivity.class.getName(), started(sidebar).getComponent().getClassName());
        assertTrue(shadowOf(sidebar).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), started(sidebar).getComponent().getClassName());
    }

    private static void touchLetter(SidebarApp sidebar, String letter) {
        ViewGroup list = sidebar.findViewById(R.id.shortcut_inner_border);
        View item = Views.find(list, letter);
        float y = list.getTop() + item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View bar = sidebar.findViewById(R.id.shortcut_container);
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 5, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void tapStartsTheAppAndClosesDoubleTapOpensAppInfoAddSlotOpensGroupConfig() {
        SidebarApp sidebar = open(APPS);
        RecyclerView page = page(sidebar, 0);

        View maps = Views.row(page, "Maps");
        maps.performClick();
        maps.performClick();
        Intent info = started(sidebar);
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("com.google.android.apps.maps", info.getStringExtra("APP_INFO_PACKAGE"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, started(sidebar));

        Views.row(page, "Add").performClick();
        Intent config = started(sidebar);
        assertEquals(AppGroupConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(1, config.getIntExtra("APP_GROUP_ID", -1));

        Views.row(page, "Gmail").performClick();
        assertFalse(sidebar.isFinishing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent launch = started(sidebar);
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.google.android.gm", launch.getComponent().getPackageName());
        assertTrue(sidebar.isFinishing());
    }

    @Test
    public void withNoVisibleGroupTheCreateGroupTextOpensTheGroupListAndHiddenNavButtonsStayHidden() {
        Views.tasksAtOnce();
        Device device = new Device(APPS).apply();
        device.settle();
        for (AppGroup group : GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroups())
            group.setVisible(false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_app_show_nav_buttons", false).commit();
        SidebarApp sidebar = Robolectric.buildActivity(SidebarApp.class).setup().get();
        device.settle();

        assertEquals(View.GONE, sidebar.findViewById(R.id.app_icons).getVisibility());
        assertEquals(View.GONE, sidebar.findViewById(R.id.app_group_last).getVisibility());
        assertEquals(View.GONE, sidebar.findViewById(R.id.app_group_next).getVisibility());
        Menu menu = ((Toolbar) sidebar.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_add_app).isVisible());
        TextView createGroup = sidebar.findViewById(R.id.app_info_create_group);
        assertEquals(View.VISIBLE, createGroup.getVisibility());
        createGroup.performClick();
        assertEquals(AppGroupActivity.class.getName(), started(sidebar).getComponent().getClassName());
    }

    @Test
    public void searchFindsTheDefaultGoogleGroupsAppsByLabelRightAfterTheFirstStartWithoutShownNames() {
        SidebarApp sidebar = open(APPS, "pref_app_show_name");
        RecyclerView google = page(sidebar, 1);
        assertEquals(3, google.getAdapter().getItemCount());
        ((EditText) sidebar.findViewById(R.id.general_search)).setText("map");
        // Maps and the add slot
        assertEquals(2, google.getAdapter().getItemCount());
    }
}
