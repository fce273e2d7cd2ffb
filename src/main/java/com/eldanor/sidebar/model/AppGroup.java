/*
 * Data holder for a named group of app entries, with its position, visibility, deletable flag,
 * group type and ordering type. The entries are kept in a list and in a map keyed by string. The
 * getters hand out the live collections, so callers edit the group's contents in place. Identity
 * rests on the numeric id alone.
 */
package com.eldanor.sidebar.model;

import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppGroup {

    private int id = -1;

    private String name;

    private int position;

    private boolean deletable;

    private boolean visible;

    private GroupType groupType;

    private OrderType groupOrderType;

    private long created;

    /**
     * setApps replaces this list reference and leaves appMap untouched, so the two collections are
     * filled independently.
     */
    private List<AppEntry> apps = new ArrayList<>();

    /**
     * Created empty here and never replaced by this class; getAppMap returns this same instance
     * for callers to fill.
     */
    private Map<String, AppEntry> appMap = new HashMap<>();

    public AppGroup() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public List<AppEntry> getApps() {
        return apps;
    }

    public void setApps(List<AppEntry> apps) {
        this.apps = apps;
    }

    public Map<String, AppEntry> getAppMap() {
        return appMap;
    }

    public OrderType getGroupOrderType() {
        return groupOrderType;
    }

    public void setGroupOrderType(OrderType groupOrderType) {
        this.groupOrderType = groupOrderType;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }

    @Override
    public String toString() {
        // Prints only the number of apps, or "null" when setApps was given null, rather than each
        // entry.
        return "AppGroup{" +
                "created=" + created +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", position=" + position +
                ", deletable=" + deletable +
                ", visible=" + visible +
                ", groupType=" + groupType +
                ", groupOrderType=" + groupOrderType +
                ", apps=" + (apps == null ? "null" : apps.size()) +
                '}';
    }

    /**
     * Compares ids only, so every group still at the default id of -1 equals every other such
     * group, whatever its name or contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppGroup appGroup = (AppGroup) o;

        return id == appGroup.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
