/*
 * Holds the chosen group, every app row, and the rows the current filter shows.
 */
package com.eldanor.sidebar.util.appgroup;

import com.eldanor.sidebar.model.AppGroup;

import java.util.List;

public class AppGroupData {
    public AppGroup selection;
    public List<AppGroupItem> allApps;
    public List<AppGroupItem> filteredApps;
}
