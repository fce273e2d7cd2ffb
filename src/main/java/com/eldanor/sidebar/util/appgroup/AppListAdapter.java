/*
 * Shows the loaded app rows with an icon, a label and a checkbox, and writes each checkbox change
 * straight to GroupManager for the chosen group. setGroupData swaps in an AppGroupData and
 * redraws. Each bind starts an AppIconLoader task, and the holder keeps that task so the next bind
 * can cancel it.
 */
package com.eldanor.sidebar.util.appgroup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.util.AppIconLoader;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    private Context context;
    private PackageManager packageManager;
    private AppGroupData groupData;

    public AppListAdapter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_app_group_config_list_item, parent, false);

        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {

        // Rows come from filteredApps, so positions follow the current filter and not allApps.
        final AppGroupItem item = groupData.filteredApps.get(position);

        // A recycled holder may still hold an icon task started for the app it showed before, and
        // that task is cancelled before this row's task replaces it.
        if (holder.loadTask != null) {
            holder.loadTask.cancel(true);
        }

        // entries of automatic groups can't be changed by hand
        if (groupData.selection.getGroupType() == GroupType.AUTOMATIC) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick has already toggled the box, so isChecked gives the new state.
                    boolean selected = ((CheckBox)v).isChecked();
                    item.selected = selected;
                    updateAppSelection(item, selected);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row clicks the checkbox, which toggles it and runs
                    // the checkbox listener above.
                    holder.checkBox.performClick();
                }
            });

        }

        // Cleared first, so a reused row shows no icon from its previous app while the new icon
        // loads.
        holder.iconView.setImageDrawable(null);
        holder.nameView.setText(item.app.getLabel());

        // setChecked does not fire the OnClickListener, so binding a row never writes to
        // GroupManager.
        holder.checkBox.setChecked(item.selected);

        AppIconLoader task = new AppIconLoader(packageManager, item.app, holder.iconView, holder.nameView, true);
        task.execute();
        holder.loadTask = task;
    }

    /**
     * Writes at once: checking adds the app as an entry of the chosen group, and unchecking
     * removes it by package name.
     */
    private void updateAppSelection(AppGroupItem item, boolean selection){
        item.selected = selection;
        // add/remove from group
        if (selection) {
            GroupManager.getInstance(context).addEntry(item.app, groupData.selection);
        } else {
            GroupManager.getInstance(context).removeEntry(item.app.getPackageName(), groupData.selection);
        }
    }

    /**
     * Takes the object the loader returns after each filter and redraws the whole list.
     */
    public void setGroupData(AppGroupData result) {
        this.groupData = result;
        notifyDataSetChanged();
    }

    /**
     * Gives zero rows before any data is set or while filteredApps is null.
     */
    @Override
    public int getItemCount() {
        return groupData == null || groupData.filteredApps == null ? 0 : groupData.filteredApps.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView nameView;
        final ImageView iconView;
        final CheckBox checkBox;
        /**
         * Icon task started by the last bind, kept so the next bind can cancel it.
         */
        AsyncTask loadTask;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.nameView = (TextView) itemView.findViewById(R.id.app_name);
            this.iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.app_checkbox);
        }
    }
}
