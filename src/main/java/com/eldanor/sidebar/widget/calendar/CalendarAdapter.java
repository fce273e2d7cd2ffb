/*
 * Binds agenda rows, a flat mix of DayHeader and EventItem, into one shared row layout whose views
 * are shown or hidden per row kind. Without premium a non-empty list gets one extra final row that
 * offers the extended version. getCount adds that row, and getItemViewType and getView check for
 * the last position before calling getItem, since the underlying list has no item there. Dates and
 * times are printed with Joda-Time formatters.
 */
package com.eldanor.sidebar.widget.calendar;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.ExtendedVersionActivity;
import com.eldanor.sidebar.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;

/** CalendarAdapter implementation. */
public class CalendarAdapter extends ArrayAdapter<AgendaItem> {

    private android.support.v7.app.AppCompatActivity activity;
    private LayoutInflater inflater;

    /**
     * timeFormat formats event start and end times. dateFormat formats the header date. Both use
     * the default locale.
     */
    org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.mediumDate().withLocale(Locale.getDefault());
    org.joda.time.format.DateTimeFormatter timeFormat = org.joda.time.format.DateTimeFormat.shortTime().withLocale(Locale.getDefault());

    /**
     * Ordinals double as the adapter's view types, so getViewTypeCount returns the number of
     * constants.
     */
    public enum RowType {
        LIST_ITEM, LIST_HEADER
    }

    /**
     * Cached in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected TextView dateView;
        protected TextView titleView;
        protected TextView timeView;
        protected TextView lineView;
        protected TextView progressView;
    }

    public CalendarAdapter(android.support.v7.app.AppCompatActivity activity, ArrayList<AgendaItem> events) {
        super(activity, 0, events);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // E.g. 6 agenda items give 7 rows without premium, with position 6 as the upgrade row; an
        // empty list stays at 0, so the upgrade row never appears alone.
        int count = super.getCount();
        if (!Utils.isPremium(getContext()) && count > 0) {
            count++;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        if (!Utils.isPremium(getContext()) && position == getCount() - 1) {
            // The upgrade row has no backing item, so it reports LIST_ITEM without calling
            // getItem.
            return RowType.LIST_ITEM.ordinal();
        }
        return getItem(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Every row kind uses the same layout, so any recycled view can be rebound; the bind
        // methods set each view's visibility because a recycled row may come from another kind.
        if (view == null) {
            view = inflater.inflate(R.layout.widget_calendar_event, parent, false);
            holder = new ViewHolder();
            holder.dateView = (TextView) view.findViewById(R.id.widget_cal_event_date);
            holder.titleView = (TextView) view.findViewById(R.id.widget_cal_event_title);
            holder.timeView = (TextView) view.findViewById(R.id.widget_cal_event_time);
            holder.lineView = (TextView) view.findViewById(R.id.widget_cal_line);
            holder.progressView = (TextView) view.findViewById(R.id.widget_cal_event_progress);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();

        if (!Utils.isPremium(getContext()) && position == getCount() - 1) {
            bindUpgradeRow(position, holder);
        } else if (getItem(position).getType() == RowType.LIST_HEADER) {
            bindHeaderRow(position, holder);
        } else if (getItem(position).getType() == RowType.LIST_ITEM) {
            bindEventRow(position, holder);
        }

        return view;
    }

    /**
     * Shows only the date view, holding the go-pro text, and makes it open ExtendedVersionActivity
     * when tapped.
     */
    private void bindUpgradeRow(int position, ViewHolder holder) {

        holder.titleView.setVisibility(View.GONE);
        holder.timeView.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.GONE);
        holder.lineView.setVisibility(View.GONE);

        holder.dateView.setVisibility(View.VISIBLE);
        holder.dateView.setText(getContext().getString(R.string.widget_cal_go_pro));

        holder.dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ExtendedVersionActivity.class);
                getContext().startActivity(i);
            }
        });
    }

    private void bindEventRow(int position, ViewHolder holder) {
        EventItem event = (EventItem) getItem(position);

        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(event.getTitle());

        // Starts from the title alone; at most one detail view is revealed below.
        holder.dateView.setVisibility(View.GONE);
        holder.lineView.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.GONE);
        holder.timeView.setVisibility(View.GONE);

        // Event id -1 marks a day with no events; the title is replaced by the no-event text.
        if (event.getEventId() == -1) {
            holder.progressView.setText(getContext().getString(R.string.widget_cal_no_event));
            holder.progressView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.GONE);
        } else if (event.getAllDay() != 1) { // Normal event
            String start = timeFormat.print(event.getStartTime());
            String end = timeFormat.print(event.getEndTime());
            String time = String.format(getContext().getString(R.string.widget_cal_event_time), start, end);
            holder.timeView.setText(time);
            holder.timeView.setVisibility(View.VISIBLE);
        } else if (event.getTotalDays() > 1) { // All day event
            String progress = String.format(getContext().getString(R.string.widget_cal_event_progress),
                    String.valueOf(event.getDayIndex()),
                    String.valueOf(event.getTotalDays()));
            holder.progressView.setText(progress);
            holder.progressView.setVisibility(View.VISIBLE);
        }
    }

    private void bindHeaderRow(int position, ViewHolder holder) {
        DayHeader day = (DayHeader) getItem(position);
        // Joda DateTime in the default zone for the header's start-of-day millis.
        DateTime dateTime = new DateTime(day.getDate().getTimeInMillis());
        DateTime current = new DateTime();
        String date = String.format(getContext().getString(R.string.widget_cal_day_format),
                dateTime.dayOfWeek().getAsText(Locale.getDefault()),
                dateFormat.print(day.getDate().getTimeInMillis()));

        // Appends the today or tomorrow suffix by comparing local dates in the header's zone;
        // other days get no suffix.
        if (dateTime.toLocalDate().isEqual(current.withZone(dateTime.getZone()).toLocalDate())) {
            date += getContext().getString(R.string.widget_cal_event_today);
        } else if (dateTime.toLocalDate().isEqual(current.withZone(dateTime.getZone()).plusDays(1).toLocalDate())) {
            date += getContext().getString(R.string.widget_cal_event_tomorrow);
        }

        holder.titleView.setVisibility(View.GONE);
        holder.timeView.setVisibility(View.GONE);
        holder.progressView.setVisibility(View.GONE);
        holder.dateView.setVisibility(View.VISIBLE);
        holder.dateView.setText(date);
        holder.lineView.setVisibility(View.VISIBLE);
    }
}
