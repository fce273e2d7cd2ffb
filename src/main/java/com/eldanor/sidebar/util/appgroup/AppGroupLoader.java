/*
 * Builds the app rows for editing one group and narrows them by a filter code and a name. The
 * first loadGroupData call reads GroupManager and AppDataProvider, caches the result and shows
 * every app. Later calls reuse that cache and only rebuild filteredApps through filterApps. The
 * same AppGroupData object is returned each time.
 */
package com.eldanor.sidebar.util.appgroup;

import android.content.Context;
import android.text.TextUtils;

import com.eldanor.sidebar.adapter.AppDataProvider;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppGroupLoader {
    /**
     * Null until the first load and never rebuilt after that, so a later filter with another
     * groupId still shows the first group.
     */
    private AppGroupData result;
    private Context context;

    public AppGroupLoader(Context context) {
        this.context = context;
    }

    /**
     * On the first call only filter.groupId is read and the code and name are ignored; on later
     * calls only the code and name are read.
     */
    public AppGroupData loadGroupData(AppGroupFilter filter) {
        if (result == null) {
            result = new AppGroupData();
            List<AppGroupItem> appList = new ArrayList<>();
            result.selection = GroupManager.getInstance(context).getGroup(filter.groupId);

            List<AppEntry> apps = AppDataProvider.getInstance(context).getApps();
            Map<String, List<AppGroup>> groupsByPackage = GroupManager.getInstance(context).getGroupsByPackage();

            for (AppEntry app : apps) {
                app.setId(-1);
                // groups is null when the package belongs to no group; filter code 3 depends on
                // that null.
                AppGroupItem item = new AppGroupItem(app, groupsByPackage.get(app.getPackageName()));
                // A row starts checked when GroupManager already has an entry for this package in
                // the chosen group.
                item.selected = GroupManager.getInstance(context).getEntry(app.getPackageName(), result.selection) != null;
                appList.add(item);
            }
            result.allApps = appList;
            // Starts with every app shown, which matches filter code 0 with no name.
            result.filteredApps = new ArrayList<>(appList);
        } else {
            result.filteredApps = filterApps(filter.filterSelection, filter.filterName);
        }
        return result;
    }

    /**
     * Builds a fresh list from allApps, first by code and then by name. A code other than 0 to 3
     * goes through the loop below, matches nothing and gives an empty list.
     */
    private List<AppGroupItem> filterApps(int appFilterSelection, String appFilterName) {
        final List<AppGroupItem> filteredApps;

        if (result.allApps == null) {
            filteredApps = null;
        } else {

            filteredApps = new ArrayList<>();

            // 0: all apps
            if (appFilterSelection == 0) {
                filteredApps.addAll(result.allApps);
            } else {

                if (appFilterSelection == 2) {
                    // 2: apps which are not in the selected group
                    for (int i = 0; i < result.allApps.size(); i++) {
                        AppGroupItem item = result.allApps.get(i);
                        // Membership uses contains, so it depends on AppEntry equality with the
                        // group's stored apps.
                        if (!result.selection.getApps().contains(item.app)) {
                            filteredApps.add(item);
                        }
                    }
                } else {

                    // iterate over and filter based on whether assigned or not
                    // 3: apps without any group, 1: assigned apps in the selected group
                    for (int i = 0; i < result.allApps.size(); i++) {
                        AppGroupItem item = result.allApps.get(i);

                        if (item.groups == null) {
                            if (appFilterSelection == 3) {
                                filteredApps.add(item);
                            }
                        } else {
                            // Code 1 also needs groups to be non-null, so a member of this group
                            // that is absent from the package map is left out.
                            if (appFilterSelection == 1 &&
                                    result.selection.getApps().contains(item.app)) {
                                filteredApps.add(item);
                            }
                        }
                    }


                }
            }

            // The name test is a case-insensitive substring match on the label: for the name cal,
            // the label Calendar becomes CALENDAR, which contains CAL, so the row stays. A null or
            // empty name keeps every row.
            if (filteredApps.size() > 0 && !TextUtils.isEmpty(appFilterName)) {
                Iterator<AppGroupItem> iterator = filteredApps.iterator();
                while (iterator.hasNext()) {
                    AppGroupItem item = iterator.next();
                    if (!item.app.getLabel().toUpperCase().contains(appFilterName.toUpperCase())) {
                        iterator.remove();
                    }
                }
            }
        }
        return filteredApps;
    }
}
