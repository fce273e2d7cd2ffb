/*
 * Receives the edit dialog's save result and runs it through a background SaveGroupTask, which
 * then notifies the adapter.
 */
package com.eldanor.sidebar.adapter;

import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.misc.EditGroupDialogFragment;

class GroupEditCallback implements EditGroupDialogFragment.GroupSaveListener {

    final AppGroup group;
    final AppGroupAdapter adapter;
    /**
     * SaveGroupTask stores the group's values from before the edit here, then compares them after
     * saving.
     */
    String name;
    GroupType type;
    OrderType sortOrder;


    GroupEditCallback(AppGroupAdapter adapter, AppGroup group) {
        this.adapter = adapter;
        this.group = group;
    }

    @Override
    public void onSave(String newName, GroupType newType, OrderType sortOrder) {
        new SaveGroupTask(this, newName, newType, sortOrder).execute();
    }
}
