/*
 * Pairs one installed app with the groups its package belongs to, and records whether the app is
 * in the chosen group.
 */
package com.eldanor.sidebar.util.appgroup;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import java.util.List;

class AppGroupItem {
    AppEntry app;
    boolean selected = false;
    public List<AppGroup> groups;

    AppGroupItem(AppEntry app, List<AppGroup> appGroups) {
        this.app = app;
        this.groups = appGroups;
    }
}
