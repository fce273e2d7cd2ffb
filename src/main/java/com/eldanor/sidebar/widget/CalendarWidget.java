/*
 * Shows the device calendar's visible event instances, from the start of today to one week ahead,
 * in a list. createView inflates the layout and asks PermissionUtils for calendar read access. A
 * grant starts a cursor loader through the activity's loader manager; a denial clears the list and
 * shows a tappable hint that asks again. Loaded rows are turned into agenda items by
 * CalendarEvents.buildAgenda and replace the adapter's contents.
 */
package com.eldanor.sidebar.widget;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.util.PermissionUtils;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.listeners.DisallowInterceptTouchListener;
import com.eldanor.sidebar.widget.calendar.AgendaItem;
import com.eldanor.sidebar.widget.calendar.CalendarAdapter;
import com.eldanor.sidebar.widget.calendar.CalendarEvents;
import com.eldanor.sidebar.widget.calendar.EventClickListener;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarWidget extends BaseWidget implements LoaderManager.LoaderCallbacks<Cursor>, PermissionUtils.PermissionCallback {

    private LayoutInflater inflater;

    private CalendarAdapter adapter;

    private ListView listView;

    private EventClickListener clickListener;

    private DisallowInterceptTouchListener touchListener;

    private View rootView;

    private TextView emptyView;

    /**
     * Field initialisers run after the super constructor, so getDashboardWidget is already set
     * here. The key joins class name and widget id, so two calendar widgets with different ids ask
     * for separate loader ids.
     */
    private int requestId = Utils.getOrAssignId(getClass().getSimpleName() + getDashboardWidget().getId());

    private boolean initialLoad = true;

    /**
     * Columns read from CalendarContract.Instances for each event occurrence, including its begin
     * and end times and the all-day flag.
     */
    public static final String[] EVENT_PROJECTION = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances._ID,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.END
    };

    public CalendarWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);
        clickListener = new EventClickListener(getContext());
        touchListener = new DisallowInterceptTouchListener();
        adapter = new CalendarAdapter(activity, new ArrayList<AgendaItem>());
    }

    @Override
    public View createView() {
        inflater = LayoutInflater.from(getContext());
        rootView = inflater.inflate(R.layout.widget_calendar, null, true);

        listView = (ListView) rootView.findViewById(R.id.widget_cal_event_list);
        listView.setOnItemClickListener(clickListener);
        listView.setOnTouchListener(touchListener);
        listView.setAdapter(adapter);

        emptyView = (TextView) rootView.findViewById(R.id.permissionInfoText);
        emptyView.setVisibility(View.GONE);
        // Tapping the hint shown on denial retries the permission request with this widget's
        // permissions and request code.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.requestPermissions((AppCompatActivity) getContext(), getPermissions(), getRequestCode());
            }
        });

        // Passes this widget as the callback, whose grant and deny methods follow.
        PermissionUtils.checkAndRequest((AppCompatActivity) getContext(), this);

        return rootView;
    }

    @Override
    public void onPermissionsGranted() {
        emptyView.setVisibility(View.GONE);
        loadEvents();
    }

    @Override
    public void onPermissionsDenied() {
        adapter.clear();
        emptyView.setVisibility(View.VISIBLE);
        setProgressVisible(false);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.READ_CALENDAR};
    }

    @Override
    public int getRequestCode() {
        // Keeps this widget's permission request apart from the contacts widget's, which uses 1.
        return 2;
    }

    private void loadEvents() {
        // Queries only when the list is empty; when items are already shown it just hides the
        // progress bar.
        if (adapter.getCount() == 0) {
            // The first load uses initLoader; later loads use restartLoader, so a fresh query runs
            // instead of the loader handing back its earlier result.
            if (initialLoad) {
                ((AppCompatActivity) getContext())
                        .getSupportLoaderManager()
                        .initLoader(requestId, null, this);
            } else {
                ((AppCompatActivity) getContext())
                        .getSupportLoaderManager()
                        .restartLoader(requestId, null, this);
            }
        } else {
            setProgressVisible(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Calendar startOfToday = CalendarEvents.startOfToday();
        // The end bound is this instant plus one week, not the end of that day.
        org.joda.time.DateTime oneWeekFromNow = new org.joda.time.DateTime().plusWeeks(1);

        Uri.Builder url = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Instances URIs take the range as two path segments in epoch milliseconds, begin first
        // and end second.
        ContentUris.appendId(url, startOfToday.getTimeInMillis());
        ContentUris.appendId(url, oneWeekFromNow.getMillis());

        String selection = "((visible = 1))";

        // Sorted by begin, so the cursor reaches buildAgenda in start-time order.
        return new CursorLoader(getContext(), url.build(), EVENT_PROJECTION, selection, null, "begin");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> mCursorLoader, Cursor cursor) {
        ArrayList<AgendaItem> items = CalendarEvents.buildAgenda(cursor, Utils.isPremium(getContext()));
        adapter.clear();
        adapter.addAll(items);
        setProgressVisible(false);
        // Cleared only after a result arrives, so later loadEvents calls switch to restartLoader.
        initialLoad = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> mCursorLoader) {
    }
}
