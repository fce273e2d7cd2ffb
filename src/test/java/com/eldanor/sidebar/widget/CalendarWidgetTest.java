/*
 * Checks the calendar widget in the info sidebar: events listed by day, what tapping a row opens,
 * the permission prompt, and the row limit without the extended version. Each test applies a
 * device text with widget, grant and event lines, opens the info activity and waits for its loads.
 * rows() turns the adapter's views into strings, day() builds the expected header for a day
 * offset, and answer() plays back the system permission screen. Around each test the default time
 * zone is switched to UTC so that all-day events land on the expected days.
 */
package com.eldanor.sidebar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.ExtendedVersionActivity;
import com.eldanor.sidebar.ui.SidebarInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CalendarWidgetTest {

    /**
     * The request intent carries the asked permission names under this extra, and the answer sends
     * the same names back under it.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * This prefix turns on the calendar widget with read access already granted.
     */
    private static final String GRANTED = "widget: CALENDAR\ngrant: " + Manifest.permission.READ_CALENDAR + "\n";

    /**
     * The zone is captured when the test object is built, before utc() runs, so restoreZone can
     * put the original back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Device device;

    // all-day events are stored in UTC; the widget reads them in the device's zone (as UTC here)
    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda keeps its own default zone, so it is set beside the JDK one; day() builds its
        // headers with Joda.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    private SidebarInfo open(String deviceText) {
        device = new Device(deviceText).apply();
        SidebarInfo activity = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        // Waiting lets the widget's loading finish before any rows are read.
        device.settleAndWait();
        return activity;
    }

    /** The list's rows as the list shows them: a day header in [], an event's shown texts joined by " / ". */
    private static List<String> rows(SidebarInfo activity) {
        ListView list = activity.findViewById(R.id.widget_cal_event_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter rather than read from the screen, so rows
            // beyond the visible area count too.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            String text = "";
            for (int j = 0; j < row.getChildCount(); j++) {
                // Hidden or empty text views are skipped, so only what the row visibly shows is
                // joined.
                if (row.getChildAt(j).getVisibility() == View.VISIBLE && ((TextView) row.getChildAt(j)).length() > 0) {
                    text += (text.isEmpty() ? "" : " / ") + ((TextView) row.getChildAt(j)).getText();
                }
            }
            // A visible separator line marks a day header, which is then wrapped in brackets.
            rows.add(row.findViewById(R.id.widget_cal_line).getVisibility() == View.VISIBLE ? "[" + text + "]" : text);
        }
        return rows;
    }

    /** A day header's text, days from today on. */
    private static String day(int days) {
        DateTime day = new DateTime().plusDays(days);
        // The header uses the medium date in the default locale, with " · today" or " · tomorrow"
        // added for offsets 0 and 1.
        return "[" + day.dayOfWeek().getAsText(Locale.getDefault()) + ", " + DateTimeFormat.mediumDate().print(day)
                + (days == 0 ? " · today" : days == 1 ? " · tomorrow" : "") + "]";
    }

    private static Intent clickRow(SidebarInfo activity, int position) {
        ListView list = activity.findViewById(R.id.widget_cal_event_list);
        // performItemClick calls the list's item click listener for this row, and the started
        // intent is then read back.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void todayAndTomorrowShowTheirEventsUnderDayHeadersAndOpenTheCalendar() {
        SidebarInfo activity = open(GRANTED + "event: Dentist | today 10:00 | today 11:00\n"
                + "event: Trip | today-1 | today | all-day\nevent: Old | today-2 09:00 | today-2 10:00");
        // The all-day trip that ends today shows only under today, as day 2 of 2, ahead of the
        // timed event. The event two days back is left out, tomorrow shows No events, and the last
        // row offers more days.
        assertEquals("[" + day(0) + ", Trip / Day 2 of 2, Dentist / 10:00 AM – 11:00 AM, " + day(1)
                + ", No events, See more days with the extended version]", rows(activity).toString());

        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        // A header opens the calendar at that day's midnight, given in milliseconds; an event row
        // opens that event, event 1 here.
        assertEquals("content://com.android.calendar/time/" + today, clickRow(activity, 0).getDataString());
        assertEquals("content://com.android.calendar/events/1", clickRow(activity, 2).getDataString());
        // Clicking the last row as a list item starts nothing; only its date text opens the
        // extended version screen.
        assertNull(clickRow(activity, 5));
        ListView list = activity.findViewById(R.id.widget_cal_event_list);
        list.getAdapter().getView(5, null, list).findViewById(R.id.widget_cal_event_date).performClick();
        assertEquals(ExtendedVersionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The system's permission screen asked for by the latest request answers with the user's choice. */
    private void answer(SidebarInfo activity, Intent request, int result) {
        String[] names = request.getStringArrayExtra(NAMES);
        // Only a grant changes the app's permissions, but the result is delivered either way, as
        // the system screen would deliver it.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        device.settleAndWait();
    }

    @Test
    public void withoutThePermissionItsInfoShowsAndTappingItAsksAgainUntilGranted() {
        SidebarInfo activity = open("widget: CALENDAR\nwidget: RECENT_MEDIA\nevent: Dentist | today 10:00 | today 11:00");
        View info = ((View) activity.findViewById(R.id.widget_cal_event_list).getParent()).findViewById(R.id.permissionInfoText);
        View mediaInfo = ((View) activity.findViewById(R.id.widget_media_list).getParent()).findViewById(R.id.permissionInfoText);
        // Opening the activity starts the permission request at once.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("[" + Manifest.permission.READ_CALENDAR + "]", Arrays.toString(request.getStringArrayExtra(NAMES)));
        answer(activity, request, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The media widget shows its own permission info as well.
        assertEquals(View.VISIBLE, mediaInfo.getVisibility());
        // After a denial the calendar list stays empty.
        assertEquals("[]", rows(activity).toString());

        // tapping the info asks again; the user allows it: only the calendar widget takes the result and loads
        info.performClick();
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals("[" + Manifest.permission.READ_CALENDAR + "]", Arrays.toString(request.getStringArrayExtra(NAMES)));
        answer(activity, request, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(day(0), rows(activity).get(0));
        assertEquals("Dentist / 10:00 AM – 11:00 AM", rows(activity).get(1));
        assertEquals(View.VISIBLE, mediaInfo.getVisibility());
    }

    @Test
    public void eventsAreGroupedByDayAndEachDayOfALongEventCountsAsDayIOfN() {
        SidebarInfo activity = open(GRANTED + "event: Late show | today 23:00 | today+1 01:00\n"
                + "event: Fair | today+1 | today+3 | all-day\nevent: Dinner | today+2 19:00 | today+2 21:00\n"
                + "event: Holiday | today+9 | today+9 | all-day");
        // The event crossing midnight shows under both days it touches, and the three-day fair
        // counts 1 to 3. The holiday nine days out is not listed, and the last row offers more
        // days.
        assertEquals("[" + day(0) + ", Late show / 11:00 PM – 1:00 AM, " + day(1) + ", Late show / 11:00 PM – 1:00 AM, "
                + "Fair / Day 1 of 3, " + day(2) + ", Fair / Day 2 of 3, Dinner / 7:00 PM – 9:00 PM, " + day(3)
                + ", Fair / Day 3 of 3, See more days with the extended version]", rows(activity).toString());
    }

    @Test
    public void withoutPremiumAtMostTenEntriesShowThenTheGoProRow() {
        StringBuilder events = new StringBuilder(GRANTED + "event: Trip | today | today+1 | all-day\n");
        // Ten half-hour calls follow, one for each hour from 8 to 17.
        for (int hour = 8; hour < 18; hour++) events.append("event: Call " + hour + " | today " + hour + ":00 | today " + hour + ":30\n");
        // the trip's two days are two entries, so eight calls fit
        List<String> expected = new ArrayList<>(Arrays.asList(day(0), "Trip / Day 1 of 2"));
        for (int hour = 8; hour < 16; hour++) {
            // This builds a pattern such as "9:%s0 AM", so formatting with 0 and 3 gives :00 and
            // :30; hours past 12 lose 12, so 13 gives "1:%s0 PM".
            String at = (hour > 12 ? hour - 12 : hour) + ":%s0 " + (hour < 12 ? "AM" : "PM");
            expected.add("Call " + hour + " / " + String.format(at, 0) + " – " + String.format(at, 3));
        }
        // The ten entries are the trip's two days and eight calls, with headers not counted. The
        // calls at 16:00 and 17:00 are dropped, while tomorrow's trip day still shows before the
        // more-days row.
        expected.addAll(Arrays.asList(day(1), "Trip / Day 2 of 2", "See more days with the extended version"));
        assertEquals(expected, rows(open(events.toString())));
    }
}
