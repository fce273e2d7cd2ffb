/*
 * Lets the user pick which apps belong to one group, found through GroupManager from the item_id
 * extra, in a list whose adapter is built for that group. groupListener keeps the adapter's
 * checked states in step with entries added to or removed from the group elsewhere. The listener
 * is registered only while the screen is paused, as onPause and onResume arrange.
 */
package com.eldanor.sidebar.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppSelectionAdapter;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.listeners.NoOpItemDragListener;
import com.eldanor.sidebar.util.recyclerview.DividerItemDecoration;

public class AppSelectionActivity extends AppCompatActivity {

    private AppSelectionAdapter adapter;
    private AppGroup group;

    /**
     * Reacts only to entries inserted into or removed from this screen's group, refreshing the
     * checked states and the list.
     */
    NoOpItemDragListener groupListener = new NoOpItemDragListener() {
        @Override
        public void onEntryInserted(AppEntry entry, AppGroup targetGroup, int position) {
            // Groups are matched by id, so inserts and removals in any other group are ignored.
            if (targetGroup.getId() == group.getId()) {
                adapter.updateCheckedStates();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onEntryRemoved(AppEntry entry, AppGroup targetGroup, int position) {
            if (targetGroup.getId() == group.getId()) {
                adapter.updateCheckedStates();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_selection);

        // configure toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to -1 when the extra is missing; the same id selects the group for the adapter
        // and the title.
        final int itemId = getIntent().getExtras().getInt("item_id", -1);
        group = GroupManager.getInstance(this).getGroup(itemId);

        if (getSupportActionBar() != null) {
            // configure action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(group.getName());
        }

        // configure list
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.appselection_list);
        adapter = new AppSelectionAdapter(this, group);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);
    }

    /**
     * While paused but not finishing, the listener is registered, so moves made while this screen
     * is hidden still update the checked states. onResume removes it again, and finishing or a
     * recreation for a configuration change removes it for good.
     */
    @Override
    protected void onPause() {
        if (isFinishing() || isChangingConfigurations()) {
            GroupManager.getInstance(this).removeListener(groupListener);
        } else {
            GroupManager.getInstance(this).addListener(groupListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, so the listener registered during the pause is dropped again.
        GroupManager.getInstance(this).removeListener(groupListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_app_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh:
                // Refresh asks the adapter to load the app list again.
                adapter.loadApps();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
