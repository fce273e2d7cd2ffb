/*
 * Keeps one package name and its label per row in app_data. open() must run before any other
 * method, since db stays null until then. Rows are matched by package for update and delete, and
 * by _id only when an insert is read back.
 */
package com.eldanor.sidebar.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldanor.sidebar.database.DatabaseHelper;
import com.eldanor.sidebar.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

public class AppDao {

    public static final String[] COLUMNS = {
            "_id", "package", "label"
    };

    private DatabaseHelper helper;
    private SQLiteDatabase db;

    public AppDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Reads the row back by the id SQLite assigned; when the insert fails db.insert returns -1, no
     * row matches and null is returned.
     */
    public AppEntry insert(final AppEntry entry) {
        AppEntry inserted = null;
        ContentValues values = new ContentValues();
        values.put("package", entry.getPackageName());
        values.put("label", entry.getLabel());
        // An id of -1 or less lets SQLite pick the _id; zero or more is written as given.
        if (entry.getId() > -1) {
            values.put("_id", entry.getId());
        }
        long id = db.insert("app_data", null, values);
        Cursor cursor = db.query("app_data", COLUMNS, "_id = " + id, null, null, null, null);
        if (cursor.moveToFirst()) {
            inserted = fromCursor(cursor);
        }
        cursor.close();
        return inserted;
    }

    public void update(final AppEntry entry) {
        ContentValues values = new ContentValues();
        values.put("label", entry.getLabel());
        // Only the label changes, and every row with that package receives it; String.valueOf
        // turns a null package into the text "null".
        db.update("app_data", values, "package = ?", new String[]{String.valueOf(entry.getPackageName())});
    }

    public List<AppEntry> getAll() {
        List<AppEntry> entryList = new ArrayList<>();
        Cursor cursor = db.query("app_data", COLUMNS, null, null, null, null, "label asc");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            entryList.add(fromCursor(cursor));
        }
        cursor.close();
        return entryList;
    }

    public int deleteByPackage(final String packageName) {
        return db.delete("app_data", "package = ?", new String[]{String.valueOf(packageName)});
    }

    public static AppEntry fromCursor(Cursor cursor) {
        AppEntry entry = new AppEntry();
        entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        entry.setPackageName(cursor.getString(cursor.getColumnIndex("package")));
        entry.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        return entry;
    }

}
