/*
 * Stores group membership: each row of app_group_content places one package in one app group at a
 * position. AppEntry is reused for these rows, carrying group id, position and created time.
 * open() must run first because db is null until then. Inserts reread the row so callers get the
 * stored _id and created time, and getByGroup returns a group's members in position order.
 */
package com.eldanor.sidebar.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldanor.sidebar.database.DatabaseHelper;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupContentDao {

    public static final String[] COLUMNS = {
            "_id", "group_id", "package", "position", "created"
    };

    private SQLiteDatabase db;
    private DatabaseHelper helper;

    public GroupContentDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Removes one membership row by its _id, not every row of that package; returns the number of
     * rows deleted, 0 when none match.
     */
    public int deleteById(final AppEntry entry) {
        return db.delete("app_group_content", "_id = " + entry.getId(), null);
    }

    /**
     * Removes the package from every group at once and returns how many memberships were deleted.
     */
    public int deleteByPackage(String packageName) {
        return db.delete("app_group_content", "package = ?", new String[]{String.valueOf(packageName)});
    }

    /**
     * The package is bound as an argument while the group id is written into the clause, so
     * package "a.b" in group 4 gives package = 'a.b' and group_id = 4.
     */
    public int deleteByPackageAndGroup(String packageName, AppGroup group) {
        return db.delete("app_group_content", "package = ? and group_id = " + group.getId(),
                new String[]{String.valueOf(packageName)});
    }

    public AppEntry insert(final AppEntry entry) {
        ContentValues values = new ContentValues();
        values.put("group_id", entry.getGroupId());
        values.put("package", entry.getPackageName());
        values.put("position", entry.getPosition());
        // created is set only on insert; update leaves it untouched.
        values.put("created", System.currentTimeMillis());
        if (entry.getId() > -1) {
            values.put("_id", entry.getId());
        }
        long id = db.insert("app_group_content", null, values);
        Cursor cursor = db.query("app_group_content", COLUMNS, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        AppEntry inserted = fromCursor(cursor);
        cursor.close();
        return inserted;
    }

    public void update(final AppEntry entry) {
        ContentValues values = new ContentValues();
        values.put("package", entry.getPackageName());
        values.put("group_id", entry.getGroupId());
        values.put("position", entry.getPosition());
        db.update("app_group_content", values, "_id = " + entry.getId(), null);
    }

    /**
     * Matches on group.getId() only, so the group must carry its stored id; members come back
     * sorted by ascending position.
     */
    public List<AppEntry> getByGroup(AppGroup group) {
        List<AppEntry> list = new ArrayList<>();
        String selection = "group_id = " + group.getId();
        Cursor cursor = db.query("app_group_content", COLUMNS, selection, null, null, null, "position asc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public AppEntry fromCursor(Cursor cursor) {
        AppEntry appEntry = new AppEntry();
        appEntry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        appEntry.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
        appEntry.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
        appEntry.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        appEntry.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        return appEntry;
    }

}
