// Stand-in for the device's calendar provider (com.android.providers.calendar.CalendarProvider2, authority
// CalendarContract.AUTHORITY), which Robolectric does not have. It holds the device's events (one instance each,
// no recurrence) in an in-memory SQLite database and answers Events queries (content://com.android.calendar/events
// and /events/ID) and Instances queries (/instances/when/BEGIN/END: the instances that overlap the window) with
// the caller's projection, selection, arguments and sort order. All-day events run from midnight UTC to midnight UTC.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider2 extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER, calendar_id INTEGER DEFAULT 1, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE VIEW Instances AS SELECT _id, _id AS event_id, dtstart AS begin, dtend AS end, title,"
                + " allDay, calendar_id, visible FROM Events");
        return true;
    }

    /** Adds an event of the device's calendar and returns its id. */
    public long addEvent(String title, long begin, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        return db.insert("Events", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        String where;
        String table;
        if (segments.size() == 4 && segments.get(0).equals("instances") && segments.get(1).equals("when")) {
            table = "Instances";
            where = "begin <= ? AND end >= ?";
            args.add(segments.get(3));
            args.add(segments.get(2));
        } else if (segments.size() == 1 && segments.get(0).equals("events")) {
            table = "Events";
            where = null;
        } else if (segments.size() == 2 && segments.get(0).equals("events")) {
            table = "Events";
            where = "_id = ?";
            args.add(segments.get(1));
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, where the platform's calendar provider returns
        // MIME types for its event URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws in this stub, whereas the platform's provider inserts, updates and
        // deletes events.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
