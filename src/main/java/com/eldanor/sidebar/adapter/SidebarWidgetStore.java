/*
 * Keeps the user's saved dashboard widgets: their DashboardWidget records, in a list loaded lazily
 * from the database, and one BaseWidget for each widget id, created on demand. Changes go to the
 * database first and then to the list, so both agree on order and membership. createWidget maps
 * each widget type to its widget class and falls back to UnknownWidget for any type it does not
 * recognise.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.eldanor.sidebar.database2.WidgetDao;
import com.eldanor.sidebar.lists.types.WidgetType;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.widget.BaseWidget;
import com.eldanor.sidebar.widget.CalendarWidget;
import com.eldanor.sidebar.widget.CinemaWidget;
import com.eldanor.sidebar.widget.ContactsWidget;
import com.eldanor.sidebar.widget.MediaWidget;
import com.eldanor.sidebar.widget.SystemInfoWidget;
import com.eldanor.sidebar.widget.UnknownWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SidebarWidgetStore {
    private Context context;
    private WidgetDao database;

    /**
     * Null until getWidgets first loads it; addWidget, insertWidget and removeWidget use it
     * directly, so getWidgets must run before them.
     */
    private List<DashboardWidget> widgets;
    /**
     * Keyed by DashboardWidget id, so rebinding a row reuses the existing widget and its state
     * instead of building a new one.
     */
    private Map<Integer, BaseWidget> widgetCache = new HashMap<>();

    public SidebarWidgetStore(Context context) {
        this.context = context;
        this.database = new WidgetDao(context);
    }

    public List<DashboardWidget> getWidgets() {
        if(widgets == null) {
            loadWidgets();
        }

        return widgets;
    }

    /**
     * Opens the database only for the read and closes it again, as every method here does.
     */
    private void loadWidgets() {
        database.open();
        widgets = database.getAll();
        database.close();
    }

    public BaseWidget getOrCreateWidget(final DashboardWidget dashboardWidget, AppCompatActivity activity) {
        BaseWidget widget;

        if(widgetCache.containsKey(dashboardWidget.getId())) {
            widget = widgetCache.get(dashboardWidget.getId());
        }
        else {
            widget = createWidget(dashboardWidget, activity);
            widgetCache.put(dashboardWidget.getId(), widget);
        }

        return widget;
    }

    public DashboardWidget addWidget(WidgetType type) {
        database.open();
        DashboardWidget dashboardWidget = database.addWidget(type);
        database.close();
        widgets.add(dashboardWidget);

        return dashboardWidget;
    }

    /**
     * Stores the record and puts the returned object at the given list index, shifting later items
     * one place to the right.
     */
    public DashboardWidget insertWidget(DashboardWidget widget, int position) {
        database.open();
        DashboardWidget dashboardWidget = database.insert(widget);
        database.close();
        widgets.add(position, dashboardWidget);

        return dashboardWidget;
    }

    /**
     * Deletes from the database, then from the list, then from the widget cache, so a widget later
     * added with the same id gets a fresh instance; returns the database's deleted row count.
     */
    public int removeWidget(DashboardWidget dashboardWidget) {
        database.open();
        final int deletedRows = database.delete(dashboardWidget);
        database.close();
        widgets.remove(dashboardWidget);

        // remove widget from caching
        if(widgetCache.containsKey(dashboardWidget.getId())) {
            widgetCache.remove(dashboardWidget.getId());
        }

        return deletedRows;
    }

    /**
     * positionA is kept before widgetA is overwritten; for example, dashboard positions 2 and 5
     * become 5 and 2. Both updates run within a single open and close.
     */
    public void swapWidgets(final DashboardWidget widgetA, final DashboardWidget widgetB) {
        final int positionA = widgetA.getDashboardPosition();

        database.open();
        widgetA.setDashboardPosition(widgetB.getDashboardPosition());
        database.update(widgetA);

        widgetB.setDashboardPosition(positionA);
        database.update(widgetB);
        database.close();
    }

    public BaseWidget createWidget(DashboardWidget dashboardWidget, AppCompatActivity activity) {
        if(dashboardWidget.getWidgetType() == WidgetType.CINEMA) {
            return new CinemaWidget(activity, dashboardWidget);
        } else if(dashboardWidget.getWidgetType() == WidgetType.CALENDAR) {
            return new CalendarWidget(activity, dashboardWidget);
        } else if(dashboardWidget.getWidgetType() == WidgetType.RECENT_MEDIA) {
            return new MediaWidget(activity, dashboardWidget);
        } else if(dashboardWidget.getWidgetType() == WidgetType.SYSTEM_INFO) {
            return new SystemInfoWidget(activity, dashboardWidget);
        } else if(dashboardWidget.getWidgetType() == WidgetType.FAVORITE_CONTACT) {
            return new ContactsWidget(activity, dashboardWidget);
        }

        return new UnknownWidget(activity, dashboardWidget);
    }
}
