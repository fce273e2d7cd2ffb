/*
 * A popup that lists the selectable widget types in a one-column grid. Picking a type returns it
 * to the caller under "com.eldanor.sidebar.type" with RESULT_OK and closes the popup. Touching
 * outside the popup or navigating up closes it without setting that result.
 */
package com.eldanor.sidebar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.WidgetSelectionAdapter;
import com.eldanor.sidebar.lists.types.WidgetType;
import com.eldanor.sidebar.util.Preferences;

/**
 * A popup for selecting a widget.
 */
public class SidebarInfoWidgetSelection extends AppCompatActivity implements WidgetSelectionAdapter.WidgetSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Preferences.getInstance().isInfoThemeDefault(this)) {
            setTheme(R.style.AppTheme_InfoWidgetSelection);
        } else {
            setTheme(R.style.AppTheme_InfoWidgetSelectionDark);
        }

        setContentView(R.layout.activity_sidebar_info_widget_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);

        // The activity is passed as the listener, so a tap on an item calls onWidgetSelected.
        WidgetSelectionAdapter adapter = new WidgetSelectionAdapter(this, this);
        recyclerView.setAdapter(adapter);

        setFinishOnTouchOutside(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes up to SidebarInfo explicitly, without setting a result.
            NavUtils.navigateUpTo(this, new Intent(this, SidebarInfo.class));
            consume = true;
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    public void onWidgetSelected(WidgetType widgetType) {
        Intent data = new Intent();
        // The key must match the one SidebarInfo.onActivityResult reads.
        data.putExtra("com.eldanor.sidebar.type", widgetType);

        setResult(RESULT_OK, data);
        finish();
    }
}
