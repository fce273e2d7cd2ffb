/*
 * Data holder for one widget placed on the dashboard: its id, widget type, slot position and
 * creation time.
 */
package com.eldanor.sidebar.model;

import com.eldanor.sidebar.lists.types.WidgetType;

import java.util.Date;

public class DashboardWidget {

    /**
     * Stays -1 until setId is called; BaseWidget passes this id to the item store, so config rows
     * are keyed by it.
     */
    private int id = -1;

    private WidgetType widgetType;

    private int dashboardPosition;

    private long created;

    public DashboardWidget() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public int getDashboardPosition() {
        return dashboardPosition;
    }

    public void setDashboardPosition(int dashboardPosition) {
        this.dashboardPosition = dashboardPosition;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * created is rendered through java.util.Date, so the epoch milliseconds print as a readable
     * date.
     */
    @Override
    public String toString() {
        return "DashboardWidgetBO{" +
                "id=" + id +
                ", dashboardPosition=" + dashboardPosition +
                ", created=" + new Date(created) +
                ", widgetType='" + widgetType + '\'' +
                '}';
    }
}
