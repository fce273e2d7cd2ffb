package com.eldanor.sidebar.util.listeners;

import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

/**
 * Empty implementation of every callback, so callers can pass this instead of null and subclasses
 * override only the events they need.
 */
public class NoOpItemDragListener implements ItemDragListener {
    @Override
    public void onItemMoved(AppEntry item, AppGroup group, int newPosition) {

    }

    @Override
    public void onItemDropped(AppEntry item, AppGroup group, int position) {

    }

    @Override
    public void onGroupDragStart(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupDragEnd(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupSelected(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupRemoved(AppGroup group, int groupPosition) {

    }

    @Override
    public void onGroupAdded(AppGroup group, int groupPosition) {

    }
}
