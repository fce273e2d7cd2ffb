/*
 * Drives the sidebar dashboard list, where each row shows one saved DashboardWidget rendered by a
 * live BaseWidget that SidebarWidgetStore creates and caches by widget id. Binding a row either
 * shows the widget's view and menu or, in edit mode, only a drag handle that starts a drag through
 * the host. Every widget bound at least once is tracked, so the host can hide, show or refresh all
 * of them together. The drag and swipe callbacks reorder or delete widgets in the store and
 * persist the change before notifying the list.
 */
package com.eldanor.sidebar.adapter;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.popup.PopupMenuClickListener;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;
import com.eldanor.sidebar.widget.BaseWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SidebarInfoAdapter extends RecyclerView.Adapter<SidebarInfoAdapter.SidebarInfoViewHolder> implements SwipeDragCallback.ItemMoveSwipeListener {

    private SidebarWidgetStore store;

    private SidebarInfo info;

    /**
     * The host SidebarInfo, which is told when a drag starts from a row's handle.
     */
    private final ItemViewHolderListener reorderHelper;

    /**
     * Every widget bound so far, without duplicates; pauseWidgets, resumeWidgets and
     * refreshWidgets walk this list, not the store.
     */
    private List<BaseWidget> items = new ArrayList<>();

    public SidebarInfoAdapter(SidebarInfo info) {
        this.info = info;
        store = new SidebarWidgetStore(info);

        this.reorderHelper = info;
    }

    @Override
    public SidebarInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SidebarInfoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_sidebar_info_list_item, parent, false);
        return new SidebarInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SidebarInfoViewHolder holder, int position) {
        bindWidget(holder, position);
    }

    /**
     * The order of the store's widget list defines the row order, so position indexes it directly;
     * the store caches by id, so each bind of a row gets back the same BaseWidget.
     */
    public void bindWidget(final SidebarInfoViewHolder holder, int position) {
        DashboardWidget dashboardWidget = store.getWidgets().get(position);

        BaseWidget widget = store.getOrCreateWidget(dashboardWidget, info);

        // pause existing widget (view holders are re-used in RecyclerView)
        if(holder.boundWidget != null) {
            holder.boundWidget.onHide();
        }

        // The widget reports its loading state through this row's progress bar.
        widget.setProgressBar(holder.progress);

        holder.typeView.setText(WidgetCatalog.getInstance(info)
                .findWidget(dashboardWidget.getWidgetType())
                .getTitle()
                .toUpperCase());

        // Emptied on every bind so a reused holder never shows the previous widget's view.
        holder.placeholder.removeAllViews();

        // In edit mode no widget view is added, so each row is only a header with a drag handle.
        if(info.isEditMode()) {
            holder.reorderHandle.setVisibility(View.VISIBLE);
            holder.menuButton.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);

            holder.reorderIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the initial touch starts the drag; returning false lets the event carry
                    // on to the view.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        reorderHelper.onStartDrag(holder);
                    }

                    return false;
                }
            });
        }
        else {
            holder.progress.setVisibility(View.VISIBLE);
            holder.reorderHandle.setVisibility(View.GONE);

            // The view is in the row before onShow runs.
            holder.placeholder.addView(widget.createView());
            widget.onShow();

            holder.menuButton.setOnClickListener(new PopupMenuClickListener(info, widget));
            holder.menuButton.setVisibility(View.VISIBLE);
        }

        // trackWidget skips widgets that are already tracked.
        trackWidget(widget);
        // Remembered so the next bind of this reused holder can hide the widget first.
        holder.boundWidget = widget;
    }

    @Override
    public int getItemCount() {
        return store.getWidgets().size();
    }

    public class SidebarInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView typeView;
        public LinearLayout placeholder;
        public LinearLayout reorderHandle;
        public ImageButton menuButton;
        public ImageView reorderIcon;
        public ProgressBar progress;

        public BaseWidget boundWidget;

        public SidebarInfoViewHolder(View itemView) {
            super(itemView);

            typeView = (TextView) itemView.findViewById(R.id.widget_type);
            placeholder = (LinearLayout) itemView.findViewById(R.id.widget_placeholder);
            reorderHandle = (LinearLayout) itemView.findViewById(R.id.widget_reorder);
            menuButton = (ImageButton) itemView.findViewById(R.id.widget_button_menu);
            reorderIcon = (ImageView) itemView.findViewById(R.id.widget_reorder_icon);
            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    private void trackWidget(BaseWidget widget) {
        if(!items.contains(widget)) {
            items.add(widget);
        }
    }

    public void pauseWidgets() {
        if(items != null && items.size() > 0) {
            for (BaseWidget widget : items) {
                widget.onHide();
            }
        }
    }

    public void resumeWidgets() {
        if(items != null && items.size() > 0) {
            for (BaseWidget widget : items) {
                widget.onShow();
            }
        }
    }

    public void refreshWidgets() {
        if(items != null && items.size() > 0) {
            for (BaseWidget widget : items) {
                widget.onRefresh();
            }
        }
    }

    public List<BaseWidget> getWidgets() {
        return items;
    }

    public SidebarWidgetStore getStore() {
        return store;
    }

    /**
     * Moves the item one step at a time, swapping neighbours in the list and their stored
     * dashboard positions together. For example, moving from 1 to 3 swaps 1 and 2, then 2 and 3,
     * so the dragged widget ends at 3 and the two it passed each move up by one, in memory and in
     * the database.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if(fromPosition < toPosition) {
            for(int i=fromPosition; i < toPosition; ++i) {
                // rearrange list values
                Collections.swap(store.getWidgets(), i, i+1);

                // persist values
                store.swapWidgets(store.getWidgets().get(i), store.getWidgets().get(i + 1));
            }
        } else {
            for(int i=fromPosition; i > toPosition; --i) {
                // rearrange list values
                Collections.swap(store.getWidgets(), i, i-1);

                // persist values
                store.swapWidgets(store.getWidgets().get(i), store.getWidgets().get(i - 1));
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The row is deleted from the database, the list and the widget cache before the removal is
     * announced, so the item count already matches.
     */
    @Override
    public void onItemSwiped(int position) {
        store.removeWidget(store.getWidgets().get(position));
        notifyItemRemoved(position);
    }
}
