/*
 * Stores key/value settings for dashboard widgets in widget_configs, one row per param together
 * with its widget_id. save() picks insert or update from the id and rereads the row on both paths,
 * so the returned WidgetConfig matches the database. update() writes the same fields but leaves
 * created alone. open() must run before any other call, and rows are built through the
 * WidgetConfig(Cursor) constructor.
 */
package com.eldanor.sidebar.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldanor.sidebar.database.DatabaseHelper;
import com.eldanor.sidebar.model.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigDao {

    private SQLiteDatabase db;
    private DatabaseHelper helper;

    private String[] COLUMNS = {
            "_id",
            "widget_id",
            "param",
            "value",
            "position",
            "created"
    };

    public WidgetConfigDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public List<WidgetConfig> getAll() {
        List<WidgetConfig> list = new ArrayList<>();

        // Ordered by _id, which is insertion order when SQLite assigns the ids.
        Cursor cursor = db.query("widget_configs", COLUMNS, null, null, null, null, "_id asc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(new WidgetConfig(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return list;
    }

    public WidgetConfig save(WidgetConfig widgetConfig) {
        // insert or update
        ContentValues values = new ContentValues();
        values.put("widget_id", widgetConfig.getWidgetId());
        values.put("param", widgetConfig.getParam());
        values.put("value", widgetConfig.getValue());
        values.put("position", widgetConfig.getPosition());
        // determine new or old wc
        long id;
        // An id of 0 or below counts as new, so id 0 leads to an insert with an SQLite-chosen _id,
        // whereas the other DAOs would write _id 0 explicitly.
        if (widgetConfig.getId() > 0) {
            // update
            // keep old id
            id = widgetConfig.getId();
            // keep old created time
            values.put("created", widgetConfig.getCreated());
            // The created time from the object is written back, so an update keeps the original
            // value instead of resetting it.
            db.update("widget_configs", values, "_id = " + id, null);
        } else {
            // insert
            values.put("created", System.currentTimeMillis());
            id = db.insert("widget_configs", null, values);
        }
        // read the wc from database
        Cursor cursor = db.query("widget_configs", COLUMNS, "_id = " + id, null, null, null, null);
        // Both paths reach this point, so save returns the stored row for inserts and updates
        // alike.
        cursor.moveToFirst();
        WidgetConfig inserted = new WidgetConfig(cursor);
        cursor.close();
        return inserted;
    }

    public int delete(WidgetConfig widgetConfig) {
        return db.delete("widget_configs", "_id = " + widgetConfig.getId(), null);
    }

    public void update(WidgetConfig widgetConfig) {
        ContentValues values = new ContentValues();
        values.put("widget_id", widgetConfig.getWidgetId());
        values.put("param", widgetConfig.getParam());
        values.put("value", widgetConfig.getValue());
        values.put("position", widgetConfig.getPosition());
        db.update("widget_configs", values, "_id = " + widgetConfig.getId(), null);
    }

}
