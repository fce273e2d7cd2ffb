/*
 * Resizes a sidebar view by dragging. On press it records the view's width and the finger's screen
 * x, and on each move it sets the width to the start width plus or minus the finger's travel. On
 * release it saves the width through SidebarManager for the sidebar type.
 */
package com.eldanor.sidebar.util.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarSide;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.SidebarManager;

public class ResizeTouchListener implements View.OnTouchListener {

    private SidebarSide side;
    private SidebarType sidebarType;
    private int startRawX;
    private View view;
    private SidebarManager sidebarManager;
    private int startWidth;
    private float minSize;
    /**
     * Space kept free beside the sidebar; widths above the screen width minus this are refused.
     */
    private float outsideSpace;
    private int screenWidth;
    private int currentWidth;

    public ResizeTouchListener(View view, float minSize, SidebarSide side, SidebarType sidebarType) {
        this.side = side;
        this.sidebarType = sidebarType;
        this.view = view;
        this.minSize = minSize;
        this.outsideSpace = view.getContext().getResources().getDimension(R.dimen.sidebar_min_outside_space);
        screenWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startWidth = this.view.getWidth();
                startRawX = (int) event.getRawX();
                currentWidth = startWidth;
                break;
            case MotionEvent.ACTION_UP:
                currentWidth = calculateWidth((int) event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                currentWidth = calculateWidth((int) event.getRawX());
                break;
        }
        // Out-of-range widths are skipped, so the view keeps the last accepted width while the
        // finger is past a limit.
        if (!(currentWidth > screenWidth - outsideSpace) && !(currentWidth < minSize)) {
            setWidth(currentWidth);
        }
        // Saves the layout width rather than currentWidth, so a release beyond a limit stores the
        // last width that was applied.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.view.getLayoutParams();
            getSidebarManager().setSidebarWidth(sidebarType, lp.width);
        }
        // Returning false leaves the touch for other handling.
        return false;
    }

    /**
     * SidebarManager is built on first use, which is the first release.
     */
    private SidebarManager getSidebarManager() {
        if (sidebarManager == null) {
            sidebarManager = new SidebarManager(view.getContext());
        }
        return sidebarManager;
    }

    private void setWidth(int newWidth) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width = newWidth;
        view.requestLayout();
    }

    /**
     * For a right sidebar, moving left widens it: with a start width of 400, the press at x 1000
     * and the finger at 900, diff is 100 and the width is 500; a left sidebar would get 300.
     */
    private int calculateWidth(int currentRawX) {
        int diff = startRawX - currentRawX;
        if (side == SidebarSide.RIGHT) {
            return startWidth + diff;
        } else {
            return startWidth - diff;
        }
    }
}
