package com.eldanor.sidebar.util.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid layout manager whose smooth scroll lasts between 250 and 500 ms, scaled to the estimated
 * distance.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    private final int minDuration = 250;
    private final int maxDuration = 500;

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final View firstChild = recyclerView.getChildAt(0);

        // Requires at least one attached child. Example: a 100 px child with 10 px top and bottom
        // padding, 4 positions away, gives 120 * 4 = 480 px.
        int distanceInPixels = Math.abs((firstChild.getHeight() + firstChild.getPaddingBottom() + firstChild.getPaddingTop()) * (recyclerView.getChildLayoutPosition(firstChild) - position));
        // scroll distance: item height times the number of items to scroll, or the offset of the first child
        // A zero gap means the target is the first visible item. Its current vertical offset is
        // used as the distance instead.
        if (distanceInPixels == 0) {
            distanceInPixels = (int) Math.abs(firstChild.getY());
        }

        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), distanceInPixels, maxDuration);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SmoothScroller extends LinearSmoothScroller {

        private float distance;
        private float duration;

        public SmoothScroller(Context context, int distance, int maxDuration) {
            super(context);
            this.distance = distance;

            // Milliseconds per pixel times pixels gives a duration, clamped to
            // minDuration..maxDuration. The maxDuration parameter shadows the field of the same
            // name.
            final int duration = (int) (calculateSpeedPerPixel(context.getResources().getDisplayMetrics()) * Math.abs(distance));
            if (duration < minDuration) {
                this.duration = minDuration;
            } else if (duration < maxDuration) {
                this.duration = duration;
            } else {
                this.duration = maxDuration;
            }
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        // share of the total duration for the given pixel count
        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Linear share: with 480 px over 500 ms, a 96 px step gets 100 ms.
            return (int) (dx / distance * duration);
        }
    }
}
