/*
 * Lists the apps of one group and lets the user remove apps with an undo, reorder them by dragging
 * and open an app's info screen. Rows index straight into group.getApps(), and every change goes
 * through GroupManager with this group as the target. The delete button shows only for CUSTOM
 * groups and the drag handle only for CUSTOM sort order. Each bind cancels the holder's previous
 * AppIconLoader and starts a new one to fill in the icon and label.
 */
package com.eldanor.sidebar.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.AppInfoActivity;
import com.eldanor.sidebar.util.AppIconLoader;
import com.eldanor.sidebar.util.ImageUtils;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;

/**
 * Receives move and swipe events from SwipeDragCallback and applies moves as adjacent entry swaps.
 */
public class AppListAdapter2 extends RecyclerView.Adapter<AppListAdapter2.AppViewHolder>
        implements SwipeDragCallback.ItemMoveSwipeListener {

    /**
     * Drag & drop handler
     */
    private final ItemViewHolderListener dragHelper;
    /**
     * Taken from the drag helper fragment; used for GroupManager, starting activities and
     * resolving views and colors.
     */
    private Activity activity;
    private AppGroup group;

    private PackageManager packageManager;
    /**
     * Stays null until the first row is created, so the delete handler checks it before showing a
     * snackbar.
     */
    private RecyclerView appList; // used by the snackbar

    /**
     * dragHelper must be a support Fragment that is already attached: it is cast to Fragment, and
     * its activity supplies the PackageManager right away.
     */
    public AppListAdapter2(ItemViewHolderListener dragHelper, AppGroup group) {
        this.dragHelper = dragHelper;
        // Sets the activity attribute
        this.activity = ((Fragment) this.dragHelper).getActivity();
        this.packageManager = activity.getPackageManager();
        this.group = group;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_appgroup_detail_list_item, parent, false);

        // Looked up on every row creation; the value stays null if the activity has no view with
        // that id.
        this.appList = (RecyclerView) activity.findViewById(R.id.app_group_content_list);

        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int position) {

        // The position indexes group.getApps() directly, matching the size that getItemCount
        // returns.
        final AppEntry entry = this.group.getApps().get(position);

        // Stops a load still running for this recycled holder before it is reused for another app.
        if (holder.iconTask != null) {
            holder.iconTask.cancel(true);
        }

        // clear the current image
        holder.icon.setImageDrawable(null);

        // set the transition name as the same ones used by the activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same ImageUtils.makeKey(entry, group) key is sent to AppInfoActivity as
            // APP_INFO_TRANSITION_NAME, so the shared element can be matched there.
            holder.icon.setTransitionName(ImageUtils.makeKey(entry, this.group));
        }

        // initially set app label as empty
        holder.appName.setText(TextUtils.isEmpty(entry.getLabel()) ? "" : entry.getLabel());

        // if group type is custom, display the delete button
        GroupType groupType = this.group.getGroupType();
        // Only CUSTOM groups allow removing apps by hand; for every other type the button is
        // hidden.
        if (groupType == GroupType.CUSTOM) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // delete app from group
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the removed entry so the undo can insert that same object back.
                final AppEntry appEntry = entry;

                // remove app from background group details entry
                GroupManager
                        .getInstance(activity)
                        .removeEntry(appEntry.getPackageName(), group);

                // Undo inserts the entry back through GroupManager and scrolls to where it lands,
                // found by indexOf on the group's app list.
                View.OnClickListener undoEntryRemove = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppEntry restoredApp = GroupManager
                                .getInstance(activity)
                                .insertEntry(appEntry, group);
                        int positionRestored = group.getApps().indexOf(restoredApp);

                        // move the list to the restored entry
                        AppListAdapter2.this.appList.smoothScrollToPosition(positionRestored);
                    }
                };

                // Without the list view there is nowhere to anchor the snackbar, so the entry is
                // removed with no undo offered.
                if (appList != null) {
                    // create the undo delete snackbar
                    Snackbar snackbar = Snackbar
                            .make(appList, R.string.appgroup_app_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.general_action_undo, undoEntryRemove);

                    // Context.getColor needs API 23 (M); older versions use Resources.getColor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.setActionTextColor(activity.getColor(R.color.colorSnackbar));
                    } else {
                        snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorSnackbar));
                    }
                    snackbar.show();
                }
            }
        });

        // if the group is sorted by custom order, display the
        // reorder drag icon.
        OrderType orderType = this.group.getGroupOrderType();
        // Manual reordering only makes sense for CUSTOM sort order, so the handle is hidden for
        // other orders.
        if (orderType == OrderType.CUSTOM) {
            holder.reorderButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.reorderButton.setVisibility(View.GONE);
        }
        // Returning false keeps the touch unconsumed; only ACTION_DOWN triggers the drag start.
        holder.reorderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A pressed event was dispatched to the handle view... we need to propagate this to
                // the helper so that it is aware that it can initiate a reorder.
                final int action = MotionEventCompat.getActionMasked(ev);
                if (action == MotionEvent.ACTION_DOWN) {
                    dragHelper.onStartDrag(holder);
                }
                return false;
            }
        });

        // show app info
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppInfo(entry, holder);
            }
        });

        // load the app icon and label in background
        AppIconLoader appLoadTask = new AppIconLoader(packageManager, entry, holder.icon, holder.appName, true);
        // The loader gets the icon and label views and fills them itself when it finishes.
        appLoadTask.execute();
        // Stored so the next bind of this holder can cancel it.
        holder.iconTask = appLoadTask;
    }

    /***
     * Open app info activity to show details of the current app.
     * @param appEntry App to show
     * @param holder View holder of the app
     */
    private void openAppInfo(AppEntry appEntry, AppViewHolder holder) {
        // Passes the package name and the transition key as extras; AppInfoActivity must use the
        // same keys to read them.
        Intent intent = new Intent(this.activity, AppInfoActivity.class);
        intent.putExtra("APP_INFO_PACKAGE", appEntry.getPackageName());
        intent.putExtra("APP_INFO_TRANSITION_NAME", ImageUtils.makeKey(appEntry, group));
        // Shared-element transitions are available only from Lollipop; earlier versions start the
        // activity plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair<View, String> pair = Pair.create(
                    holder.icon,
                    holder.icon.getTransitionName());
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.activity, pair);
            this.activity.startActivity(intent, options.toBundle());
        }
        else {
            this.activity.startActivity(intent);
        }
    }


    @Override
    public int getItemCount() {
        // A null group or app list counts as an empty list instead of throwing.
        return (this.group == null || this.group.getApps() == null
                ? 0
                : this.group.getApps().size());
    }

    /**
     * Applies the move as adjacent swaps: from 0 to 2 swaps (0,1) then (1,2), so the entry ends at
     * 2 and the two after it move up one place.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

        // change the position of the items involved
        if (fromPosition < toPosition) {
            // swap the positions of the items
            for (int i = fromPosition; i < toPosition; i++) {
                GroupManager.getInstance(activity).swapEntries(i, i + 1, this.group);
            }
        }
        else { // from > to
            for (int i = fromPosition; i > toPosition; i--) {
                GroupManager.getInstance(activity).swapEntries(i, i - 1, this.group);
            }
        }

        // notify changes...
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSwiped(int position) {
        // Only tells the RecyclerView that the row was removed.
        notifyItemRemoved(position);
    }


    /**
     * Holds one app row and receives drag start and end events from the drag callback.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements SwipeDragCallback.ItemDragStateListener {

        final ImageView icon;
        final TextView appName;
        final ImageView deleteButton;
        final ImageView reorderButton;
        final ImageView infoButton;
        /**
         * The last loader started for this holder, or null before the first bind.
         */
        AsyncTask iconTask;

        public AppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.app_icon);
            this.appName = (TextView) view.findViewById(R.id.app_name);
            this.deleteButton = (ImageView) view.findViewById(R.id.group_btn_delete);
            this.reorderButton = (ImageView) view.findViewById(R.id.group_btn_reorder);
            this.infoButton = (ImageView) view.findViewById(R.id.group_btn_app_info);
        }

        @Override
        public String toString() {
            return super.toString() + " " + this.appName.getText();
        }

        /**
         * No work is needed when a drag starts; entries are swapped in onItemMoved.
         */
        @Override
        public void onDragStarted() {
        }

        /**
         * Once the drag ends, notifies GroupManager that this group moved, using its current index
         * in the group list.
         */
        @Override
        public void onDragFinished() {
            // force redraw to place the launcher view in the according position
            GroupManager
                    .getInstance(activity)
                    .notifyGroupMoved(group, GroupManager.getInstance(activity).getGroups().indexOf(group));
        }
    }
}
