/*
 * A RecyclerView adapter that shows the apps of one AppGroup as icon-and-label rows, followed by a
 * final row holding an add button. It copies the group's apps at construction and on every search
 * query, filters that copy by a case-insensitive label match, and refreshes the whole list. Each
 * row's icon and label are loaded off the main thread by an AppIconLoader. A row's pending loader
 * is cancelled when the row is rebound, so a recycled row does not receive the old app's icon.
 * Icon size, text style and label visibility come from Preferences and are read once, at
 * construction.
 */
package com.eldanor.sidebar.adapter;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.SidebarApp;
import com.eldanor.sidebar.util.AppIconLoader;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.listeners.AppItemClickListener;
import com.eldanor.sidebar.util.listeners.SearchTextWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements SearchTextWatcher.QueryListener {

    /**
     * The working copy shown on screen, possibly filtered; the group's own list is never modified
     * here.
     */
    private List<AppEntry> apps = new ArrayList<>();

    private SidebarApp app;
    private PackageManager packageManager;

    private boolean showLabels = true;
    /**
     * Icon width and height in pixels, applied to each new row.
     */
    private int iconSize;
    /**
     * Style resource id for the label text.
     */
    private int textStyle;
    private AppItemClickListener itemClickListener;
    private AppGroup sidebarData;

    public AppListAdapter(final AppGroup sidebarData,
                          final SidebarApp app,
                          final AppItemClickListener itemClickListener) {

        final Preferences prefs = Preferences.getInstance();
        this.app = app;
        this.sidebarData = sidebarData;
        // A copy, so that removing entries while filtering leaves the group's list intact.
        if (this.sidebarData != null && this.sidebarData.getApps() != null) {
            this.apps = new ArrayList<AppEntry>(this.sidebarData.getApps());
        } else {
            this.apps = new ArrayList<>();
        }
        this.packageManager = app.getPackageManager();
        this.showLabels = prefs.isAppShowName(app);
        this.itemClickListener = itemClickListener;
        // The size is fixed for this adapter's lifetime; a later preference change takes effect
        // only in a new adapter.
        if (prefs.isAppIconSmall(app)) {
            this.iconSize = app.getResources()
                    .getDimensionPixelSize(R.dimen.app_sidebar_icon_size_small);
            this.textStyle = R.style.StyleSidebarTextSmallSize;

        } else {
            this.iconSize = app.getResources()
                    .getDimensionPixelSize(R.dimen.app_sidebar_icon_size_normal);
            this.textStyle = R.style.StyleSidebarTextNormalSize;
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(final ViewGroup parent,
                                            final int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_sidebar_app_list_item, parent, false);
        // One listener serves all rows, so it must work out from the clicked view which row was
        // hit.
        view.setOnClickListener(this.itemClickListener);
        AppViewHolder holder = new AppViewHolder(view);
        ViewGroup.LayoutParams layoutParams = holder.iconView.getLayoutParams();
        layoutParams.height = this.iconSize;
        layoutParams.width = this.iconSize;

        // API 23 added setTextAppearance(int); older versions need the overload that takes a
        // Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.nameView.setTextAppearance(this.textStyle);

        } else {
            holder.nameView.setTextAppearance(this.app, this.textStyle);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder,
                                 final int position) {

        // Stops the task still loading for this row's previous app so it cannot overwrite the new
        // one.
        if (holder.iconLoader != null) {
            holder.iconLoader.cancel(true);
        }
        // Cleared so a recycled row does not briefly show the previous app while the new icon
        // loads.
        holder.iconView.setImageDrawable(null);
        holder.nameView.setText("");

        // The index one past the last app is the extra row from getItemCount; with 3 apps,
        // positions 0–2 are apps and position 3 is the add button.
        if (position == apps.size()) {
            holder.iconView.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(app, R.anim.sidebar_item_fade_in);
            // Starts the fade-in 100 ms after binding.
            anim.setStartOffset(100);
            holder.addButton.startAnimation(anim);
            return;

        } else {
            holder.addButton.setVisibility(View.GONE);
            // A reused add-button row would otherwise keep its fade animation.
            holder.addButton.clearAnimation();
            holder.iconView.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(this.showLabels ? View.VISIBLE : View.GONE);
        }
        final AppEntry entry = this.apps.get(position);
        AppIconLoader iconLoader = new AppIconLoader(this.packageManager,
                entry, holder.iconView, holder.nameView, this.showLabels);
        iconLoader.execute();
        // Kept so the next bind of this holder can cancel it.
        holder.iconLoader = iconLoader;
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button, so an empty list still shows a single item.
        return this.apps != null ? this.apps.size() + 1 : 0;
        // needed to display add button
    }

    /**
     * Returns null for the add-button position or anything past the last app.
     */
    public AppEntry getItem(final int index) {
        return this.apps != null && this.apps.size() > index
                ? this.apps.get(index) : null;
    }

    @Override
    public void onQueryChanged(String query) {

        // Filtering always restarts from the full group list, so broadening a query brings back
        // entries removed earlier.
        if (this.sidebarData != null && this.sidebarData.getApps() != null) {
            this.apps = new ArrayList<AppEntry>(this.sidebarData.getApps());
        } else {
            this.apps = new ArrayList<>();
        }

        // An empty or null query leaves the full list.
        if (!TextUtils.isEmpty(query) && this.apps != null && this.apps.size() > 0) {

            Iterator<AppEntry> i = this.apps.iterator();
            while (i.hasNext()) {
                AppEntry item = i.next();
                // Entries with a null or empty label are kept for any query. For the query " sm ",
                // "Sms" becomes "SMS", which contains "SM", so it stays; "Phone" is removed.
                if (item != null && !TextUtils.isEmpty(item.getLabel())) {
                    if (!item.getLabel().toUpperCase()
                            .contains(query.trim().toUpperCase())) {

                        i.remove();
                    }
                }
            }
        }
        // The whole set of rows may change, so everything is refreshed.
        this.notifyDataSetChanged();
    }

    /**
     * Looks up the three row views once per inflated view; iconLoader is the last task started for
     * this row.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        Button addButton;
        AsyncTask iconLoader;

        public AppViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            addButton = (Button) itemView.findViewById(R.id.app_add);
        }
    }
}
