/*
 * Makes smooth scrolling in a grid stop with the target item aligned to the top of the list
 * instead of at the nearest edge. smoothScrollToPosition creates a new scroller for each call.
 */
package com.eldanor.sidebar.util.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class SnappingGridLayoutManager extends GridLayoutManager {

    public SnappingGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new SnappingScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SnappingScroller extends LinearSmoothScroller {

        public SnappingScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The scroller asks the layout manager which direction the target lies in.
            return SnappingGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START puts the target item's top at the list's top edge, whichever direction
            // the scroll came from.
            return SNAP_TO_START;
        }
    }
}
