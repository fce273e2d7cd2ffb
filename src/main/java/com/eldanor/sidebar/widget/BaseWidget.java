/*
 * Common base for dashboard widgets: it keeps the hosting activity, the widget's DashboardWidget
 * record and the shared ItemStore, and subclasses supply createView plus optional lifecycle and
 * menu hooks. Widget settings are read and written as WidgetConfig rows keyed by the dashboard
 * widget id. The activity doubles as the Context and must be a SidebarInfo for the remove menu
 * action to work.
 */
package com.eldanor.sidebar.widget;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.model.WidgetConfig;
import com.eldanor.sidebar.adapter.ItemStore;
import com.eldanor.sidebar.ui.SidebarInfo;

import java.util.List;

public abstract class BaseWidget implements PopupMenu.OnMenuItemClickListener {

    private AppCompatActivity activity;

    private DashboardWidget dashboardWidget;

    private ItemStore store;

    private ProgressBar progressBar;

    /**
     * Because this constructor is private, subclasses can only use the two-argument one, so
     * activity, record and store are always set.
     */
    private BaseWidget() {
    }

    public BaseWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        this.activity = activity;
        this.dashboardWidget = dashboardWidget;
        store = ItemStore.getInstance(activity);
    }

    /**
     * Creates the view for this widget
     *
     * @return the root view
     */
    public abstract View createView();

    public Context getContext() {
        return activity;
    }

    public DashboardWidget getDashboardWidget() {
        return dashboardWidget;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRefresh() {
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean success = false;

        // Only the remove item is handled: it casts the activity to SidebarInfo and asks it to
        // remove this widget. Any other id leaves success false, which marks the click as
        // unhandled.
        switch (menuItem.getItemId()) {
            case R.id.action_widget_remove:
                ((SidebarInfo) activity).removeWidget(this);
                success = true;
                break;
        }

        return success;
    }

    /**
     * You can override this method to add menu items to the widget context menu
     *
     * @param popupMenu the menu to add menu items
     */
    public void addMenuItems(PopupMenu popupMenu) {
    }

    /**
     * Adds a new row through store.addItem for this widget and returns it.
     */
    public WidgetConfig addConfig(String param, String value, int position) {
        return store.addItem(dashboardWidget.getId(), param, value, position);
    }

    /**
     * Returns the store's rows for this widget that carry the given param.
     */
    public List<WidgetConfig> loadConfigs(String param) {
        return store.findItems(dashboardWidget.getId(), param);
    }

    public void removeConfig(WidgetConfig config) {
        store.removeItem(config);
    }

    /**
     * Does nothing until setProgressBar has supplied a bar; hiding uses GONE, so the bar also
     * gives up its layout space.
     */
    public void setProgressVisible(boolean visible) {
        if(progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
