/*
 * Three ways to show a RecyclerView item while it is swiped or dragged. Gingerbread hides the real
 * view on selection and paints it into the canvas at the offset. Honeycomb moves the view with its
 * translation properties. Lollipop builds on Honeycomb and also raises the view above its siblings
 * while it is active, keeping the old elevation in a view tag. In each, clearView undoes what
 * onSelected and onDraw changed.
 */
package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

class ItemTouchUIUtilImpl
{
    /**
     * Draws the view itself into the canvas at the offset rather than moving the view.
     */
    static class Gingerbread implements android.support.v7.widget.helper.ItemTouchUIUtil
    {
        /**
         * Paints the child through the RecyclerView with drawing time 0, at the translated origin.
         */
        private void draw(final Canvas canvas, final RecyclerView recyclerView, final View view, final float translateX, final float translateY) {
            // Save and restore limit the translation to this one child.
            canvas.save();
            canvas.translate(translateX, translateY);
            recyclerView.drawChild(canvas, view, 0L);
            canvas.restore();
        }
        
        @Override
        public void clearView(final View view) {
            // Undoes onSelected so the view draws itself again once the gesture ends.
            view.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onSelected(final View view) {
            // The view is hidden so that only the copy painted by draw shows, not the view at its
            // old place as well.
            view.setVisibility(View.INVISIBLE);
        }
        
        @Override
        public void onDraw(final Canvas canvas, final RecyclerView recyclerView, final View view, final float offsetX, final float offsetY, final int state, final boolean active) {
            // Views in the drag state are drawn only in the second pass, all others only in the
            // first, so each is drawn once.
            if (state != ItemTouchHelper.ACTION_STATE_DRAG) {
                this.draw(canvas, recyclerView, view, offsetX, offsetY);
            }
        }
        
        @Override
        public void onDrawOver(final Canvas canvas, final RecyclerView recyclerView, final View view, final float offsetX, final float offsetY, final int state, final boolean active) {
            // The drag state is painted in this later pass, after the children, so the dragged
            // item appears above the others.
            if (state == ItemTouchHelper.ACTION_STATE_DRAG) {
                this.draw(canvas, recyclerView, view, offsetX, offsetY);
            }
        }
    }
    
    static class Lollipop extends Honeycomb
    {
        /**
         * Largest ViewCompat.getElevation value among the other children, or 0 when there are none.
         */
        private float findMaxElevation(final RecyclerView recyclerView, final View view) {
            final int childCount = recyclerView.getChildCount();
            // Starts at 0, so with no other children, or all of them at or below 0, the result is
            // 0 and the raised elevation is 1.
            float max = 0.0f;
            for (int i = 0; i < childCount; ++i) {
                final View child = recyclerView.getChildAt(i);
                if (child != view) {
                    final float elevation = ViewCompat.getElevation(child);
                    if (elevation > max) {
                        max = elevation;
                    }
                }
            }
            return max;
        }
        
        @Override
        public void clearView(final View view) {
            final Object tag = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            // Only a Float tag is restored; the tag is cleared in every case, so the next active
            // draw captures a new value.
            if (tag != null && tag instanceof Float) {
                // The cast unboxes the stored Float back to the elevation the view had before the
                // gesture.
                ViewCompat.setElevation(view, (float)tag);
            }
            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, null);
            // super resets the translation that Honeycomb.onDraw set.
            super.clearView(view);
        }
        
        @Override
        public void onDraw(final Canvas canvas, final RecyclerView recyclerView, final View view, final float offsetX, final float offsetY, final int state, final boolean active) {
            // The null-tag check captures the old value once per active period. The new value sits
            // 1 above the siblings' maximum, e.g. siblings at 2 and 4 give 5.
            if (active && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
                // Read before setElevation below, so the tag keeps the elevation from before this
                // gesture, not the raised one.
                final Float value = ViewCompat.getElevation(view);
                ViewCompat.setElevation(view, 1.0f + this.findMaxElevation(recyclerView, view));
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, value);
            }
            // super moves the view by the offsets on every call, active or not.
            super.onDraw(canvas, recyclerView, view, offsetX, offsetY, state, active);
        }
    }
    
    /**
     * Moves the view itself by the offsets; clearView(View) puts both back to 0.
     */
    static class Honeycomb implements android.support.v7.widget.helper.ItemTouchUIUtil
    {
        @Override
        public void clearView(final View view) {
            // Both axes go back to 0, the position the view has when no offset is applied.
            ViewCompat.setTranslationX(view, 0.0f);
            ViewCompat.setTranslationY(view, 0.0f);
        }
        
        /**
         * Nothing to hide here: the view itself is moved, so it must stay visible.
         */
        @Override
        public void onSelected(final View view) {
        }
        
        @Override
        public void onDraw(final Canvas canvas, final RecyclerView recyclerView, final View view, final float offsetX, final float offsetY, final int state, final boolean active) {
            ViewCompat.setTranslationX(view, offsetX);
            ViewCompat.setTranslationY(view, offsetY);
        }
        
        /**
         * Translation in onDraw already places the view, so this second pass has nothing to draw.
         */
        @Override
        public void onDrawOver(final Canvas canvas, final RecyclerView recyclerView, final View view, final float offsetX, final float offsetY, final int state, final boolean active) {
        }
    }
}
