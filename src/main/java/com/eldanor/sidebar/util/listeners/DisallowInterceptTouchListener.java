package com.eldanor.sidebar.util.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * tells parent views not to intercept touch events on this view
 */
public class DisallowInterceptTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Requested on every event, because the parent clears this request at the start of each
        // new gesture.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
