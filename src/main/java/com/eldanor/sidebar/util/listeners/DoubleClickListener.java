package com.eldanor.sidebar.util.listeners;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Splits row clicks into single and double clicks. A first click schedules the single click 300 ms
 * later, and a second click inside that window replaces it with a double click.
 */
public class DoubleClickListener implements View.OnClickListener {

    private final int doubleClickInterval = 300;
    private long lastClickTime = 0;
    private android.support.v7.app.AppCompatActivity activity;
    private boolean singleClickPending = true;
    private RecyclerView recyclerView;

    public DoubleClickListener(android.support.v7.app.AppCompatActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onClick(final View view) {
        synchronized (this) {
            // Rows without an item get the single click at once, with no waiting.
            if (!hasItemAt(view, recyclerView)) {
                onSingleClick(view, recyclerView);
                return;
            } else if (this.lastClickTime == 0) { //lastClickTime is 0, so this is the first click event
                this.lastClickTime = SystemClock.elapsedRealtime();
                singleClickPending = true; //the delayed single click may fire unless a second click follows
            } else {
                long currentTime = SystemClock.elapsedRealtime();/*Time at second click*/
                long elapsedTime = currentTime - lastClickTime;/*Get the time between first click and second one*/
                // Reset before the interval check, so a late second click starts over and
                // schedules its own single click.
                lastClickTime = 0;
                if (elapsedTime < doubleClickInterval) {/*The time between first and second click event is lower than 300 mili second*/
                    singleClickPending = false;
                    onDoubleClick(view, recyclerView);
                    return;
                }
            }

            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A detected double click clears this flag, so the first click's pending
                    // single click is dropped.
                    if (singleClickPending) {
                        lastClickTime = 0;
                        onSingleClick(view, recyclerView);
                    }
                }
            }, doubleClickInterval);/*the single click fires after 300(doubleClickInterval) miliseconds unless a double click was detected in the meantime*/
        }
    }


    public void onDoubleClick(View view, RecyclerView recyclerView) {

    }

    public void onSingleClick(View view, RecyclerView recyclerView) {

    }

    /**
     * By default every row counts as an item, so every click waits out the double-click window.
     */
    protected boolean hasItemAt(View view, RecyclerView recyclerView) {
        return true;
    }

    public android.support.v7.app.AppCompatActivity getActivity() {
        return activity;
    }
}
