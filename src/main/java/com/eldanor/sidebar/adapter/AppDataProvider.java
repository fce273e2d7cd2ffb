/*
 * Keeps a process-wide cache of app entries backed by an AppDao: a list sorted by label and a map
 * from package name to entry. The cache is filled lazily on the first getApps or getAppLabel call.
 * Add, update and delete write to the database first and patch the cache only once it has been
 * loaded. Every database access opens the DAO, runs its operations, then closes it. Both
 * collections are static, so every caller shares the same data.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;

import com.eldanor.sidebar.database2.AppDao;
import com.eldanor.sidebar.model.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataProvider {
    /**
     * Created once by getInstance and returned to every later caller.
     */
    private static AppDataProvider instance;

    /**
     * Sorted by NameComparator once loaded; loadData replaces this reference with the list the DAO
     * returns.
     */
    private static List<AppEntry> apps = new ArrayList<>();
    /**
     * Index of the same entry objects keyed by package name; a later entry with the same package
     * overwrites an earlier one here.
     */
    private static Map<String, AppEntry> appsByPackage = new HashMap<>();

    /**
     * Guards creation of the singleton and the one-time load.
     */
    private static final Object lock = new Object();
    /**
     * Until true, add, update and delete change only the database, since the next load reads their
     * result anyway.
     */
    private static boolean initialized = false;

    private Context context;
    private AppDao database;

    private AppDataProvider(final Context context) {
        this.context = context;
        this.log("initialize AppDataProvider");
    }

    public static AppDataProvider getInstance(Context context) {

        synchronized (lock) {
            if (instance == null) {
                // The application context outlives any activity, so the singleton holds no
                // shorter-lived context; the context passed on later calls is ignored.
                instance = new AppDataProvider(context.getApplicationContext());
            }
        }
        return instance;
    }

    public List<AppEntry> getApps() {
        synchronized (lock) {
            if (!initialized) {
                // Loading inside the lock means only the first caller runs loadData.
                this.loadData();
                initialized = true;
            }
        }
        return apps;
    }

    public String getAppLabel(String packageName) {
        synchronized (lock) {
            if (!initialized) {
                this.loadData();
                initialized = true;
            }
        }
        // An unknown package gives an empty string, not null.
        return (appsByPackage != null && appsByPackage.containsKey(packageName))
                ? appsByPackage.get(packageName).getLabel() : "";
    }

    public void deleteApp(final String packageName) {
        this.log("deleteApp: " + packageName + " mIsInitialized: " + initialized);

        if (initialized) {

            this.log("delete app from initialized items: " + packageName);

            AppEntry entry = appsByPackage.get(packageName);
            if (entry != null) {
                apps.remove(entry);
                appsByPackage.remove(packageName);
            }
        }
        // The database row is deleted whether or not the cache was loaded.
        this.getDatabase().open();
        this.getDatabase().deleteByPackage(packageName);
        this.getDatabase().close();
    }

    public AppEntry addApp(final AppEntry entry) {
        this.log("addApp: " + entry + " mIsInitialized: " + initialized);

        this.getDatabase().open();

        AppEntry app = this.getDatabase().insert(entry);

        this.getDatabase().close();

        if (initialized) {
            this.log("addApp to initialized items: " + entry);

            // The cache keeps the entry returned by insert, not the one passed in, and the list is
            // re-sorted so label order holds.
            apps.add(app);
            Collections.sort(apps, new NameComparator());
            appsByPackage.put(app.getPackageName(), app);
        }

        return app;
    }

    public void updateApp(final AppEntry entry) {
        this.log("updateApp: " + entry + " mIsInitialized: " + initialized);

        this.getDatabase().open();
        this.getDatabase().update(entry);
        this.getDatabase().close();

        if (initialized) {
            this.log("addApp to initialized items: " + entry);

            // Only the label is copied into the cached entry; the list is re-sorted because the
            // new label may move it.
            if (appsByPackage != null && appsByPackage.containsKey(entry.getPackageName())) {

                appsByPackage.get(entry.getPackageName()).setLabel(entry.getLabel());
            }
            Collections.sort(apps, new NameComparator());
        }
    }

    private void loadData() {
        this.log("initialize data");

        this.getDatabase().open();
        // The map is then filled from this list, adding onto whatever it already holds.
        apps = this.getDatabase().getAll();
        this.getDatabase().close();

        Collections.sort(apps, new NameComparator());
        for (AppEntry entry : apps) {
            appsByPackage.put(entry.getPackageName(), entry);
        }

        this.log("initialize data end");
    }

    /**
     * Inserts every entry within one open/close; a null or empty list never touches the database,
     * and the cache is left unchanged.
     */
    public void saveApps(List<AppEntry> appsToSave) {

        if (appsToSave != null && appsToSave.size() != 0) {
            this.getDatabase().open();

            for (AppEntry entry : appsToSave) {
                this.getDatabase().insert(entry);
            }
            this.getDatabase().close();
        }
    }

    /**
     * The DAO is created on first use and reused across open/close cycles.
     */
    private AppDao getDatabase() {

        if (this.database == null) {
            this.database = new AppDao(this.context);
        }
        return this.database;
    }

    private void log(String message) {
        // logging is disabled
    }
}
