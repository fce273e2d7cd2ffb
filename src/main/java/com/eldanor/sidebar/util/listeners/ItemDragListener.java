package com.eldanor.sidebar.util.listeners;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

/**
 * Receives drag events for app entries and groups, plus group selection, removal and addition.
 * Extend NoOpItemDragListener to override only some of them.
 */
public interface ItemDragListener {
    /**
     * item moved to new location, but not dropped yet
     */
    void onItemMoved(AppEntry item, AppGroup group, int groupPosition);

    /**
     * drag operation started for this group
     */
    void onGroupDragStart(AppGroup group, int groupPosition);

    /**
     * item moved to new location and drag operation ended
     */

    void onItemDropped(AppEntry item, AppGroup group, int position);

    /**
     * drag operation ended for this group
     */

    void onGroupDragEnd(AppGroup group, int position);

    void onGroupSelected(AppGroup group, int position);

    void onGroupRemoved(AppGroup group, int position);

    void onGroupAdded(AppGroup group, int position);
}
