/*
 * Shows a dialog-style screen that hides the sidebar overlay for a chosen time or opens the main
 * app. Touching outside the dialog closes the activity, while touches inside the dialog box are
 * consumed. The OK button reads the radio group. A timed choice marks the overlay hidden, stops
 * every sidebar through SidebarManager, and schedules an alarm that wakes AlarmReceiver later.
 * Each click, OK or cancel, ends with finish().
 */
package com.eldanor.sidebar.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.listeners.FinishOnTouchListener;
import com.eldanor.sidebar.util.receiver.AlarmReceiver;

/**
 * Provides an activity that allows to temporarily hide the overlay.
 */
public class ToggleOverlayActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toggle_overlay);

        View root = findViewById(R.id.root);
        if (root != null)
            root.setOnTouchListener(new FinishOnTouchListener(this));
        View dialog = findViewById(R.id.dialog_container);
        if (dialog != null) {
            // Consuming touches here keeps taps inside the dialog from reaching the root view,
            // whose listener would close the activity.
            dialog.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // consume touch event
                }
            });
        }

        Button ok = (Button) findViewById(R.id.button_ok);
        if (ok != null)
            ok.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.button_cancel);
        if (cancel != null)
            cancel.setOnClickListener(this);

        AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);
    }

    @Override
    public void onClick(View v) {
        // Cancel skips this block. If no radio button is checked, the id is -1, no case matches,
        // and the activity just closes.
        if (v.getId() == R.id.button_ok) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.toggle1:
                    hideOverlayFor(30);
                    AnalyticsTracker.sendOverlayHidden(this, "hide display overlay for 30 seconds");
                    break;
                case R.id.toggle2:
                    // Durations are in seconds: 2 * 60 is 120 s and 5 * 60 is 300 s.
                    hideOverlayFor(2 * 60);
                    AnalyticsTracker.sendOverlayHidden(this, "hide display overlay for 2 minutes");
                    break;
                case R.id.toggle3:
                    hideOverlayFor(5 * 60);
                    AnalyticsTracker.sendOverlayHidden(this, "hide display overlay for 5 minutes");
                    break;
                // This choice neither hides the overlay nor sets an alarm; it only opens
                // MainActivity.
                case R.id.toggle4:
                    openMainActivity();
                    AnalyticsTracker.sendOverlayHidden(this, "hide display overlay in app");
            }
        }
        ToggleOverlayActivity.this.finish();
    }

    /**
     * Marks the overlay as to be hidden.
     *
     * It stops the overlay and sets an alarm that fires after the given time.
     *
     * @param seconds the time to hide the overlay for in seconds
     */
    private void hideOverlayFor(long seconds) {
        SidebarManager.setOverlayHidden(this, true);
        SidebarManager.startOverlay(this, SidebarType.ALL, OverlayAction.STOP);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with the same Intent gives a matching PendingIntent each time, so set()
        // replaces any earlier pending alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // ELAPSED_REALTIME_WAKEUP counts from boot, includes sleep, and wakes the device. For 120
        // s the trigger is elapsedRealtime() + 120000 ms; the product is long because seconds is
        // long.
        alarmMgr.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * seconds,
                alarmIntent);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
