/*
 * One key/value setting row owned by a dashboard widget: widgetId ties it to the widget, param
 * names the setting, value holds the data and position orders rows that share a param. It can be
 * built empty and filled through setters, or read straight from a database cursor row.
 */
package com.eldanor.sidebar.model;

import android.database.Cursor;

public class WidgetConfig {

    private int id;

    private int widgetId;

    /**
     * ContactsWidget stores each favourite under param "favorite_contacts", with the contact id as
     * the value.
     */
    private String param;

    private String value;

    private int position;

    private long created;

    public WidgetConfig() {
    }

    /**
     * The cursor must already sit on a row and expose the six columns named here. Each value is
     * looked up by column name, so the column order in the query does not matter.
     */
    public WidgetConfig(Cursor cursor) {
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
        setWidgetId(cursor.getInt(cursor.getColumnIndex("widget_id")));
        setParam(cursor.getString(cursor.getColumnIndex("param")));
        setValue(cursor.getString(cursor.getColumnIndex("value")));
        setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        setCreated(cursor.getLong(cursor.getColumnIndex("created")));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    @Override
    public String toString() {
        return "WidgetConfigBO{" +
                "id=" + id +
                ", widgetId=" + widgetId +
                ", param='" + param + '\'' +
                ", value='" + value + '\'' +
                ", position='" + position + '\'' +
                ", created=" + created +
                '}';
    }
}
