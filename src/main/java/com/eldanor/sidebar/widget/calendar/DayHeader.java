/*
 * Agenda row for one day, holding the start-of-day Calendar that headers print and header taps
 * open.
 */
package com.eldanor.sidebar.widget.calendar;

import java.util.Calendar;

public class DayHeader implements AgendaItem {

    private Calendar date;

    public DayHeader(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public CalendarAdapter.RowType getType() {
        return CalendarAdapter.RowType.LIST_HEADER;
    }
}
