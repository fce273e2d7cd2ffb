/*
 * Checks that GroupManager writes through to the app's database. A group is created, three entries
 * are added and one is removed through the manager. The result is then read back with GroupDao and
 * GroupContentDao directly rather than through the manager.
 */
package com.eldanor.sidebar.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.database2.GroupContentDao;
import com.eldanor.sidebar.database2.GroupDao;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {

    @Test
    public void groupAndItsAppsAreStoredInTheAppDatabase() {
        // The device is only constructed, with no installed apps; it is never applied or settled
        // here.
        new Device("");
        Context context = RuntimeEnvironment.getApplication();
        GroupManager manager = GroupManager.getInstance(context);
        AppGroup group = manager.createGroup("Work", GroupType.CUSTOM, OrderType.CUSTOM);
        for (String pkg : new String[]{"com.a", "com.b", "com.c"}) {
            AppEntry entry = new AppEntry();
            entry.setPackageName(pkg);
            manager.addEntry(entry, group);
        }
        // Removing by package name leaves the other two entries in their insertion order.
        manager.removeEntry("com.b", group);

        GroupDao groups = new GroupDao(context);
        // Each DAO is opened before its query and closed after it.
        groups.open();
        List<AppGroup> stored = groups.getGroups(false);
        groups.close();
        // Exactly one stored group: on this empty device nothing but "Work" was stored.
        assertEquals(1, stored.size());
        assertEquals("Work", stored.get(0).getName());
        assertEquals(GroupType.CUSTOM, stored.get(0).getGroupType());

        GroupContentDao entries = new GroupContentDao(context);
        entries.open();
        List<String> packages = new ArrayList<>();
        for (AppEntry entry : entries.getByGroup(stored.get(0)))
            packages.add(entry.getPackageName());
        entries.close();
        assertEquals("[com.a, com.c]", packages.toString());
    }
}
