/*
 * Plain data holder for one app entry: package name, owning group id, position, label, flags and
 * creation time, all filled through setters. Equality and hashing use only the package name, so
 * entries that differ in any other field still count as the same app.
 */
package com.eldanor.sidebar.model;

public class AppEntry {

    /**
     * Starts at -1 and keeps that value until setId is called; groupId below has the same default.
     */
    private int id = -1;

    private int groupId = -1;

    private String packageName;

    private int position;

    private long created;

    private String label;

    private int flags;

    public AppEntry() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String appPackage) {
        this.packageName = appPackage;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Two entries with the same package but different ids or groups are equal, so a HashSet or a
     * map keyed by AppEntry keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppEntry appEntry = (AppEntry) o;

        return packageName.equals(appEntry.packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return "App{" +
                "id=" + id +
                ", group_id=" + groupId +
                ", appPackage='" + packageName + '\'' +
                ", position=" + position +
                ", created=" + created +
                ", mLabel='" + label + '\'' +
                ", mFlags=" + flags +
                '}';
    }
}
