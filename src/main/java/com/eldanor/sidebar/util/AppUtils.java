/*
 * Package and theme lookups. It filters installed applications down to those with a launch intent,
 * extracts a package name from an intent's data URI, and reads a color or resource id from a theme
 * attribute, falling back to fixed values on failure.
 */
package com.eldanor.sidebar.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    public static List<ApplicationInfo> getLaunchableApps(PackageManager packageManager) {
        List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        return filterLaunchable(packs, packageManager);
    }

    /**
     * Keeps only packages for which the package manager returns a launch intent. A package whose
     * lookup throws is logged and left out instead of aborting the whole list.
     */
    private static List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> packs,
                                                          PackageManager packageManager) {
        ArrayList<ApplicationInfo> apps = new ArrayList<>();

        for (ApplicationInfo packageInfo : packs) {
            try {
                Intent i = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                if (i != null) {
                    apps.add(packageInfo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return apps;
    }

    public static String getPackageNameFromIntent(Intent data) {
        // For a URI like package:com.example.app, the scheme-specific part is com.example.app; an
        // intent without data gives null.
        Uri suri = data.getData();
        return suri != null ? suri.getSchemeSpecificPart() : null;
    }

    public static int getColorFromAttr(Activity activity,
                                       @SuppressWarnings("SameParameterValue") int attr) {
        TypedValue tv = new TypedValue();
        TypedArray typedArray = null;
        try {
            // The TypedArray is recycled on both the success and the exception path.
            typedArray = activity.obtainStyledAttributes(tv.data, new int[]{attr});
            // getColor returns 0 when the attribute is not defined, which differs from the fixed
            // color returned by the exception path.
            int color = typedArray.getColor(0, 0);
            typedArray.recycle();
            return color;
        } catch (Exception ex) {
            if (typedArray != null) typedArray.recycle();
            return 0x8A000000;
        }
    }

    public static int getResourceIdFromAttr(Context context,
                                       @SuppressWarnings("SameParameterValue") int attr) {
        TypedValue tv = new TypedValue();
        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(tv.data, new int[]{attr});
            // A missing attribute and a failing lookup both yield 0 here.
            int value = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            return value;
        } catch (Exception ex) {
            if (typedArray != null) typedArray.recycle();
            return 0;
        }
    }

}
