/*
 * Lists installed apps, each with a checkbox that adds the app to or removes it from one group,
 * and shows the other groups that already hold it. Construction starts the load at once. An
 * AppListLoader reports its total and progress to a progress dialog, then delivers the result to
 * onResult. onResult pairs each app with its groups from GroupManager.getGroupsByPackage and marks
 * it checked when this adapter's group holds the package. Checkbox clicks write through
 * GroupManager, and each bound row loads its icon in its own AppIconLoader task.
 */
package com.eldanor.sidebar.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.util.AppIconLoader;
import com.eldanor.sidebar.util.AppListLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppSelectionAdapter extends RecyclerView.Adapter<AppSelectionAdapter.AppViewHolder> implements AppListLoader.ListCallback {

    /**
     * One AppItem per loaded app, cleared and rebuilt on every onResult.
     */
    private List<AppItem> items = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Context context;
    private AppGroup group;
    private PackageManager packageManager;

    public AppSelectionAdapter(Context context, AppGroup group) {
        this.group = group;
        this.context = context;
        packageManager = context.getPackageManager();

        // start loading process
        loadApps();
    }

    /**
     * Each call builds and shows a new dialog; the maximum stays 1 until onTotalCount reports the
     * real count.
     */
    public void loadApps() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.appgroup_loading_apps));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(1);
        progressDialog.show();

        // start task
        new AppListLoader(this, packageManager, true).execute();
    }

    @Override
    public void onResult(List<AppEntry> result) {
        // Clearing first keeps a repeated load from duplicating rows.
        items.clear();

        // prepare group package info to overcome heavy data access for every app
        Map<String, List<AppGroup>> groupsByAppInfo = GroupManager.getInstance(context).getGroupsByPackage();

        for (AppEntry entry : result) {
            // Apps in no group map to null here, and both formatGroupNames and the click handler
            // accept a null list.
            AppItem appItem = new AppItem(entry, groupsByAppInfo.get(entry.getPackageName()));
            items.add(appItem);
        }
        updateCheckedStates();

        if (progressDialog != null) progressDialog.dismiss();
        notifyDataSetChanged();
    }

    /**
     * An item is checked exactly when its package is a key in this group's app map; this does not
     * refresh the views, so callers must notify afterwards.
     */
    public void updateCheckedStates() {
        for (AppItem item : items) {
            AppEntry entry = GroupManager.getInstance(context).getEntry(item.app.getPackageName(), group);
            item.checked = entry != null;
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int
            viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_app_selection_list_item, parent, false);

        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        final AppItem item = items.get(position);

        // Holders are recycled, so the previous row's icon load is cancelled to keep a late result
        // from landing in this row.
        if (holder.iconTask != null)
            holder.iconTask.cancel(true);

        // Cleared so the recycled row shows no old icon while the new one loads.
        holder.iconView.setImageDrawable(null);
        holder.nameView.setText(TextUtils.isEmpty(item.app.getLabel()) ? "" : item.app.getLabel());
        holder.groupsView.setText(formatGroupNames(item.groups));
        // The groups line takes no space when the app belongs to no group.
        holder.groupsView.setVisibility(TextUtils.isEmpty(holder.groupsView.getText()) ? View.GONE : View.VISIBLE);

        holder.checkBox.setChecked(item.checked);
        // The listener is replaced on each bind so it always captures the item now shown in this
        // holder.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already toggled the box, so isChecked is the new state, which is
                // stored and then persisted.
                item.checked = ((CheckBox) view).isChecked();
                setAppInGroup(item.app, item.checked);

                // update item view with new groups this app belongs
                if (item.checked) {
                    // The list is created on first use for an app that was in no group.
                    if (item.groups == null) item.groups = new ArrayList<>();
                    item.groups.add(group);
                } else {
                    item.groups.remove(group);
                }

                holder.groupsView.setText(formatGroupNames(item.groups));
                holder.groupsView.setVisibility(TextUtils.isEmpty(holder.groupsView.getText()) ? View.GONE : View.VISIBLE);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row tap runs the checkbox's own click, toggling it and running the listener
                // above.
                holder.checkBox.performClick();
            }
        });

        AppIconLoader task = new AppIconLoader(packageManager, item.app, holder.iconView, holder.nameView, true);
        task.execute();
        // Kept so the next bind of this holder can cancel it.
        holder.iconTask = task;
    }

    /**
     * Joins group names with ", ", for example groups named Games and Tools give "Games, Tools"; a
     * null or empty list gives "".
     */
    private String formatGroupNames(List<AppGroup> groups) {
        String groupNames = "";

        if (groups == null || groups.size() == 0)
            return groupNames;

        for (AppGroup group : groups) {
            if (!TextUtils.isEmpty(groupNames)) groupNames += ", ";
            groupNames += group.getName();
        }

        return groupNames;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The loader reports the app count here, replacing the placeholder maximum of 1.
     */
    @Override
    public void onTotalCount(int count) {
        if (progressDialog != null)
            progressDialog.setMax(count);
    }

    @Override
    public void onProgress(Integer value) {
        if (progressDialog != null) {
            progressDialog.setProgress(value);
        }
    }

    /**
     * Adding passes the whole entry, while removal works by package name alone.
     */
    private void setAppInGroup(AppEntry entry, boolean checked) {
        if (checked) {
            GroupManager.getInstance(context).addEntry(entry, group);
        } else {
            GroupManager.getInstance(context).removeEntry(entry.getPackageName(), group);
        }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;
        final TextView groupsView;
        final CheckBox checkBox;
        /**
         * The icon load started by the latest bind of this row.
         */
        AsyncTask iconTask;

        public AppViewHolder(View view) {
            super(view);

            iconView = (ImageView) view.findViewById(R.id.app_icon);
            nameView =  (TextView) view.findViewById(R.id.app_name);
            groupsView =  (TextView) view.findViewById(R.id.app_groups);

            checkBox = (CheckBox) view.findViewById(R.id.app_add_checkBox);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameView.getText() + "'";
        }

    }

    /**
     * Row state: groups is the list shown under the app name and is edited in place on each
     * toggle, and checked mirrors membership in this adapter's group.
     */
    private class AppItem {
        private boolean checked = false;
        private AppEntry app;
        private List<AppGroup> groups;

        AppItem(AppEntry app, List<AppGroup> groups) {
            this.app = app;
            this.groups = groups;
        }
    }
}
