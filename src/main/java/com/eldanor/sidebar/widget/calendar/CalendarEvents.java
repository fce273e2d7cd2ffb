/*
 * Turns a cursor of calendar instances into the flat agenda list: day headers, each followed by
 * its events or by one placeholder event with id -1. Events are grouped in a LinkedHashMap keyed
 * by start-of-day Calendar values, with today and tomorrow inserted first so they always appear,
 * even when empty. Other days follow in the order the cursor first reaches them.
 */
package com.eldanor.sidebar.widget.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

/** Calendar events and agenda builders. */
public class CalendarEvents {

    /**
     * Reads the cursor by position and leaves it open on the last row read; an empty cursor yields
     * four items, today's and tomorrow's headers each followed by a placeholder.
     */
    public static ArrayList<AgendaItem> buildAgenda(Cursor cursor, boolean isPremium) {

        // Keys come from startOfDay with default Calendar settings, so two events on the same day
        // produce equal keys and share one list.
        LinkedHashMap<Calendar, ArrayList<EventItem>> map = new LinkedHashMap<Calendar, ArrayList<EventItem>>();
        DateTime now = new DateTime();
        map.put(startOfDay(now), new ArrayList<EventItem>());
        map.put(startOfDay(now.plusDays(1)), new ArrayList<EventItem>());

        int count = 0;

        cycle:
        for (int row = 0; row < cursor.getCount(); row++) {
            cursor.moveToPosition(row);
            long startTs = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
            long endTs = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END));
            long id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
            int allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY));
            String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE));

            DateTime start = new DateTime(startTs);
            DateTime end = new DateTime(endTs);

            // Whole local days from start to end, e.g. 22:00 Monday to 01:00 Tuesday gives 1, so
            // the event is listed on both days.
            Days eventRange = Days.daysBetween(new LocalDate(start), new LocalDate(end));
            int totalDays = eventRange.getDays();

            DateTime dateTime;

            // Creates one entry per day the event touches. dayOffset runs from 0 to totalDays
            // inclusive.
            for (int dayOffset = 0; dayOffset <= totalDays; dayOffset++) {
                dateTime = start.withFieldAdded(DurationFieldType.days(), dayOffset);
                // Past days are skipped, so an event that began before today is listed only from
                // today on, keeping its dayIndex.
                if (dateTime.withZone(now.getZone()).toLocalDate().isBefore(now.toLocalDate())) {
                    continue;
                }
                // An all-day instance ends at midnight at the start of the following day, so its
                // last dayOffset would add an extra day.
                if (allDay == 1 && totalDays == dayOffset) {
                    continue;
                }

                EventItem event = new EventItem();
                event.setStartTime(start);
                event.setEndTime(end);
                event.setTitle(title);
                event.setAllDay(allDay);
                // totalDays and the 1-based dayIndex let the adapter show progress through a
                // multi-day event.
                event.setTotalDays(eventRange.getDays());
                event.setDayIndex(dayOffset + 1);
                event.setEventId(id);

                // count counts per-day entries, not cursor rows, so a three-day event uses three
                // of the ten.
                count++;
                if (map.containsKey(startOfDay(dateTime))) {
                    map.get(startOfDay(dateTime)).add(event);
                } else {
                    ArrayList<EventItem> items = new ArrayList<EventItem>();
                    items.add(event);
                    map.put(startOfDay(dateTime), items);
                }
                // to show a maximum of 10 events in total in the list:
                if (!isPremium && count >= 10) {
                    break cycle;
                }
            }
        }

        ArrayList<AgendaItem> eventsArrayList = new ArrayList<AgendaItem>();
        EventItem event;

        for (Map.Entry<Calendar, ArrayList<EventItem>> entry : map.entrySet()) {
            Calendar calendar = entry.getKey();
            eventsArrayList.add(new DayHeader(calendar));
            ArrayList<EventItem> itemList = entry.getValue();
            if (itemList == null || itemList.size() == 0) {
                event = new EventItem();
                event.setEventId(-1);
                eventsArrayList.add(event);
            } else {
                for (EventItem item : itemList) {
                    eventsArrayList.add(item);
                }
            }
        }
        return eventsArrayList;
    }

    /**
     * Midnight on the given instant's date in the default time zone, as a new Calendar;
     * HOUR_OF_DAY is set after HOUR so the 24-hour field decides the hour.
     */
    private static Calendar startOfDay(DateTime dateTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime.getMillis());
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Same as startOfDay, for the current moment.
     */
    public static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

}
