/*
 * Checks the filters of the group loader, which narrows the stored app list by group membership
 * and by a part of the label. A device with three launcher apps is applied and settled so that the
 * stored apps and groups exist. One more app is then added straight to the provider, so it belongs
 * to no group. The helper builds a filter for group 2 and turns the loader's filtered items into
 * labels, starring the ones selected in that group.
 */
package com.eldanor.sidebar.util.appgroup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.adapter.AppDataProvider;
import com.eldanor.sidebar.model.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The group config screen's filters: all, in this group, not in this group, in no group, and the name. */
@RunWith(RobolectricTestRunner.class)
public class AppGroupLoaderTest {

    @Test
    public void filtersNarrowTheStoredAppsByMembershipAndLabel() {
        // Settling lets the first start store the apps and build the groups; the stars below show
        // that group 2 holds the first two apps.
        new Device("app: com.google.android.gm | Gmail\napp: com.google.android.apps.maps | Maps\n"
                + "app: org.example.notes | Notes\n").apply().settle();
        Context context = RuntimeEnvironment.getApplication();
        // stored after the first start, so in no group yet
        AppEntry radio = new AppEntry();
        radio.setPackageName("org.example.radio");
        radio.setLabel("Radio");
        AppDataProvider.getInstance(context).addApp(radio);

        AppGroupLoader loader = new AppGroupLoader(context);
        // Selection 0 keeps every stored app in label order, including the Sidebar entry; 1 keeps
        // the group's members, 2 keeps the rest, and 3 keeps only apps that are in no group at
        // all.
        assertEquals("[Gmail*, Maps*, Notes, Radio, Sidebar]", labels(loader, 2, 0, ""));
        assertEquals("[Gmail*, Maps*]", labels(loader, 2, 1, ""));
        assertEquals("[Notes, Radio, Sidebar]", labels(loader, 2, 2, ""));
        assertEquals("[Radio]", labels(loader, 2, 3, ""));
        // A null name acts like an empty one and narrows nothing.
        assertEquals("[Gmail*, Maps*, Notes, Radio, Sidebar]", labels(loader, 2, 0, null));
        // The name matches any part of the label regardless of case: "aP" is found only in Maps.
        assertEquals("[Maps*]", labels(loader, 2, 0, "aP"));
        assertEquals("[Notes, Radio]", labels(loader, 2, 2, "o"));
        // A selection above 3 matches nothing; it does not fall back to showing all.
        assertEquals("[]", labels(loader, 2, 4, ""));
    }

    /** The labels the loader gives for this filter, "*" marking the apps selected in the group. */
    private static String labels(AppGroupLoader loader, int groupId, int selection, String name) {
        // A new filter is built for each call, so no earlier settings carry over between asserts.
        AppGroupFilter filter = new AppGroupFilter();
        filter.groupId = groupId;
        filter.filterSelection = selection;
        filter.filterName = name;
        List<String> labels = new ArrayList<>();
        for (AppGroupItem item : loader.loadGroupData(filter).filteredApps)
            labels.add(item.app.getLabel() + (item.selected ? "*" : ""));
        return labels.toString();
    }
}
