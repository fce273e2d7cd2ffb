/*
 * Builds the list of launchable apps as AppEntry objects on a worker thread and reports the total,
 * the progress and the final list through ListCallback. doInBackground gets the apps from AppUtils
 * and publishes a running count per app. When sortByLabel is set, it also loads each label and
 * sorts with NameComparator. onProgressUpdate and onPostExecute hand the values on to the callback
 * on the UI thread.
 */
package com.eldanor.sidebar.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.adapter.NameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListLoader extends AsyncTask<Void, Integer, List<AppEntry>> {

    private PackageManager packageManager = null;
    private ListCallback callback;

    /**
     * onTotalCount is called straight from doInBackground, so it runs on the worker thread, while
     * onProgress and onResult arrive on the UI thread through AsyncTask.
     */
    public interface ListCallback {
        /**
         * total size of apps to load
         *
         * @param total
         */
        void onTotalCount(int total);

        /**
         * called on each progress update
         *
         * @param progress progress
         */
        void onProgress(Integer progress);

        /**
         * Return result
         *
         * @param results the model list
         */
        void onResult(List<AppEntry> results);
    }

    /**
     * When true, every app's label is loaded and the list is sorted; when false, entries carry
     * only package names and keep the order getLaunchableApps returned.
     */
    boolean sortByLabel;

    public AppListLoader(ListCallback callback, PackageManager packageManager, boolean sortByLabel) {
        super();
        this.callback = callback;
        this.packageManager = packageManager;
        this.sortByLabel = sortByLabel;
    }

    @Override
    protected List<AppEntry> doInBackground(Void... voids) {
        // Reports 0 before the app list is fetched, so progress starts before any total is known.
        publishProgress(0);
        List<ApplicationInfo> list = AppUtils.getLaunchableApps(packageManager);
        callback.onTotalCount(list.size());
        List<AppEntry> entries = new ArrayList<AppEntry>();
        int i = 0;
        for (ApplicationInfo app : list) {
            i++;
            // Counts apps handled so far, from 1 up to the total; with 3 apps the published values
            // are 0, 1, 2, 3.
            publishProgress(i);
            AppEntry appEntry = new AppEntry();
            appEntry.setPackageName(app.packageName);
            if(sortByLabel) {
                appEntry.setLabel(String.valueOf(app.loadLabel(packageManager)));
            }
            entries.add(appEntry);
        }
        if(sortByLabel) {
            Collections.sort(entries, new NameComparator());
        }
        return entries;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is forwarded, since each publishProgress call here passes a single
        // number.
        callback.onProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(List<AppEntry> results) {
        callback.onResult(results);
        super.onPostExecute(results);
    }
}
