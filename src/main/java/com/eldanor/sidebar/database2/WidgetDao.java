/*
 * Manages dashboard widget rows in dashboard_widgets. addWidget finds the highest dashboard_pos,
 * places the new widget one past it and passes it to insert, which writes the row and reads it
 * back by its new _id. getAll returns widgets in position order. It skips rows whose stored type
 * name matches no WidgetType constant, as well as every CALL_HISTORY widget. open() must run
 * before any other method.
 */
package com.eldanor.sidebar.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.eldanor.sidebar.database.DatabaseHelper;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.lists.types.WidgetType;

import java.util.ArrayList;

public class WidgetDao {

    private SQLiteDatabase db;
    private DatabaseHelper helper;

    private String[] COLUMNS = {"_id", "widget_type", "dashboard_pos", "created"};

    public WidgetDao(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public DashboardWidget addWidget(WidgetType type) {

        // Get max position from database.
        Cursor cursor = db.query("dashboard_widgets", new String[]{"MAX(dashboard_pos)"}, null, null, null, null, null);
        cursor.moveToFirst();

        // With widgets at positions 0, 1 and 4, MAX returns 4 and the new widget goes to 5,
        // placing it after all existing ones even when positions have gaps.
        int pos = cursor.getInt(0) + 1;
        cursor.close();

        DashboardWidget widget = new DashboardWidget();
        widget.setWidgetType(type);
        widget.setDashboardPosition(pos);

        return insert(widget);
    }

    public DashboardWidget insert(DashboardWidget widget) {
        ContentValues values = new ContentValues();
        // The enum name is stored, so renaming a WidgetType constant makes older rows fail
        // WidgetType.valueOf in fromCursor.
        values.put("widget_type", widget.getWidgetType().name());
        values.put("dashboard_pos", widget.getDashboardPosition());
        values.put("created", System.currentTimeMillis());
        if (widget.getId() > -1) {
            values.put("_id", widget.getId());
        }
        long id = db.insert("dashboard_widgets", null, values);
        Cursor cursor = db.query("dashboard_widgets", COLUMNS, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        DashboardWidget inserted = fromCursor(cursor);
        cursor.close();
        return inserted;
    }

    public ArrayList<DashboardWidget> getAll() {

        ArrayList<DashboardWidget> widgets = new ArrayList<>();

        Cursor cursor = db.query("dashboard_widgets", COLUMNS, null, null, null, null, "dashboard_pos asc");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // valueOf throws IllegalArgumentException for an unknown name; the row is logged and
            // skipped so one bad row does not abort the whole list.
            try {
                DashboardWidget widget = fromCursor(cursor);

                // Call history widgets are left out.
                if (widget.getWidgetType() != WidgetType.CALL_HISTORY) {
                    widgets.add(widget);
                }
            } catch (IllegalArgumentException e) {
                Log.w(getClass().getSimpleName(), e.getMessage());
            }
            cursor.moveToNext();
        }
        cursor.close();

        return widgets;
    }

    public int delete(DashboardWidget widget) {
        long id = widget.getId();
        return db.delete("dashboard_widgets", "_id = " + id, null);
    }

    public int update(DashboardWidget widget) {
        ContentValues values = new ContentValues();
        values.put("widget_type", widget.getWidgetType().name());
        values.put("dashboard_pos", widget.getDashboardPosition());
        // created is reset to the current time on every update, unlike WidgetConfigDao.save, which
        // keeps it.
        values.put("created", System.currentTimeMillis());
        return db.update("dashboard_widgets", values, "_id = " + widget.getId(), null);
    }

    /**
     * Create a widget (with id) from the current cursor.
     **/
    private DashboardWidget fromCursor(Cursor cursor) {
        DashboardWidget widget = new DashboardWidget();
        widget.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        widget.setWidgetType(WidgetType.valueOf(cursor.getString(cursor.getColumnIndex("widget_type"))));
        widget.setDashboardPosition(cursor.getInt(cursor.getColumnIndex("dashboard_pos")));
        widget.setCreated(cursor.getLong(cursor.getColumnIndex("created")));
        return widget;
    }

}
