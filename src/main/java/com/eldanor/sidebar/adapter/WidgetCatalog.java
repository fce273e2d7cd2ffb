/*
 * Lists every widget type the user can add, with its localized title, description and preview
 * icon, in one process-wide catalog. The strings are read from resources only once, when
 * getInstance first builds the catalog; findWidget then looks up an entry by its type.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;
import android.util.Log;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.WidgetType;

import java.util.ArrayList;

public class WidgetCatalog {
    private static final Object LOCK = new Object();
    private static volatile WidgetCatalog instance;

    private Context context;
    private ArrayList<WidgetInfo> widgets = new ArrayList<>();

    private WidgetCatalog(Context context) {
        this.context = context;

        populateWidgets();
    }

    /**
     * The whole check runs under LOCK. The catalog keeps the application context rather than the
     * caller's because it lives as long as the process.
     */
    public static WidgetCatalog getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new WidgetCatalog(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * Each call appends five entries, and this order is the order shown in the selection list.
     */
    public void populateWidgets() {
        widgets.add(new WidgetInfo(WidgetType.SYSTEM_INFO, context.getString(R.string.widget_sys_info_title), context.getString(R.string.widget_sys_info_desc), R.drawable.widget_system_info));
        widgets.add(new WidgetInfo(WidgetType.CALENDAR, context.getString(R.string.widget_cal_title), context.getString(R.string.widget_cal_desc), R.drawable.widget_calendar));
        widgets.add(new WidgetInfo(WidgetType.RECENT_MEDIA, context.getString(R.string.widget_media_title), context.getString(R.string.widget_media_desc), R.drawable.widget_recent_media));
        widgets.add(new WidgetInfo(WidgetType.FAVORITE_CONTACT, context.getString(R.string.widget_fav_contact_title), context.getString(R.string.widget_fav_contact_desc), R.drawable.widget_favorite_contacts));
        widgets.add(new WidgetInfo(WidgetType.CINEMA, context.getString(R.string.widget_movie_title), context.getString(R.string.widget_movie_desc), R.drawable.widget_movie));
    }

    public ArrayList<WidgetInfo> getWidgets() {
        return widgets;
    }

    /**
     * Linear search that returns the first match, or null with a logged warning when the type has
     * no entry.
     */
    public WidgetInfo findWidget(WidgetType type) {
        WidgetInfo widget = null;

        for(WidgetInfo info : widgets) {
            if(info.getType() == type) {
                widget = info;
                break;
            }
        }

        if(widget == null) Log.w(getClass().getSimpleName(), "WidgetType " + type + " is null");

        return widget;
    }
}
