package com.eldanor.sidebar.adapter;

import android.os.AsyncTask;

import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;

/***
 * AsyncTask class to save the changes of current group.
 */
class SaveGroupTask extends AsyncTask<Void, Void, Integer> {

    final String newName;
    final GroupType newType;
    final OrderType newSortOrder;
    final GroupEditCallback callback;

    /**
     * Holds the dialog's new choices. A move is signalled only when the type becomes AUTOMATIC or
     * the sort order becomes ALPHABETIC, not when they change away from those values.
     */
    SaveGroupTask(GroupEditCallback callback, String name, GroupType type, OrderType sortOrder) {
        this.callback = callback;
        this.newName = name;
        this.newType = type;
        this.newSortOrder = sortOrder;
    }


    /**
     * Save the current group.
     * @param params unused
     * @return Position of the group in the list.
     */
    @Override
    protected Integer doInBackground(Void... params) {

        // make a copy of the current values
        this.callback.name = this.callback.group.getName();
        // The old name, type and sort order are kept on the callback before updateGroup overwrites
        // them, because onPostExecute compares the new state against them.
        this.callback.type = this.callback.group.getGroupType();
        this.callback.sortOrder = this.callback.group.getGroupOrderType();

        // update changes
        GroupManager.getInstance(this.callback.adapter.activity)
                .updateGroup(this.callback.group, this.newName, this.newType, this.newSortOrder);

        // get target position
        int pos = GroupManager
                .getInstance(this.callback.adapter.activity)
                .getGroups().indexOf(this.callback.group);
        // This is -1 if the group is no longer in the list.
        return pos;
    }

    /***
     * Called when the current group is saved.
     * @param position New position.
     */
    @Override
    protected void onPostExecute(Integer position) {

        // notify the name change
        if (!callback.name.trim().equals(newName.trim())) {
            // Compares trimmed names, so a change in surrounding whitespace alone does not trigger
            // this notification.
            GroupManager.getInstance(this.callback.adapter.activity)
                    .notifyGroupChanged(this.callback.group, GroupManager.getInstance(this.callback.adapter.activity).getGroups().indexOf(this.callback.group));
        }

        // Check if exists some change that may change the group position:
        // group type changed to AUTOMATIC,
        // or group sort order changed to ALPHABETIC
        if (
                // Group type changed?
                (
                        this.callback.type != this.callback.group.getGroupType()
                                && this.callback.group.getGroupType() == GroupType.AUTOMATIC
                )
                        || // OR
                        // group sort type changed?
                        (
                                this.callback.sortOrder != this.callback.group.getGroupOrderType()
                                        && this.callback.group.getGroupOrderType() == OrderType.ALPHABETIC
                        )
                ) {

            // move to target position
            GroupManager
                    .getInstance(this.callback.adapter.activity)
                    .notifyGroupMoved(this.callback.group, GroupManager.getInstance(this.callback.adapter.activity).getGroups().indexOf(this.callback.group));

        }

        // The position comes from doInBackground. -1 means the group was not found there.
        if (position > -1) {
            // update the item position
            this.callback.adapter.notifyItemChanged(position);
        }
        else {
            // force full redraw
            this.callback.adapter.notifyDataSetChanged();
        }
    }
}
