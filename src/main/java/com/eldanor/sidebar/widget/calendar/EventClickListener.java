/*
 * Handles taps on agenda rows through CalendarContract URIs: a day header opens the calendar's
 * time view at that day's start, an event opens its Events entry, and placeholder rows do nothing.
 */
package com.eldanor.sidebar.widget.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;

import com.eldanor.sidebar.util.Utils;

/** Event click listener, opens calendar and shows event details. */
public class EventClickListener implements AdapterView.OnItemClickListener {

    Context context;

    public EventClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the events are ignored: without premium the last row is the go-pro row, which opens
        // the extended version through its own click listener.
        if (parent.getAdapter().getCount() - (Utils.isPremium(context) ? 0 : 1) > position) {
            AgendaItem item = (AgendaItem) parent.getAdapter().getItem(position);
            if (item.getType() == CalendarAdapter.RowType.LIST_HEADER) {
                DayHeader header = (DayHeader) item;
                long startMillis = header.getDate().getTimeInMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                // Appends time and then the millis to the CalendarContract URI, which asks the
                // calendar app to show that moment.
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                context.startActivity(intent);
            } else if (item.getType() == CalendarAdapter.RowType.LIST_ITEM) {
                EventItem event = (EventItem) item;
                long eventId = event.getEventId();
                // Id -1 is the no-events placeholder, which has no entry to open.
                if (eventId != -1) {
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                    context.startActivity(intent);
                }
            }
        }
    }
}
