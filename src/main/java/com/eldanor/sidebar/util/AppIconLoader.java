/*
 * Loads one app's icon, and its label if asked for and still blank, on an AsyncTask worker thread,
 * then puts both into the given views on the UI thread. The constructor captures the package
 * manager, the entry and the two views. doInBackground fills the icon field and may write the
 * label into the shared AppEntry. onPostExecute then reads both back into the views.
 */
package com.eldanor.sidebar.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.model.AppEntry;

/**
 * Responsible to call PackageManager to retrieve loaded Icon and Label for an ApplicationInfo object
 */
public class AppIconLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Written by doInBackground and read by onPostExecute; stays null when the package is not
     * found or the task was cancelled before its work began.
     */
    Drawable icon;
    TextView labelView;
    ImageView iconView;
    AppEntry appInfo;
    boolean updateLabel;
    PackageManager packageManager;

    public AppIconLoader(PackageManager packageManager, AppEntry appInfo, ImageView iconView, TextView labelView, boolean updateLabel) {
        super();
        this.appInfo = appInfo;
        this.packageManager = packageManager;
        this.labelView = labelView;
        this.iconView = iconView;
        this.updateLabel = updateLabel;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        if (!isCancelled()) {
            try {
                final ApplicationInfo ai = packageManager.getApplicationInfo(appInfo.getPackageName(), PackageManager.GET_META_DATA);

                icon = ai.loadIcon(packageManager);
                // Only fills a blank label, so a label the entry already carries is kept even when
                // updateLabel is true.
                if (updateLabel && TextUtils.isEmpty(appInfo.getLabel())) {
                    String label = String.valueOf(ai.loadLabel(packageManager));
                    appInfo.setLabel(label);
                }


            } catch (final PackageManager.NameNotFoundException e) {
                // A missing package leaves the icon view cleared, because onPostExecute passes
                // this null to setImageDrawable.
                icon = null;
                Log.e(getClass().getSimpleName(), "No package found for "
                        + appInfo.getPackageName(), e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after the background work; the label shown is whatever the entry
        // holds, whether set just now or earlier.
        labelView.setText(appInfo.getLabel());
        iconView.setImageDrawable(icon);
    }

}
