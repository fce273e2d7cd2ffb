/*
 * Persists app groups in app_groups, writing booleans as 1/0 integers and the GroupType and
 * OrderType enums as their one-letter codes, then converting them back through fromCode on read.
 * open() must run first because db is null until then. insert writes the row and rereads it by the
 * new _id so the returned group has the stored id and created time. update rewrites every column
 * except created.
 */
package com.eldanor.sidebar.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.eldanor.sidebar.database.DatabaseHelper;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {

    public static final String[] COLUMNS = {
            "_id", "group_name", "position", "deletable", "visible", "group_type", "order_type", "created"
    };

    private SQLiteDatabase db;
    private DatabaseHelper helper;

    public GroupDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public AppGroup insert(AppGroup appGroup) {
        ContentValues values = new ContentValues();
        values.put("group_name", appGroup.getName());
        values.put("position", appGroup.getPosition());
        // Stored as 1 or 0; fromCursor treats only 1 as true, so any other stored value reads back
        // as false.
        values.put("deletable", appGroup.isDeletable() ? 1 : 0);
        values.put("visible", appGroup.isVisible() ? 1 : 0);
        // getGroupType() and getGroupOrderType() must be non-null here, otherwise the getCode()
        // call throws NullPointerException.
        values.put("group_type", appGroup.getGroupType().getCode());
        values.put("order_type", appGroup.getGroupOrderType().getCode());
        values.put("created", System.currentTimeMillis());
        // As in the other DAOs, -1 or less leaves the _id to SQLite, while zero or more is written
        // explicitly.
        if (appGroup.getId() > -1) {
            values.put("_id", appGroup.getId());
        }
        long id = db.insert("app_groups", null, values);
        Cursor cursor = db.query("app_groups", COLUMNS, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        AppGroup inserted = fromCursor(cursor);
        cursor.close();
        return inserted;
    }

    public void update(AppGroup appGroup) {
        ContentValues values = new ContentValues();
        values.put("group_name", appGroup.getName());
        values.put("position", appGroup.getPosition());
        values.put("deletable", appGroup.isDeletable() ? 1 : 0);
        values.put("visible", appGroup.isVisible() ? 1 : 0);
        values.put("group_type", appGroup.getGroupType().getCode());
        values.put("order_type", appGroup.getGroupOrderType().getCode());
        db.update("app_groups", values, "_id = " + appGroup.getId(), null);
    }

    public int delete(AppGroup appGroup) {
        return db.delete("app_groups", "_id = " + appGroup.getId(), null);
    }

    public List<AppGroup> getGroups(boolean onlyVisible) {
        List<AppGroup> groups = new ArrayList<>();
        // With onlyVisible false no filter is applied and hidden groups are returned too; either
        // way groups come sorted by position.
        String selection = onlyVisible ? "visible = 1 " : null;
        Cursor cursor = db.query("app_groups", COLUMNS, selection, null, null, null, "position asc");
        cursor.moveToFirst();
        log("Selection Groups start");
        while (!cursor.isAfterLast()) {
            AppGroup appGroup = fromCursor(cursor);
            groups.add(appGroup);
            cursor.moveToNext();
            log(appGroup.toString());
        }
        log("Selection Groups end");
        cursor.close();
        return groups;
    }

    public int count() {
        // Counts every row, hidden groups included, regardless of the visible flag.
        return (int) DatabaseUtils.queryNumEntries(db, "app_groups");
    }

    public static AppGroup fromCursor(Cursor cursor) {
        AppGroup group = new AppGroup();
        group.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        group.setName(cursor.getString(cursor.getColumnIndex("group_name")));
        group.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        group.setDeletable(cursor.getInt(cursor.getColumnIndex("deletable")) == 1);
        group.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) == 1);
        // A NULL code, as in rows that existed before the version-3 columns were added, maps to
        // CUSTOM.
        group.setGroupType(GroupType.fromCode(cursor.getString(cursor.getColumnIndex("group_type"))));
        group.setGroupOrderType(OrderType.fromCode(cursor.getString(cursor.getColumnIndex("order_type"))));
        group.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        return group;
    }

    private void log(String message) {
    }

}
