/*
 * Checks what the first start on a device with three installed apps leaves in the group store: one
 * automatic group followed by one custom group.
 */
package com.eldanor.sidebar;

import static org.junit.Assert.assertEquals;

import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstStartStoresTheInstalledAppsInTheDefaultGroups() {
        Device device = new Device("app: com.google.android.gm | Gmail\napp: org.example.notes | Notes\n"
                + "app: com.google.android.apps.maps | Maps").apply();
        // GlobalApplication.onCreate asked for AppInitializationService; the device runs it now.
        device.settle();

        List<AppGroup> groups = GroupManager.getInstance(RuntimeEnvironment.getApplication()).getGroups();
        // The automatic group comes first and lists every installed app by label in alphabetical
        // order, including this app itself as "Sidebar".
        assertEquals(2, groups.size());
        assertEquals(GroupType.AUTOMATIC, groups.get(0).getGroupType());
        assertEquals("[Gmail, Maps, Notes, Sidebar]", names(groups.get(0), true));
        assertEquals(GroupType.CUSTOM, groups.get(1).getGroupType());
        // The custom group holds the package names of only two of the three apps, in the order the
        // device listed them rather than by label.
        assertEquals("[com.google.android.gm, com.google.android.apps.maps]", names(groups.get(1), false));
    }

    /**
     * Lists a group's entries in stored order, by label when label is true and by package name
     * otherwise, as one string that compares in a single assertion.
     */
    private static String names(AppGroup group, boolean label) {
        List<String> names = new ArrayList<>();
        for (AppEntry entry : group.getApps()) names.add(label ? entry.getLabel() : entry.getPackageName());
        return names.toString();
    }
}
