/*
 * Implements every ItemDragListener callback with an empty body, so a listener can extend it and
 * override only the group or entry events it needs; any event not overridden is ignored.
 */
package com.eldanor.sidebar.util.listeners;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

public class NoOpItemDragListener implements ItemDragListener {
    @Override
    public void onEntryInserted(AppEntry item, AppGroup group, int position) {

    }

    @Override
    public void onEntryRemoved(AppEntry item, AppGroup group, int position) {

    }

    @Override
    public void onGroupMoved(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupUpdated(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupInserted(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupRemoved(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupChanged(AppGroup group, int groupPosition) {

    }
}
