/*
 * Exercises GroupManager through whole scenarios, using restart() to drop the in-memory state and
 * check what was persisted. firstStart applies and settles a device with the given apps before
 * getting the manager, so the default groups are in place. list renders entries either as labels
 * or as "package@position", so the order and the stored positions are checked together.
 */
package com.eldanor.sidebar.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GroupManager's rules for groups and their entries: order, automatic groups, labels, restore. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    /**
     * Four apps in "app: package | label" lines; together with this app itself they make five
     * installed entries.
     */
    private static final String APPS = "app: com.google.android.gm | Gmail\napp: com.google.android.apps.maps | Maps\n"
            + "app: org.example.notes | Notes\napp: org.example.calc | Calculator\n";

    private static GroupManager firstStart(String apps) {
        new Device(apps).apply().settle();
        return GroupManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A new process: the caches start empty and load from the store. */
    private static GroupManager restart() {
        new Device("");
        return GroupManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static AppEntry entry(String packageName) {
        AppEntry entry = new AppEntry();
        entry.setPackageName(packageName);
        return entry;
    }

    /**
     * For example, entries a and c with positions 1 and 3 give [a@1, c@3] in the package form.
     */
    private static List<String> list(AppGroup group, boolean labels) {
        List<String> names = new ArrayList<>();
        for (AppEntry entry : group.getApps()) names.add(labels ? entry.getLabel() : entry.getPackageName() + "@" + entry.getPosition());
        return names;
    }

    @Test
    public void positionsGrowPastRemovedOnesAndSwappedEntriesAndGroupsKeepTheirOrder() {
        GroupManager manager = firstStart(""); // "All apps" holds only this app
        AppGroup work = manager.createGroup("Work", GroupType.CUSTOM, OrderType.CUSTOM);
        AppGroup play = manager.createGroup("Play", GroupType.CUSTOM, OrderType.CUSTOM);
        AppGroup misc = manager.createGroup("Misc", GroupType.CUSTOM, OrderType.CUSTOM);
        for (String pkg : new String[]{"a", "b", "c"}) manager.addEntry(entry(pkg), work);
        manager.removeEntry("b", work);
        manager.addEntry(entry("d"), work);
        // Positions are not reused: a, b and c get 1, 2 and 3, b's 2 is dropped, and d gets 4, one
        // past the highest.
        assertEquals("[a@1, c@3, d@4]", list(work, false).toString());
        manager.swapEntries(0, 2, work);
        // swapEntries exchanges the entries at list indexes 0 and 2, but the positions stay with
        // the slots, so d takes 1 and a takes 4.
        assertEquals("[d@1, c@3, a@4]", list(work, false).toString());

        manager.removeGroup(play);
        AppGroup last = manager.createGroup("Last", GroupType.CUSTOM, OrderType.CUSTOM);
        // Group positions were All apps 1, Work 2, Play 3 and Misc 4; Play's 3 is not reused, so
        // Last gets 5.
        assertEquals(5, last.getPosition());
        // Indexes 1 and 2 hold Work and Misc, so the order becomes All apps, Misc, Work, Last,
        // which must survive the restart below.
        manager.swapGroups(1, 2);

        manager = restart();
        List<String> names = new ArrayList<>();
        for (AppGroup group : manager.getGroups()) names.add(group.getName());
        assertEquals("[All apps, Misc, Work, Last]", names.toString());
        assertEquals("[d@1, c@3, a@4]", list(manager.getGroup(work.getId()), false).toString());
        assertEquals(4, manager.getGroupCount());
        assertEquals(misc.getId(), manager.getGroups().get(1).getId());

        // a group created before anything has read the groups goes past the last one and into the cache
        manager = restart();
        AppGroup fresh = manager.createGroup("Fresh", GroupType.CUSTOM, OrderType.CUSTOM);
        // With no read beforehand the manager still finds the highest stored position, 5, and the
        // new group gets 6. assertSame shows that the cached object is returned, not a reloaded
        // copy.
        assertEquals(6, fresh.getPosition());
        assertSame(fresh, manager.getGroup(fresh.getId()));
        assertEquals(5, manager.getGroups().size());
    }

    @Test
    public void automaticGroupsHoldEveryAppAndNewAppsGoOnlyToThem() {
        GroupManager manager = firstStart(APPS);
        AppGroup auto = manager.createGroup("Auto", GroupType.AUTOMATIC, OrderType.ALPHABETIC);
        // An automatic group created with alphabetic order at once holds every installed app, this
        // app included.
        assertEquals("[Calculator, Gmail, Maps, Notes, Sidebar]", list(auto, true).toString());

        manager.addAppToAutomaticGroups("org.example.radio");
        for (AppGroup group : manager.getGroups())
            assertEquals(group.getName(), group.getGroupType() == GroupType.AUTOMATIC, group.getAppMap().containsKey("org.example.radio"));
        // Five apps plus the new one give 6 after the restart, so the addition was stored.
        assertEquals(6, restart().getGroup(auto.getId()).getApps().size());
    }

    @Test
    public void labelsSortTheDefaultCustomGroupAndARestoredGroupComesBackWhole() {
        GroupManager manager = firstStart(APPS);
        // Index 1 is the default custom group from first start, which holds two apps in custom
        // order.
        AppGroup google = manager.getGroups().get(1);
        manager.addEntry(entry("org.example.calc"), google);
        // Under custom order a new entry goes to the end.
        assertEquals("[Gmail, Maps, Calculator]", list(google, true).toString());
        manager.updateGroup(google, "Google", GroupType.CUSTOM, OrderType.ALPHABETIC);
        // Switching to alphabetic order re-sorts the entries already there by label.
        assertEquals("[Calculator, Gmail, Maps]", list(google, true).toString());
        manager.addEntriesToGroup(Arrays.asList(entry("org.example.notes"), entry("org.example.calc")), "Tools",
                GroupType.CUSTOM, OrderType.ALPHABETIC);
        // A new group is made for these entries and sorted by label, although notes was passed
        // first.
        assertEquals("[Calculator, Notes]", list(manager.getGroups().get(2), true).toString());

        // delete, then undo: the same group is added back
        manager.removeGroup(google);
        // The same removed object is added back and keeps its entries, including the one added
        // after first start.
        manager.addGroup(google);
        AppGroup restored = manager.getGroup(google.getId());
        assertEquals("[Calculator, Gmail, Maps]", list(restored, true).toString());
        assertTrue(restored.getAppMap().containsKey("org.example.calc"));
        manager.removeEntry("org.example.calc", restored);
        // The removal made on the restored group persists across a restart.
        assertFalse(restart().getGroup(google.getId()).getAppMap().containsKey("org.example.calc"));
    }
}
