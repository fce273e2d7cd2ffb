/*
 * Shows every group from GroupManager's list as a card and wires up each card's buttons. Rename
 * opens an edit dialog whose result flows through GroupEditCallback and SaveGroupTask. The eye
 * button toggles and saves visibility, delete asks for confirmation and offers an undo snackbar,
 * and the handle starts a drag. Rows index straight into
 * GroupManager.getInstance(activity).getGroups(), which getItemCount also sizes, so the adapter
 * keeps no list of its own. Tapping a card opens the group detail, either as a fragment in this
 * activity or as a new activity with a shared-element transition, while each bind loads up to four
 * app icons in the background.
 */
package com.eldanor.sidebar.adapter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.AppGroupActivity;
import com.eldanor.sidebar.ui.AppGroupDetailActivity;
import com.eldanor.sidebar.ui.AppGroupDetailFragment;
import com.eldanor.sidebar.ui.misc.EditGroupDialogFragment;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.ImageUtils;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;

import java.util.ArrayList;
import java.util.List;

/***
 * Manage the list of the apps group with:
 *  - rename functionality
 *  - change group type
 *  - change visibility
 *  - change sort order
 *  - delete/restore group
 *  - change group order
 */
public class AppGroupAdapter extends RecyclerView.Adapter<AppGroupAdapter.GroupViewHolder>
        implements SwipeDragCallback.ItemMoveSwipeListener {

    /**
     * Package-private because SaveGroupTask reads it through callback.adapter.activity to reach
     * GroupManager from outside this class.
     */
    AppGroupActivity activity;
    /**
     * Used as the snackbar anchor and passed on to the edit dialog.
     */
    private RecyclerView groupList; // used by the snackbar to undo delete
    /**
     * Read by IconLoadTask on its background thread to resolve each app's icon.
     */
    private PackageManager packageManager;

    /**
     * Drag & drop handler
     */
    private final ItemViewHolderListener dragHelper;

    /**
     * Looks up appgroup_list in the activity, so the activity's content view must already be set
     * before the adapter is built, or groupList stays null.
     */
    public AppGroupAdapter(AppGroupActivity activity, ItemViewHolderListener dragHelper) {
        this.dragHelper = dragHelper;
        this.activity = activity;
        this.groupList = (RecyclerView) activity.findViewById(R.id.appgroup_list);
        this.packageManager = this.activity.getPackageManager();
    }

    /***
     * Create a new view holder
     */
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false lets the row take its layout params
        // from the RecyclerView, which adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.appgroup_list_item, parent, false);
        // A holder is created without data; group, listeners and the icon task are all set later
        // in onBindViewHolder.
        return new GroupViewHolder(view);
    }

    /***
     * Bind the items with the view holder
     */
    @Override
    public void onBindViewHolder(final GroupViewHolder holder, final int position) {
        // Holders are recycled, so a load still running for the previous group is cancelled. A
        // cancelled AsyncTask skips onPostExecute, so it cannot paint another group's icons onto
        // this card.
        if (holder.iconTask != null) {
            holder.iconTask.cancel(true);
        }
        // The adapter position is the index into GroupManager's group list; getItemCount returns
        // that list's size, so both views of the data stay aligned.
        final AppGroup group = GroupManager.getInstance(this.activity).getGroups().get(position);
        holder.group = group;
        holder.nameText.setText(group.getName());

        // Only AUTOMATIC gets the auto label; every other group type is shown with the custom
        // title.
        String strType = group.getGroupType() == GroupType.AUTOMATIC
                ? this.activity.getText(R.string.appgroup_type_auto_title).toString()
                : this.activity.getText(R.string.appgroup_type_custom_title).toString();
        holder.typeText.setText(strType);

        // rename group
        holder.editButton.setVisibility(View.VISIBLE);
        // The listener captures this group and position at bind time; they are passed to
        // showRenameDialog when tapped.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show rename dialog
                showRenameDialog(view, group, position);
            }
        });

        // visibility
        updateVisibilityIcon(holder.visibilityButton, group);
        holder.visibilityButton.setVisibility(View.VISIBLE);
        // Flips, persists and then notifies the change. The index is looked up again with indexOf
        // at click time instead of using the bound position, so a list reordered since binding
        // still gets the right index.
        holder.visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle visibility
                group.setVisible(!group.isVisible());
                // Saved before the notify so anything that redraws on the notification reads the
                // new visibility.
                GroupManager.getInstance(AppGroupAdapter.this.activity).saveGroup(group);
                // force redraw to show/hide the group at launcher overlay view
                GroupManager
                        .getInstance(AppGroupAdapter.this.activity)
                        .notifyGroupChanged(group, GroupManager.getInstance(AppGroupAdapter.this.activity).getGroups().indexOf(group));
                // update the button icon
                updateVisibilityIcon((ImageButton) view, group);
            }
        });


        // delete group
        holder.deleteButton.setVisibility(View.VISIBLE);
        // The group is bound into a fresh DeleteListener on each bind, so a recycled card never
        // deletes its previous group.
        holder.deleteButton.setOnClickListener(new DeleteListener(group));

        // reorder group
        holder.reorderButton.setVisibility(View.VISIBLE);
        // Returning false leaves the touch unconsumed, so the handle's normal touch handling
        // continues after the drag is requested.
        holder.reorderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A pressed event was dispatched to the handle view... we need to propagate this to
                // the helper so that it is aware that it can initiate a reorder.
                final int action = MotionEventCompat.getActionMasked(ev);
                // Only the first finger down starts the drag; move and up events are ignored here
                // and left to the drag helper.
                if (action == MotionEvent.ACTION_DOWN) {
                    dragHelper.onStartDrag(holder);
                }
                return false;
            }
        });

        // show the group detail
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            // Reads holder.group at click time rather than the captured group, so it opens
            // whatever group the holder currently shows.
            @Override
            public void onClick(View view) {
                Context context = view.getContext();

                // In two-pane mode the detail fragment is added under the tag "fragment_details";
                // DeleteListener looks up that same tag to remove it when the group is deleted.
                if (activity.isDetailPane()) {
                    // show details container...
                    Bundle arguments = new Bundle();
                    // The group id under "item_id" is the only link to the group; the detail
                    // screen must resolve it itself. The single-pane intent uses the same key.
                    arguments.putInt("item_id", holder.group.getId());
                    arguments.putBoolean("two_pane_mode", true);
                    AppGroupDetailFragment fragment = new AppGroupDetailFragment();
                    fragment.setArguments(arguments);

                    // set group name as title
                    activity.getSupportActionBar().setTitle(activity.getTitle() + ": " + holder.group.getName());
                    // show detail fragment
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(R.id.appgroup_detail_container, fragment, "fragment_details")
                            .commit();
                }
                else {
                    Intent intent = new Intent(context, AppGroupDetailActivity.class);
                    intent.putExtra("item_id", holder.group.getId());

                    // Shared-element transitions exist only from Lollipop; the transition names on
                    // the four icons are set by IconLoadTask.onPostExecute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        boolean hasError = false;
                        // set the animation
                        ActivityOptionsCompat options;
                        // Building the options and starting the activity share one try, so a
                        // failure in either path ends up in the plain start below.
                        try {
                            //noinspection unchecked
                            options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(activity,
                                            Pair.create(holder.icon1, holder.icon1.getTransitionName()),
                                            Pair.create(holder.icon2, holder.icon2.getTransitionName()),
                                            Pair.create(holder.icon3, holder.icon3.getTransitionName()),
                                            Pair.create(holder.icon4, holder.icon4.getTransitionName())
                                    );
                            // Only reached when the options were built without an exception, so
                            // hasError stays false and the fallback start is skipped.
                            context.startActivity(intent, options.toBundle());
                        } catch (IllegalArgumentException ex) {
                            // if the transition can't be built, fall back
                            // without animation
                            Log.w("AppGroupAdapter", "makeSceneTransitionAnimation: " + ex.getMessage(), ex);
                            // The flag makes the activity start exactly once: either with the
                            // animation above or plainly below.
                            hasError = true;
                        }

                        if (hasError) {
                            // Fallback start without any transition bundle.
                            context.startActivity(intent);
                        }

                    }
                    else {
                        context.startActivity(intent);
                    }
                }

            }
        });

        // load group icons
        IconLoadTask iconTask = new IconLoadTask(holder, group);
        // Runs on AsyncTask's default executor; results reach the holder only through
        // onPostExecute on the UI thread.
        iconTask.execute();
        // Kept on the holder so the next bind of this holder can cancel it.
        holder.iconTask = iconTask;
    }


    /**
     * Chooses the open-eye or crossed-eye drawable from the group's current visibility; it is
     * called on bind and again after each toggle.
     */
    private void updateVisibilityIcon(ImageButton imgButton, AppGroup group) {
        if (group.isVisible()) {
            imgButton.setImageResource(R.drawable.ic_visibility_black_24dp);
        }
        else {
            imgButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
        }
    }

    /**
     * Show the dialog to edit the group name and options.
     * @param view Clicked view
     * @param group Target group
     * @param position Position of the group at the list
     */
    private void showRenameDialog(View view, AppGroup group, int position) {
        // The callback keeps the adapter and the group so SaveGroupTask can save the edit and
        // notify this adapter afterwards.
        GroupEditCallback callback = new GroupEditCallback(this, group);
        DialogFragment editDlg = EditGroupDialogFragment.newInstance(groupList, callback, group);
        // Shown through the platform FragmentManager because EditGroupDialogFragment is used as an
        // android.app.DialogFragment here, not a support one.
        editDlg.show(activity.getFragmentManager(), "dialog");
    }

    @Override
    public int getItemCount() {
        // Reads the size from GroupManager on each call, so it always matches the list that
        // onBindViewHolder indexes.
        return GroupManager.getInstance(this.activity).getGroups().size();
    }

    /**
     * Called when the user drag the list view items.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

        // Moves the group by swapping neighbours one step at a time. For a move from 1 to 4 it
        // swaps (1,2), (2,3) and (3,4), so the group lands at 4 and groups 2 to 4 each move up one
        // place. A move from 4 to 1 swaps (4,3), (3,2) and (2,1). When both positions are equal,
        // neither loop runs.
        if (fromPosition < toPosition) {
            // swap the positions
            for (int i = fromPosition; i < toPosition; i++) {
                GroupManager.getInstance(activity).swapGroups(i, i + 1);
            }
        }
        else { // from > to
            // Walks downward, one adjacent swap per step, until the group reaches toPosition.
            for (int i = fromPosition; i > toPosition; i--) {
                GroupManager.getInstance(activity).swapGroups(i, i - 1);
            }
        }

        // notify list changes
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSwiped(int position) {
        notifyItemRemoved(position);
    }


    /**
     * A card holder that also receives drag start and end events; group and iconTask change on
     * every bind, while the views are looked up once.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder implements SwipeDragCallback.ItemDragStateListener {

        final View itemView;
        final TextView nameText;
        final TextView typeText;
        final ImageView editButton;
        final ImageButton visibilityButton;
        final ImageView deleteButton;
        final ImageView reorderButton;
        final LinearLayout editItemsContainer;
        final ImageView icon1, icon2, icon3, icon4;
        final CardView cardView;
        AppGroup group;
        /**
         * The last icon load started for this holder, or null before the first bind.
         */
        AsyncTask iconTask;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.content);
            this.typeText = (TextView) itemView.findViewById(R.id.group_type);
            this.editButton = (ImageView) itemView.findViewById(R.id.group_btn_edit);
            this.visibilityButton = (ImageButton) itemView.findViewById(R.id.group_btn_visibility);
            this.deleteButton = (ImageView) itemView.findViewById(R.id.group_btn_delete);
            this.reorderButton = (ImageView) itemView.findViewById(R.id.group_btn_reorder);
            this.editItemsContainer = (LinearLayout) itemView.findViewById(R.id.group_edit_items);
            this.cardView = (CardView) itemView.findViewById(R.id.app_group_container);
            this.icon1 = (ImageView) itemView.findViewById(R.id.imageView1);
            this.icon2 = (ImageView) itemView.findViewById(R.id.imageView2);
            this.icon3 = (ImageView) itemView.findViewById(R.id.imageView3);
            this.icon4 = (ImageView) itemView.findViewById(R.id.imageView4);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.nameText.getText() + "'";
        }

        /**
         * Nothing is needed when a drag begins; the swaps happen in onItemMoved.
         */
        @Override
        public void onDragStarted() {
        }

        /**
         * After a drag the swaps have already reordered the list, so indexOf returns the group's
         * final position for the notification.
         */
        @Override
        public void onDragFinished() {
            // force redraw to place the launcher view in the according position
            GroupManager
                    .getInstance(AppGroupAdapter.this.activity)
                    .notifyGroupUpdated(group, GroupManager.getInstance(AppGroupAdapter.this.activity).getGroups().indexOf(group));
        }
    }

    /***
     * Load the group icons in background.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the background thread and read in onPostExecute on the UI thread; AsyncTask
         * orders these two steps.
         */
        List<Drawable> icons = new ArrayList<>();
        GroupViewHolder holder;
        AppGroup group;

        IconLoadTask(GroupViewHolder holder, AppGroup group) {
            this.holder = holder;
            this.group = group;
        }

        /***
         * Load the icons of the first four group items.
         * @param params unused
         * @return null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Checked again inside the loop so a task cancelled during loading stops before
            // resolving more packages.
            if (!isCancelled()) {
                // clear the icons list
                icons.clear();

                // load four icons - if not cancelled
                for (int i = 0; i < 4 && group.getApps().size() > i && !isCancelled(); i++) {
                    // Only the first four apps in the group's order are used; a group with fewer
                    // apps yields fewer icons.
                    AppEntry entry = group.getApps().get(i);
                    try {
                        // A package that is no longer installed throws and is skipped with a log
                        // entry. The icons after it then move up one slot; for example, if the
                        // second of four apps is missing, icons holds three entries and icon4 is
                        // cleared.
                        ApplicationInfo info = packageManager.getApplicationInfo(
                                entry.getPackageName(), PackageManager.GET_META_DATA);
                        Drawable icon = info.loadIcon(packageManager);
                        icons.add(icon);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(this.getClass().getSimpleName(), "No package found for " + entry.getPackageName(), e);
                    }
                }
            }
            return null;
        }

        /***
         * Called when is not cancelled. Show the four icons
         * @param result unused
         */
        @Override
        protected void onPostExecute(Void result) {
            // Slots with no icon get null, which clears any image left over from the group this
            // recycled holder showed before.
            holder.icon1.setImageDrawable(icons.size() > 0 ? icons.get(0) : null);
            holder.icon2.setImageDrawable(icons.size() > 1 ? icons.get(1) : null);
            holder.icon3.setImageDrawable(icons.size() > 2 ? icons.get(2) : null);
            holder.icon4.setImageDrawable(icons.size() > 3 ? icons.get(3) : null);

            // set the transition names for the four imageviews - for the transition animation.
            // The names must be the same for both activities (origin and destination).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Each name is built with ImageUtils.makeKey from the app and the group, the same
                // call AppListAdapter2 uses for its icons. Slots without an app get an empty name.
                holder.icon1.setTransitionName(group.getApps().size() > 0 ? ImageUtils.makeKey(group.getApps().get(0), group) : "");
                holder.icon2.setTransitionName(group.getApps().size() > 1 ? ImageUtils.makeKey(group.getApps().get(1), group) : "");
                holder.icon3.setTransitionName(group.getApps().size() > 2 ? ImageUtils.makeKey(group.getApps().get(2), group) : "");
                holder.icon4.setTransitionName(group.getApps().size() > 3 ? ImageUtils.makeKey(group.getApps().get(3), group) : "");
            }
        }
    }


    /**
     * Undo action of the delete snackbar; it adds the removed group back through GroupManager.
     */
    private class RestoreListener implements View.OnClickListener {

        AppGroup group;

        RestoreListener(AppGroup group) {
            this.group = group;
        }

        @Override
        public void onClick(View view) {
            try {
                Log.i("OnGroupRestoreListener", "=> restore: " + this.group.getName());
                // The same AppGroup object removed earlier is added back, so it keeps its existing
                // settings.
                GroupManager.getInstance(AppGroupAdapter.this.activity)
                        .addGroup(this.group);
            } catch (Exception ex) {
                // Any failure during the restore is reported, logged and shown to the user instead
                // of crashing from the snackbar click.
                AnalyticsTracker.sendException(activity, ex);
                Log.e(RestoreListener.class.getSimpleName(), "restore group failed", ex);
                Utils.showMessage(activity, "ups, something went wrong...");
            }
        }
    }


    /**
     * Deletes a group only after confirmation, then offers an undo that re-adds the same group
     * object.
     */
    private class DeleteListener implements View.OnClickListener {

        AppGroup group;

        DeleteListener(AppGroup group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {

            // The dialog summary string is formatted with the group name as its argument.
            String message = String.format(
                    AppGroupAdapter.this.activity.getString(R.string.appgroup_dlg_delete_summary), group.getName());

            // show confirmation dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(AppGroupAdapter.this.activity);
            // Nothing is removed until the positive button is pressed; the negative button only
            // closes the dialog.
            builder.setTitle(AppGroupAdapter.this.activity.getString(R.string.appgroup_dlg_delete_title));
            builder.setMessage(message);
            builder.setPositiveButton(AppGroupAdapter.this.activity.getString(R.string.appgroup_dlg_btn_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // remove group from background group list
                    GroupManager.getInstance(AppGroupAdapter.this.activity)
                            .removeGroup(group);

                    // In two-pane mode the detail of the deleted group may still be visible, so
                    // the title is reset and the "fragment_details" fragment removed.
                    if (AppGroupAdapter.this.activity.isDetailPane()) {
                        // restore title
                        AppGroupAdapter.this.activity.getSupportActionBar().setTitle(activity.getTitle());

                        // remove detail fragment
                        Fragment fragment = AppGroupAdapter.this.activity.getSupportFragmentManager().findFragmentByTag("fragment_details");
                        // The fragment exists only if a card was opened in this pane, so a missing
                        // fragment is skipped.
                        if (fragment != null) {
                            // remove current detail...
                            AppGroupAdapter.this.activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }

                    // create undo delete snackbar
                    Snackbar snackbar = Snackbar
                            .make(groupList, R.string.appgroup_group_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.general_action_undo, new RestoreListener(group));

                    // Context.getColor exists from API 23 (M); older versions read the color
                    // through Resources.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        snackbar.setActionTextColor(activity.getColor(R.color.colorSnackbar));
                    } else {
                        snackbar.setActionTextColor(activity.getResources().getColor(R.color.colorSnackbar));
                    }
                    snackbar.show();
                }
            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(AppGroupAdapter.this.activity.getString(android.R.string.cancel), null);

            // show dialog
            builder.create().show();
        }
    }

}
