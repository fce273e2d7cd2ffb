/*
 * Mutable data holder for one event's appearance on one agenda day; an event spanning several days
 * yields one EventItem per day, differing only in dayIndex.
 */
package com.eldanor.sidebar.widget.calendar;

import org.joda.time.DateTime;

/** Event class for the agenda adapter. */
public class EventItem implements AgendaItem {
    /**
     * Start and end of the whole event, not of this day's part.
     */
    DateTime startTime;
    DateTime endTime;

    String title;

    /**
     * 1 for all-day events, copied from the instance's ALL_DAY column.
     */
    int allDay;

    /**
     * totalDays counts local-date boundaries between start and end; dayIndex numbers this entry's
     * day from 1.
     */
    int totalDays;
    int dayIndex;

    /**
     * -1 marks a placeholder for a day with no events.
     */
    long eventId;

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAllDay() {
        return allDay;
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        return "CalendarEvent {" +
                "Start=" + startTime +
                ", End=" + endTime +
                ", title='" + title + '\'' +
                ", allDay=" + allDay +
                '}';
    }

    @Override
    public CalendarAdapter.RowType getType() {
        return CalendarAdapter.RowType.LIST_ITEM;
    }
}
