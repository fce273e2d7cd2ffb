package com.eldanor.sidebar.util.listeners;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

/**
 * Receives GroupManager's changes to app entries and groups: entries inserted into or removed
 * from a group, and groups inserted, removed, moved, updated or changed. Extend
 * NoOpItemDragListener to override only some of them.
 */
public interface ItemDragListener {
    /**
     * entry added to the group, at its position in the group's list
     */
    void onEntryInserted(AppEntry item, AppGroup group, int position);

    /**
     * group may have moved to another position
     */
    void onGroupMoved(AppGroup group, int groupPosition);

    /**
     * entry removed from the group, at its former position
     */
    void onEntryRemoved(AppEntry item, AppGroup group, int position);

    /**
     * drag operation ended for this group
     */
    void onGroupUpdated(AppGroup group, int position);

    void onGroupInserted(AppGroup group, int position);

    void onGroupRemoved(AppGroup group, int position);

    void onGroupChanged(AppGroup group, int position);
}
