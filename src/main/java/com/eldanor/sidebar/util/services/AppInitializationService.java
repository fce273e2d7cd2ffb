/*
 * Runs once on a worker thread to read all launchable apps, sort them by name and fill the app
 * store and default groups. The app labels and the default groups each have a preference flag, so
 * each is written only on its first successful run. saveAppList and addDefaultGroups both read the
 * prefs field, which onHandleIntent sets before it calls either one.
 */
package com.eldanor.sidebar.util.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppDataProvider;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.adapter.NameComparator;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.util.AppUtils;
import com.eldanor.sidebar.util.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInitializationService extends IntentService {

    Preferences prefs;

    public AppInitializationService() {
        // The string is only the worker thread's name.
        super("AppInit");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        logMessage("start AppInitializationService");

        long startTime = System.currentTimeMillis();

        prefs = Preferences.getInstance();

        List<ApplicationInfo> mainActivities = AppUtils.getLaunchableApps(getPackageManager());
        List<AppEntry> appList = new ArrayList<>();

        // Each app entry keeps the package name, the label as loaded now and the ApplicationInfo
        // flags.
        for (ApplicationInfo app : mainActivities) {
            AppEntry appEntry = new AppEntry();
            appEntry.setPackageName(app.packageName);
            appEntry.setLabel(String.valueOf(app.loadLabel(getPackageManager())));
            appEntry.setFlags(app.flags);

            appList.add(appEntry);
        }

        // Sorting before saving means the stored list and both default groups are in
        // NameComparator order.
        Collections.sort(appList, new NameComparator());

        if (!prefs.isAppLabelInitialized(this)) {
            logMessage("initialize app labels");
            // saveAppList sets the label flag only after saveApps returns, so a failed save is
            // tried again on the next run.
            saveAppList(appList);
        }

        if (!prefs.isFirstRunInitialized(this)) {
            logMessage("initialize default groups");
            addDefaultGroups(appList);
        }

        long endTime = System.currentTimeMillis();
        long duration = (endTime - startTime);

        logMessage("end AppInitializationService appList.size: " + appList.size() + " Dauer: " + duration);
    }

    /**
     * save list of applications and mark the app labels as initialized
     *
     * @param appList the list of applications
     */
    private void saveAppList(List<AppEntry> appList) {
        // Writes the whole sorted list in one call.
        AppDataProvider.getInstance(this).saveApps(appList);
        prefs.setAppLabelInitialized(this, true);
    }

    /**
     * create the default groups (all apps and Google apps)
     *
     * @param appList the list of applications
     */
    private void addDefaultGroups(List<AppEntry> appList) {
        List<AppEntry> googleAppsList = new ArrayList<>();

        // saveTaskManagerApp is called for every app, so when several apps match, the last one in
        // sorted order is the one stored.
        for (AppEntry app : appList) {
            saveTaskManagerApp(app);
            // This is a substring test, so any package name that contains "com.google" anywhere
            // goes into the Google group.
            if (app.getPackageName().contains("com.google")) {
                googleAppsList.add(app);
            }
        }

        // An empty app list creates no groups, but the first-run flag is still set below, so the
        // groups are not tried again.
        if (appList.size() > 0) {
            // The all-apps group is automatic and sorted alphabetically. The Google group below is
            // custom and keeps a custom order.
            GroupManager.getInstance(this).addEntriesToGroup(appList, getText(R.string.appgroup_example_all_apps).toString(), GroupType.AUTOMATIC, OrderType.ALPHABETIC);
        }
        if (googleAppsList.size() > 0) {
            GroupManager.getInstance(this).addEntriesToGroup(googleAppsList, getText(R.string.appgroup_example_google).toString(), GroupType.CUSTOM, OrderType.CUSTOM);
        }
        prefs.setFirstRunInitialized(this, true);
    }

    private void logMessage(String msg) {
        // logging is disabled
    }

    /**
     * save Task Manager if it exists in the app list
     *
     * @param appEntry the app entry to check
     */
    private void saveTaskManagerApp(AppEntry appEntry) {

        // A match is an app whose label contains "Task Manager" or whose package name contains
        // either of the two Samsung package prefixes.
        if (appEntry.getLabel().contains("Task Manager")
                || appEntry.getPackageName().contains("com.samsung.android.sm")
                || appEntry.getPackageName().contains("com.samsung.android.lool")) {
            prefs.setInfoTaskManager(this, appEntry.getPackageName());
        }
    }
}
