/*
 * Handles taps on an app group's list items through DoubleClickListener. A single tap launches the
 * app, a double tap opens its info screen with a shared-icon transition, and a tap on a position
 * with no app entry opens the group's settings. Each handler finds the tapped entry in the
 * RecyclerView's AppListAdapter by the view's adapter position. hasItemAt reports empty positions,
 * so the base class runs the single-tap path at once instead of waiting for a second tap.
 */
package com.eldanor.sidebar.util.listeners;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppListAdapter;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.AppGroupConfigActivity;
import com.eldanor.sidebar.ui.AppInfoActivity;
import com.eldanor.sidebar.util.ImageUtils;
import com.eldanor.sidebar.util.Preferences;

public class AppItemClickListener extends DoubleClickListener {

    /**
     * The activity starts every intent and is finished after a launch; group supplies the id for
     * the settings screen and the transition key.
     */
    private android.support.v7.app.AppCompatActivity activity;
    private AppGroup group;
    private Preferences prefs;

    public AppItemClickListener(android.support.v7.app.AppCompatActivity activity, RecyclerView recyclerView, AppGroup group) {
        super(activity, recyclerView);
        this.activity = activity;
        this.group = group;
        prefs = Preferences.getInstance();
    }

    @Override
    public void onSingleClick(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();

        AppEntry entry = adapter.getItem(position);
        if (entry == null) { // no app at this position: open the group settings
            openGroupConfig();
        } else {
            // The launch intent comes from the package manager; when it is null, the tap does
            // nothing.
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(entry.getPackageName());
            if (launchIntent != null) {
                activity.startActivity(launchIntent);
                // Closing after a launch stays on unless the pref_app_auto_close preference is set
                // to false.
                if (prefs.getBooleanPref(activity, "pref_app_auto_close", true)) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onDoubleClick(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();

        AppEntry entry = adapter.getItem(position);
        if (entry == null) { // no app at this position: open the group settings
            openGroupConfig();
        } else {
            Intent intent = new Intent(activity.getApplicationContext(), AppInfoActivity.class);
            intent.putExtra("APP_INFO_PACKAGE", entry.getPackageName());
            // The same key is sent as an extra and set on the icon below, so the info screen can
            // match its view to this shared element.
            intent.putExtra("APP_INFO_TRANSITION_NAME", ImageUtils.makeKey(entry, group));
            intent.putExtra("CALLED_FROM_SIDEBAR", true);
            // Scene transitions need Lollipop; older versions open the screen without the icon
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View icon = view.findViewById(R.id.app_icon);
                icon.setTransitionName(ImageUtils.makeKey(entry, group));
                android.support.v4.util.Pair sharedView = android.support.v4.util.Pair.create(icon, icon.getTransitionName());
                android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView);
                activity.startActivity(intent, options.toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
    }

    private void openGroupConfig() {
        Intent intent = new Intent(activity, AppGroupConfigActivity.class);
        intent.putExtra("APP_GROUP_ID", group.getId());
        activity.startActivity(intent);
    }

    @Override
    protected boolean hasItemAt(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();

        return adapter.getItem(position) != null;
    }
}
