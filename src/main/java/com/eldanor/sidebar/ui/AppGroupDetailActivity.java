package com.eldanor.sidebar.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.model.AppGroup;

/**
 * An activity representing a single AppGroup detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link AppGroupDetailFragment}.
 */
public class AppGroupDetailActivity extends AppCompatActivity {

    AppGroupDetailFragment detailFragment;
    AppGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appgroup_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Opens app selection through the fragment. Does nothing while no fragment is held.
        android.support.design.widget.FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detailFragment != null){
                    detailFragment.openAppSelection();
                }
            }
        });



        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            int itemId = getIntent().getIntExtra("item_id", -1);
            // -1 marks a missing "item_id" extra. In that case no fragment is added and the button
            // keeps the visibility set in the layout.
            if (itemId != -1) {

                group = GroupManager.getInstance(this).getGroup(itemId);
                // The button is hidden for automatic groups and shown for all others.
                fab.setVisibility(group.getGroupType() == GroupType.AUTOMATIC ? View.GONE : View.VISIBLE);

                Bundle arguments = new Bundle();
                // The fragment receives the group id under the same key the activity read it from.
                arguments.putInt("item_id", itemId);
                detailFragment = new AppGroupDetailFragment();
                detailFragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.appgroup_detail_container, detailFragment)
                        .commit();
            }
        } else {
            // The re-added fragment is taken back, and the button set again for its group.
            detailFragment = (AppGroupDetailFragment) getSupportFragmentManager().findFragmentById(R.id.appgroup_detail_container);
            if (detailFragment != null) {
                group = GroupManager.getInstance(this).getGroup(getIntent().getIntExtra("item_id", -1));
                fab.setVisibility(group.getGroupType() == GroupType.AUTOMATIC ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
