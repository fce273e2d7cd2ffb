/*
 * Connects ItemTouchHelper to a list: it reports moves and swipes to an ItemMoveSwipeListener and
 * tells holders that implement ItemDragStateListener when a gesture starts and ends. The two
 * boolean fields are read on every gesture, so changing them takes effect on the next touch.
 */
package com.eldanor.sidebar.util.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemMoveSwipeListener listener;

    private boolean longPressDragEnabled = true;

    private boolean swipeEnabled = false;

    public SwipeDragCallback(ItemMoveSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Always false, so ItemTouchHelper never starts a swipe from a touch, whatever
        // swipeEnabled is.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The swipeEnabled flag picks the drag axis: true allows dragging left and right, false
        // allows dragging up and down.
        int dragFlags = isSwipeEnabled()
                ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted. The listener must reorder
        // its data to match, or the list and the adapter fall out of step.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state, whether drag or swipe, counts as the start of a gesture for the
        // holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemDragStateListener) {
            ((ItemDragStateListener) viewHolder).onDragStarted();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the gesture ends and the view is reset, so this is where the holder
        // learns the gesture has finished.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemDragStateListener) {
            ((ItemDragStateListener) viewHolder).onDragFinished();
        }
    }

    public interface ItemMoveSwipeListener {
        void onItemMoved(int fromPosition, int toPosition);

        void onItemSwiped(int position);
    }

    public interface ItemDragStateListener {
        void onDragStarted();

        void onDragFinished();
    }
}
