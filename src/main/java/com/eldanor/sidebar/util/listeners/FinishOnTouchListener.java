/*
 * Closes the current screen on the first touch it receives: through SidebarActivity's closeSidebar
 * when the activity is one, otherwise by finishing it.
 */
package com.eldanor.sidebar.util.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.eldanor.sidebar.ui.misc.SidebarActivity;

public class FinishOnTouchListener implements View.OnTouchListener {

    private android.support.v7.app.AppCompatActivity activity;
    private boolean finished = false;

    public FinishOnTouchListener(android.support.v7.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // The finished flag makes later touches, such as the rest of the same gesture, do nothing.
        if (!finished) {
            finished = true;
            if (activity instanceof SidebarActivity) {
                ((SidebarActivity) activity).closeSidebar();
            } else {
                activity.finish();
            }
        }
        return true;
    }
}
