/*
 * Widget kinds; WidgetDao stores them by name() and reads them back with valueOf.
 */
package com.eldanor.sidebar.lists.types;

public enum WidgetType {

    CALENDAR,
    SYSTEM_INFO,
    RECENT_MEDIA,
    CALL_HISTORY,
    FAVORITE_CONTACT,
    CINEMA
}
