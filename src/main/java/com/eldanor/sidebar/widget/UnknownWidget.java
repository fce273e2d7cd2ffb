/*
 * Placeholder widget that logs the record's widget type as unknown and returns a blank View; its
 * show and hide hooks just defer to BaseWidget.
 */
package com.eldanor.sidebar.widget;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.eldanor.sidebar.model.DashboardWidget;

public class UnknownWidget extends BaseWidget {

    public UnknownWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public View createView() {
        Log.w(getClass().getSimpleName(), "Widgettype unknown: " + getDashboardWidget().getWidgetType());
        // A plain View with nothing in it, so callers still receive a non-null view.
        return new View(getContext());
    }
}
