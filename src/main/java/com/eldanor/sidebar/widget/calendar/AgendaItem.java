/*
 * Common type for agenda rows; getType tells headers from events.
 */
package com.eldanor.sidebar.widget.calendar;

public interface AgendaItem {
    CalendarAdapter.RowType getType();
}
