/*
 * Keeps the stored app list and the app groups in step with package installs and removals.
 * onReceive sends removal and add broadcasts to separate handlers and ignores other actions. Both
 * handlers use the EXTRA_REPLACING flag to tell an app update from a real install or uninstall.
 */
package com.eldanor.sidebar.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.eldanor.sidebar.adapter.AppDataProvider;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.util.AppUtils;

public class PackageChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action is dropped.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                onPackageRemoved(context, intent);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                onPackageAdded(context, intent);
            }
        }
    }

    /**
     * delete app from groups and application database
     *
     * @param context the context
     * @param intent  the intent
     */
    private void onPackageRemoved(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // During an update the system sends a removal with EXTRA_REPLACING set, then an add.
        // Skipping that removal keeps the app's database row and group memberships.
        if (!extras.getBoolean(Intent.EXTRA_REPLACING, false)) {
            String packageName = AppUtils.getPackageNameFromIntent(intent);
            // Nothing is deleted when no package name can be read from the intent.
            if (packageName != null) {
                AppDataProvider.getInstance(context).deleteApp(packageName);
                GroupManager.getInstance(context).removeAppFromAllGroups(packageName);
            }
        }
    }

    /**
     * save app in database, update app and add app to groups
     *
     * @param context the context
     * @param intent  the intent
     */
    private void onPackageAdded(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        boolean updating;
        // A replacing add is an update of an app that already has a row, so it is handled as an
        // update rather than an insert.
        if (extras.getBoolean(Intent.EXTRA_REPLACING, false)) {
            updating = true;
        } else {
            updating = false;
        }

        String packageName = AppUtils.getPackageNameFromIntent(intent);
        if (packageName != null) {
            PackageManager pm = context.getPackageManager();
            try {
                Intent i = pm.getLaunchIntentForPackage(packageName);
                // Packages without a launch intent are not stored; only apps the user can launch
                // get an entry.
                if (i != null) {

                    ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                    AppEntry appEntry = new AppEntry();
                    appEntry.setPackageName(packageName);
                    appEntry.setLabel(ai.loadLabel(pm).toString());

                    // An update refreshes the stored row only. A new app is also inserted and
                    // added to the automatic groups, so its existing group membership is left
                    // alone on update.
                    if (updating) {
                        AppDataProvider.getInstance(context).updateApp(appEntry);
                    } else {
                        AppDataProvider.getInstance(context).addApp(appEntry);
                        GroupManager.getInstance(context).addAppToAutomaticGroups(packageName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package has vanished by the time it is looked up, the error is printed
                // and nothing is stored.
                e.printStackTrace();
            }
        }
    }
}
