/*
 * Drives the group list screen under Robolectric and checks the rows it shows against what
 * GroupDao has stored after each user action. open() starts the screen and keeps its RecyclerView,
 * which button() and the Views row lookups then search by label. click() and save() idle the main
 * looper after each action, so dialogs and posted work have settled before anything is asserted.
 * The first test is one long sequence in which each step depends on the state the step before
 * left: the group added first is later refused a sibling, renamed, and then moved past by a drag.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.database2.GroupDao;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppGroupActivityTest {

    /**
     * Set by open() together with groups; button() and every row check read it, so each test must
     * call open() first.
     */
    private AppGroupActivity groups;
    private RecyclerView list;

    private void open() {
        groups = Views.open(AppGroupActivity.class, "item_id", 0);
        list = groups.findViewById(R.id.appgroup_list);
    }

    /**
     * Runs the main-looper tasks that fall due within one second, so delayed posts such as a
     * dialog appearing or a snackbar action reach the screen before the test reads it.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns the newest dialog shown anywhere in the app, so a click that shows no dialog gets an
     * earlier step's dialog back rather than null.
     */
    private AlertDialog click(View view) {
        view.performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the group dialog: a name and the radio buttons to check, then OK. */
    private void save(AlertDialog dialog, String name, int... radios) {
        ((EditText) dialog.findViewById(R.id.add_group_text)).setText(name);
        // Each radio id is clicked in the order given, and OK is pressed only after all of them,
        // so a later radio in the same group overrides an earlier one.
        for (int radio : radios) dialog.findViewById(radio).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View button(String group, int id) {
        return Views.row(list, group).findViewById(id);
    }

    /**
     * Labels a hidden group as "Name (hidden)", so one list comparison checks both the stored
     * order and the visibility flag; the dao is opened and closed on every call.
     */
    private static List<String> stored() {
        GroupDao dao = new GroupDao(RuntimeEnvironment.getApplication());
        dao.open();
        List<String> names = new ArrayList<>();
        for (AppGroup group : dao.getGroups(false)) names.add(group.getName() + (group.isVisible() ? "" : " (hidden)"));
        dao.close();
        return names;
    }

    @Test
    public void groupsAreAddedRefusedWithoutPremiumEditedHiddenDeletedRestoredAndReordered() {
        open();
        // The expected starting state is two groups, the first automatic and the second custom, as
        // the next line checks.
        assertEquals(Arrays.asList("All apps", "Google"), Views.rows(list, R.id.content));
        assertEquals(Arrays.asList("Automatic", "Custom"), Views.rows(list, R.id.group_type));
        // In the Google row, imageView2 must carry a drawable while imageView3 has none.
        assertNotNull(((ImageView) button("Google", R.id.imageView2)).getDrawable());
        assertNull(((ImageView) button("Google", R.id.imageView3)).getDrawable());

        save(click(groups.findViewById(R.id.fab)), "Work", R.id.rbTypeCustom, R.id.rbOrderAlphabetic);
        // Keeps the manager's own object for the new third group; the edit step reads this same
        // reference, so its checks show that editing changes the existing object in place.
        AppGroup work = GroupManager.getInstance(groups).getGroups().get(2);
        assertEquals(Arrays.asList("All apps", "Google", "Work"), Views.rows(list, R.id.content));
        assertEquals(OrderType.ALPHABETIC, work.getGroupOrderType());

        // a fourth group without premium: the go-pro dialog, whose button leads to the extended version
        AlertDialog goPro = click(groups.findViewById(R.id.fab));
        assertNotNull(Views.find(goPro.getWindow().getDecorView(), "The free version has up to 3 groups. The extended version has more."));
        goPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ExtendedVersionActivity.class.getName(), Views.started(groups));
        // Still three stored groups: the limit dialog and its button add nothing.
        assertEquals(3, stored().size());

        // edit: a new name and automatic, which fills the group with every app
        AlertDialog edit = click(button("Work", R.id.group_btn_edit));
        assertEquals("Work", ((EditText) edit.findViewById(R.id.add_group_text)).getText().toString());
        save(edit, "Office", R.id.rbTypeAuto);
        assertEquals(Arrays.asList("All apps", "Google", "Office"), Views.rows(list, R.id.content));
        assertEquals("Automatic", Views.rows(list, R.id.group_type).get(2));
        assertEquals(GroupType.AUTOMATIC, work.getGroupType());
        // Switching the group to automatic fills it with all five apps that the other screens
        // list.
        assertEquals(5, work.getApps().size());

        click(button("Google", R.id.group_btn_visibility));
        assertEquals(Arrays.asList("All apps", "Google (hidden)", "Office"), stored());
        // A second click shows Google again, so the delete step starts with every group visible.
        click(button("Google", R.id.group_btn_visibility));

        // delete asks; the snackbar's undo brings the group back with its apps
        click(button("Google", R.id.group_btn_delete)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("All apps", "Office"), Views.rows(list, R.id.content));
        assertEquals(Arrays.asList("All apps", "Office"), stored());
        Views.find(groups.getWindow().getDecorView(), "Undo").performClick();
        idle();
        assertEquals(Arrays.asList("All apps", "Google", "Office"), Views.rows(list, R.id.content));
        // Index 1, because undo puts Google back in the slot it was deleted from.
        AppGroup google = GroupManager.getInstance(groups).getGroups().get(1);
        assertEquals("[Gmail, Maps]", labels(google));

        // dragging the first group's handle below the second
        View first = Views.row(list, "All apps");
        // The drag goes from the first row's bottom to Google's bottom plus 10 pixels, so the
        // dragged row crosses the second row's bottom edge; with rows ending at 100 and 200 it
        // drags 110.
        Views.drag(list, first.findViewById(R.id.group_btn_reorder), Views.row(list, "Google").getBottom() - first.getBottom() + 10);
        assertEquals(Arrays.asList("Google", "All apps", "Office"), Views.rows(list, R.id.content));
        assertEquals(Arrays.asList("Google", "All apps", "Office"), stored());
    }

    /**
     * Joins the app labels in the group's order into the same form as List.toString, e.g. "[Gmail,
     * Maps]"; an empty group gives "[]".
     */
    static String labels(AppGroup group) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < group.getApps().size(); i++)
            labels.append(i > 0 ? ", " : "").append(group.getApps().get(i).getLabel());
        return "[" + labels + "]";
    }

    @Test
    public void anEmptyNameSavesNothingAndShowsItsMessage() {
        open();
        // A name of two spaces is refused as empty, so a name made only of blanks gets the same
        // message as no name at all.
        save(click(groups.findViewById(R.id.fab)), "  ", R.id.rbTypeAuto);
        assertNotNull(Views.find(groups.getWindow().getDecorView(), "A group needs a name."));
        // Only the two starting groups are stored, so nothing was saved.
        assertEquals(2, stored().size());
    }

    @Test
    public void screensThatFollowGroupChangesLeaveNoListenerBehindWhenRecreated() throws Exception {
        open();
        // Reads GroupManager's private listeners list by reflection; the test keeps that live
        // list, so its size can be read before and after each recreation.
        Field field = GroupManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(GroupManager.getInstance(groups));
        // For each screen, opened on group 2, recreating it must leave the count unchanged: the
        // destroyed instance must take its listener off as the new one adds its own.
        for (Class<? extends Activity> screen : Arrays.asList(AppGroupActivity.class, AppSelectionActivity.class, SidebarApp.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(groups, screen).putExtra("item_id", 2)).setup();
            idle();
            int registered = listeners.size();
            controller.recreate();
            idle();
            assertEquals(screen.getSimpleName(), registered, listeners.size());
        }
    }
}
