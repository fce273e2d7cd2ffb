/*
 * Keeps one process-wide model of app groups and their app entries, mirrored in a group store and
 * an entry store. Groups load lazily on first use through ensureLoaded. They are kept in an
 * ordered list and an id map, and each group also holds its apps as a list plus a map keyed by
 * package name. Most mutating methods write to a store first, then update the in-memory model,
 * re-sort it and tell the registered ItemDragListeners which position changed. Every store access
 * opens the DAO, runs its operation and closes it again; the DAO objects are created once and
 * reused. Ordering uses positions starting at 1, with each new item placed at the highest existing
 * position plus one.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;

import com.eldanor.sidebar.database2.GroupContentDao;
import com.eldanor.sidebar.database2.GroupDao;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.util.listeners.ItemDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupManager {
    /**
     * Built from the application context so the singleton does not hold on to an Activity.
     */
    private static GroupManager instance;
    private static final Object lock = new Object();
    /**
     * Static and only ever set to true in this class, so groups load from the store at most once
     * per process.
     */
    private static boolean initialized = false;
    private Context context;

    private GroupDao groupStore;
    private GroupContentDao entryStore;
    /**
     * getGroups hands out this live list, so callers share and can reorder it, as swapGroups does;
     * addGroup re-sorts it with GroupComparator.
     */
    private List<AppGroup> groups = new ArrayList<>();
    /**
     * Filled by cacheGroup for every loaded or added group and cleared per group by removeGroup.
     */
    private Map<Integer,AppGroup> groupsById = new HashMap<>();
    /**
     * A copy-on-write list lets listeners add or remove themselves during a notification loop
     * without a ConcurrentModificationException.
     */
    private List<ItemDragListener> listeners = new CopyOnWriteArrayList<ItemDragListener>();

    private GroupManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used; later arguments are ignored once the instance exists.
     */
    public static GroupManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new GroupManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public List<AppGroup> getGroups() {
        ensureLoaded();
        return groups;
    }

    public AppGroup getGroup(int groupId) {
        ensureLoaded();
        return groupsById.get(groupId);
    }

    /**
     * Reads the given group's map without loading anything; returns null when the package is not
     * in that group.
     */
    public AppEntry getEntry(String packageName, AppGroup group) {
        return group.getAppMap().get(packageName);
    }

    /**
     * Uses the same lock as getInstance, so concurrent first calls load the groups only once.
     */
    private void ensureLoaded() {
        synchronized (lock) {
            if (!initialized) {
                loadGroups();
                initialized = true;
            }
        }
    }

    /**
     * Each entry gets its label from AppDataProvider. Alphabetic groups are sorted by name, and
     * other groups keep the order getByGroup returned.
     */
    private void loadGroups() {
        groupStore = getGroupStore();
        groupStore.open();
        groups = groupStore.getGroups(false);
        groupStore.close();

        // With no groups the entry store is never opened.
        if (groups.size() == 0)
            return;

        entryStore = getEntryStore();
        entryStore.open();

        for (AppGroup group : groups) {
            List<AppEntry> entries = entryStore.getByGroup(group);
            for (AppEntry entry : entries) {
                entry.setLabel(AppDataProvider.getInstance(context).getAppLabel(entry.getPackageName()));
                group.getApps().add(entry);
                group.getAppMap().put(entry.getPackageName(), entry);
            }

            // if order type is alphabetic, sort
            if (group.getGroupOrderType() == OrderType.ALPHABETIC)
                Collections.sort(group.getApps(), new NameComparator());

            cacheGroup(group);
        }

        entryStore.close();
    }

    private void cacheGroup(AppGroup group) {
        groupsById.put(group.getId(), group);
    }


    /**
     * Add app to all existing automatic groups
     */
    public void addAppToAutomaticGroups(String packageName) {
        // getGroups loads the cache if needed. Each automatic group gets a new entry holding only
        // the package name, and addEntry fills in the rest and notifies listeners.
        if (getGroups() == null || getGroups().size() == 0)
            return;

        for (AppGroup group : getGroups()) {
            if (group.getGroupType() != GroupType.AUTOMATIC)
                continue;

            AppEntry entry = new AppEntry();
            entry.setPackageName(packageName);

            // add entry notify listeners etc
            addEntry(entry, group);
        }
    }

    /**
     * Fills in group id, creation time and the next position; for example, entries at positions 1,
     * 4 and 2 give the new one 5. insertEntry then stores, sorts and notifies.
     */
    public AppEntry addEntry(AppEntry entry, AppGroup group) {
        // set group and created date
        entry.setGroupId(group.getId());
        entry.setCreated(System.currentTimeMillis());
        entry.setPosition(nextEntryOrder(group));

        return insertEntry(entry, group);
    }

    /**
     * createGroup already stores and announces the new group, and for an automatic type addGroup
     * fills it with every app, so the supplied entries are used only for other types. Positions
     * are recomputed per entry from the group's growing list. These inserts send no per-entry
     * listener events.
     */
    public void addEntriesToGroup(List<AppEntry> entries, String name, GroupType type, OrderType order) {
        AppGroup group = createGroup(name, type, order);

        if (group.getGroupType() != GroupType.AUTOMATIC) {
            entryStore = getEntryStore();
            entryStore.open();
            for (AppEntry entry : entries) {
                // set group and created date
                entry.setGroupId(group.getId());
                entry.setCreated(System.currentTimeMillis());
                entry.setPosition(nextEntryOrder(group));

                AppEntry savedEntry = entryStore.insert(entry);
                savedEntry.setLabel(AppDataProvider.getInstance(context).getAppLabel(savedEntry.getPackageName()));
                group.getApps().add(savedEntry);
                group.getAppMap().put(savedEntry.getPackageName(), savedEntry);
            }
            entryStore.close();

            if (group.getGroupOrderType() == OrderType.ALPHABETIC)
                Collections.sort(group.getApps(), new NameComparator());
            else
                Collections.sort(group.getApps(), new RankComparator());
        }
    }

    /**
     * Listener-notifying removal runs first for each cached group holding the package; the final
     * delete then clears any remaining rows for that package in the store.
     */
    public void removeAppFromAllGroups(String packageName) {
        // remove all entries related to the app just deleted
        if (getGroups() != null && getGroups().size() > 0) {
            for (AppGroup group : getGroups()) {
                if (group.getAppMap().containsKey(packageName))
                    removeEntry(packageName, group);
            }
        }

        entryStore = getEntryStore();
        entryStore.open();
        entryStore.deleteByPackage(packageName);
        entryStore.close();
    }

    /**
     * Precondition: the package must be in the group's app map, since a null entry from getEntry
     * would fail on getPackageName. The index is taken before removal so listeners get the row's
     * old position.
     */
    public void removeEntry(String packageName, AppGroup group) {
        entryStore = getEntryStore();
        entryStore.open();
        entryStore.deleteByPackageAndGroup(packageName, group);
        entryStore.close();

        // remove from model
        AppEntry entry = getEntry(packageName, group);
        int entryIndex = group.getApps().indexOf(entry);
        group.getAppMap().remove(entry.getPackageName());
        group.getApps().remove(entry);

        notifyEntryRemoved(entry, group, entryIndex);
    }

    /**
     * The entry returned by the store replaces the argument. After the re-sort by name or by rank,
     * listeners get the entry's final index, not the end of the list.
     */
    AppEntry insertEntry(AppEntry entry, AppGroup group) {
        entryStore = getEntryStore();
        entryStore.open();
        entry = entryStore.insert(entry);
        entryStore.close();

        String label = AppDataProvider.getInstance(context).getAppLabel(entry.getPackageName());
        entry.setLabel(label);
        group.getApps().add(entry);
        group.getAppMap().put(entry.getPackageName(), entry);

        if (group.getGroupOrderType() == OrderType.ALPHABETIC)
            Collections.sort(group.getApps(), new NameComparator());
        else
            Collections.sort(group.getApps(), new RankComparator());

        notifyEntryInserted(entry, group, group.getApps().indexOf(entry));
        return entry;
    }

    void notifyEntryInserted(AppEntry entry, AppGroup group, int position) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners)
                listener.onEntryInserted(entry, group, position);
        }
    }

    private void notifyEntryRemoved(AppEntry entry, AppGroup group, int position) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners)
                listener.onEntryRemoved(entry, group, position);
        }
    }

    /**
     * Swaps the two list slots and exchanges their stored position values, for example source 3
     * and target 7 become 7 and 3. The source value is saved before it is overwritten. No listener
     * is notified.
     */
    void swapEntries(int source, int target, AppGroup group) {
        AppEntry sourceEntry = group.getApps().get(source);
        AppEntry targetEntry = group.getApps().get(target);
        Collections.swap(group.getApps(), source, target);

        // item rank / order swap
        entryStore = getEntryStore();
        int sourcePosition = sourceEntry.getPosition();
        entryStore.open();
        sourceEntry.setPosition(targetEntry.getPosition());
        entryStore.update(sourceEntry);
        targetEntry.setPosition(sourcePosition);
        entryStore.update(targetEntry);
        entryStore.close();
    }

    /**
     * Same exchange as swapEntries, for groups: list slots swap and stored positions trade values.
     */
    void swapGroups(int source, int target) {
        AppGroup sourceGroup = getGroups().get(source);
        AppGroup targetGroup = getGroups().get(target);
        Collections.swap(getGroups(), source, target);

        // item rank / order swap
        int sourcePosition = sourceGroup.getPosition();
        groupStore = getGroupStore();
        groupStore.open();
        sourceGroup.setPosition(targetGroup.getPosition());
        groupStore.update(sourceGroup);
        targetGroup.setPosition(sourcePosition);
        groupStore.update(targetGroup);
        groupStore.close();
    }

    /**
     * New groups start visible and deletable and take the next free group position.
     */
    public AppGroup createGroup(String name, GroupType type, OrderType order) {
        AppGroup group = new AppGroup();
        group.setName(name);
        group.setVisible(true);
        group.setDeletable(true);
        group.setGroupType(type);
        group.setGroupOrderType(order);
        group.setCreated(System.currentTimeMillis());
        return appendGroup(group);
    }

    private AppGroup appendGroup(AppGroup group) {
        group.setPosition(nextGroupOrder());
        return addGroup(group);
    }

    AppGroup addGroup(AppGroup group) {
        // The cache is loaded before the insert, so the new group is added to it exactly once.
        ensureLoaded();
        groupStore = getGroupStore();
        groupStore.open();
        AppGroup savedGroup = groupStore.insert(group);
        groupStore.close();

        // A group arriving with apps is stored with them and then reread from the store, so the
        // cached entries carry stored ids; their labels and map keys are then rebuilt.
        if (group.getApps().size() > 0) {
            entryStore = getEntryStore();
            entryStore.open();
            // save group items
            for (AppEntry entry : group.getApps()) {
                entryStore.insert(entry);
            }
            // load apps and order
            savedGroup.setApps(entryStore.getByGroup(savedGroup));
            entryStore.close();
            for (AppEntry entry : savedGroup.getApps()) {
                entry.setLabel(AppDataProvider.getInstance(context).getAppLabel(entry.getPackageName()));
                savedGroup.getAppMap().put(entry.getPackageName(), entry);
            }
            if (savedGroup.getGroupOrderType() == OrderType.ALPHABETIC)
                Collections.sort(savedGroup.getApps(), new NameComparator());

        } else {
            // An empty automatic group is filled with every app from AppDataProvider.
            if (group.getGroupType() == GroupType.AUTOMATIC)
                fillAutomaticEntries(savedGroup);
        }

        groups.add(savedGroup);
        cacheGroup(savedGroup);
        Collections.sort(groups, new GroupComparator());
        // The index is looked up after sorting, so listeners get the group's final place.
        notifyGroupInserted(savedGroup, getGroups().indexOf(savedGroup));
        return savedGroup;
    }

    /**
     * The position is taken before the list removal so listeners receive the old index; entries
     * are then deleted one by one by id.
     */
    void removeGroup(AppGroup group) {
        int position = getGroups().indexOf(group);

        groupStore = getGroupStore();
        groupStore.open();
        groupStore.delete(group);
        groupStore.close();

        groups.remove(group);
        groupsById.remove(group.getId());

        if (group.getApps().size() > 0) { // remove related group entries
            entryStore = getEntryStore();
            entryStore.open();
            for (AppEntry entry : group.getApps()) {
                entryStore.deleteById(entry);
            }
            entryStore.close();
        }
        notifyGroupRemoved(group, position);
    }

    /**
     * A switch to automatic replaces the group's entries with every app, and a switch to
     * alphabetic sorts in memory; switching away from alphabetic leaves the current order. Only
     * the group row is saved here, and no listener is told.
     */
    AppGroup updateGroup(AppGroup group, String name, GroupType type, OrderType order) {
        group.setName(name);
        if (group.getGroupType() != type) { // group type changed
            if (type == GroupType.AUTOMATIC)
                fillAutomaticEntries(group);
            group.setGroupType(type);
        }
        if (group.getGroupOrderType() != order) {
            if (order == OrderType.ALPHABETIC)
                Collections.sort(group.getApps(), new NameComparator());
            group.setGroupOrderType(order);
        }
        return saveGroup(group);
    }

    AppGroup saveGroup(AppGroup group) {
        // save group changes
        groupStore = getGroupStore();
        groupStore.open();
        groupStore.update(group);
        groupStore.close();

        return group;
    }

    /**
     * Deletes stored rows for the current entries, clears both in-memory collections, then inserts
     * one entry per app with positions 1..n, for example 1, 2 and 3 for three apps. No listener is
     * notified.
     */
    private void fillAutomaticEntries(AppGroup group) {
        entryStore = getEntryStore();
        entryStore.open();

        // clean records
        for (AppEntry entry : group.getApps())
            entryStore.deleteByPackageAndGroup(entry.getPackageName(), group);

        group.getApps().clear();
        group.getAppMap().clear();

        // fill all available apps in phone
        int position = 1;
        for (AppEntry app : AppDataProvider.getInstance(context).getApps()) {
            AppEntry newEntry = new AppEntry();
            newEntry.setGroupId(group.getId());
            newEntry.setPackageName(app.getPackageName());
            newEntry.setPosition(position);

            AppEntry savedEntry = entryStore.insert(newEntry);
            String label = AppDataProvider.getInstance(context).getAppLabel(savedEntry.getPackageName());
            savedEntry.setLabel(label);
            group.getApps().add(savedEntry);
            group.getAppMap().put(savedEntry.getPackageName(), savedEntry);

            position++;
        }
        entryStore.close();
    }

    /**
     * Returns one past the highest entry position, or 1 for an empty group; for example, positions
     * 2 and 5 give 6.
     */
    private int nextEntryOrder(AppGroup group) {
        int position = 1;
        for (AppEntry entry : group.getApps()) {
            if (entry.getPosition() >= position)
                position = entry.getPosition() + 1;
        }
        return position;
    }

    /**
     * Same rule as nextEntryOrder over all groups; going through getGroups loads the cache first.
     */
    private int nextGroupOrder() {
        int position = 1;
        for (AppGroup group : getGroups()) {
            if (group.getPosition() >= position)
                position = group.getPosition() + 1;
        }
        return position;
    }

    private GroupDao getGroupStore() {
        if (groupStore == null) {
            groupStore = new GroupDao(context);
        }
        return groupStore;
    }

    private GroupContentDao getEntryStore() {
        if (entryStore == null) {
            entryStore = new GroupContentDao(context);
        }
        return entryStore;
    }

    /**
     * Counts rows in the group store directly instead of reading the in-memory list.
     */
    public int getGroupCount() {
        groupStore = getGroupStore();
        groupStore.open();
        int count = groupStore.count();
        groupStore.close();

        return count;
    }

    /**
     * Builds a fresh map from package name to the groups holding it, in group-list order, for
     * example a package in groups A and B maps to [A, B]. The lists are new on each call, so
     * callers may edit them without changing the model.
     */
    public Map<String, List<AppGroup>> getGroupsByPackage() {
        Map<String, List<AppGroup>> groupsByPackage = new HashMap<>();

        for (AppGroup group : getGroups()) {
            for (AppEntry entry : group.getApps()) {
                List<AppGroup> entryGroups = new ArrayList<>();
                if (groupsByPackage.containsKey(entry.getPackageName())) {
                    entryGroups = groupsByPackage.get(entry.getPackageName());
                    entryGroups.add(group);
                } else {
                    entryGroups.add(group);
                }
                groupsByPackage.put(entry.getPackageName(), entryGroups);
            }
        }

        return groupsByPackage;
    }

    private void notifyGroupInserted(AppGroup group, int pos) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners)
                listener.onGroupInserted(group, pos);
        }
    }

    private void notifyGroupRemoved(AppGroup group, int pos) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners) {
                listener.onGroupRemoved(group, pos);
            }
        }
    }

    /**
     * Callers supply the position; nothing in this class sends this event itself.
     */
    void notifyGroupMoved(AppGroup group, int pos) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners) {
                listener.onGroupMoved(group, pos);
            }
        }
    }

    void notifyGroupUpdated(AppGroup group, int pos) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners) {
                listener.onGroupUpdated(group, pos);
            }
        }
    }

    void notifyGroupChanged(AppGroup group, int pos) {
        if (listeners != null && listeners.size() > 0) {
            for (ItemDragListener listener : listeners) {
                listener.onGroupChanged(group, pos);
            }
        }
    }


    /**
     * A listener already registered is not added twice, so it receives each event once.
     */
    public void addListener(ItemDragListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ItemDragListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
