/*
 * Shows the apps of one group, chosen by the integer extra APP_GROUP_ID, in a grid that a toolbar
 * search field and a filter spinner can narrow. Every input change goes through reloadConfig. It
 * bundles the search text, spinner position and group id into an AppGroupFilter and starts a
 * ConfigLoadTask only when that filter differs from the last one kept in query. The task loads the
 * data off the UI thread and hands it to applyConfig, which fills the adapter, sets the title and
 * shows or hides the group info line. On a fresh start the toolbar animates at once, and the other
 * views animate after the list's first layout.
 */
package com.eldanor.sidebar.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.appgroup.AppGroupData;
import com.eldanor.sidebar.util.appgroup.AppGroupFilter;
import com.eldanor.sidebar.util.appgroup.AppGroupLoader;
import com.eldanor.sidebar.util.appgroup.AppListAdapter;

public class AppGroupConfigActivity extends AppCompatActivity {

    /**
     * Last filter a load was started for; reloadConfig compares each new filter against it, so
     * calls with unchanged inputs start no load.
     */
    AppGroupFilter query;
    LinearLayout filterContainer;
    Spinner filterSpinner;
    RecyclerView recyclerView;
    SearchView searchView;
    Toolbar toolbar;
    TextView groupInfo;

    private AppGroupLoader configLoader;
    private AppListAdapter adapter;


    private int groupId;
    /**
     * Set only on a fresh start; tells applyConfig to run the entry animations after the list's
     * first layout, and is cleared once they have started.
     */
    private boolean pendingFirstLayout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // configure style based on preferences
        Preferences preferences = Preferences.getInstance();
        if (preferences.isAppThemeDefault(this)) {
            setTheme(R.style.AppTheme_NoActionBar_AppGroupConfig);
        } else {
            setTheme(R.style.AppThemeDark_NoActionBar_AppGroupConfig);
        }

        setContentView(R.layout.activity_app_group_config);

        // configure toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // show arrow in toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        filterContainer = (LinearLayout) findViewById(R.id.app_filter_container);
        filterSpinner = (Spinner) findViewById(R.id.app_filter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reloadConfig();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Below Lollipop the dropdown offset is set once after the first layout, when the
        // spinner's height is known. A height of 48 with bottom padding 8 gives an offset of 40,
        // so the list opens just below the spinner's visible part. The listener removes itself so
        // it does not run on every later layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            filterSpinner.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // reposition spinner dropdown on <21 devices
                            int offset = filterSpinner.getHeight() - filterSpinner.getPaddingBottom();
                            filterSpinner.setDropDownVerticalOffset(offset);

                            filterSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }



        // Columns are the screen width divided by the minimum sidebar width, truncated: 1080 px
        // over 300 px gives 3.6, so 3 columns.
        int colCount = (int) (getResources().getDisplayMetrics().widthPixels /
                getResources().getDimension(R.dimen.sidebar_min_width));
        GridLayoutManager layoutManager = new GridLayoutManager(this, colCount);
        adapter = new AppListAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);


        groupInfo = (TextView) findViewById(R.id.group_info);
        groupId = getIntent().getExtras().getInt("APP_GROUP_ID");

        // load list data
        reloadConfig();
        // A restored instance skips all entry animations.
        if (savedInstanceState == null) {
            pendingFirstLayout = true;
            AnimationHelper.animateToolbar(toolbar, this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, AppGroupActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_app_group_config, menu);
        SearchManager searchManager = (SearchManager) getSystemService(
                Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(
                R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        // Opens the search field already expanded and focused as soon as the menu is built.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setQueryHint(getString(R.string.group_config_search_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                reloadConfig();
                searchView.clearFocus();
                // Returning false from both callbacks leaves SearchView's own handling in place
                // after the reload.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                reloadConfig();
                return false;
            }});


        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back with text in the search field clears the text instead of leaving the screen.
        // Clearing it fires onQueryTextChange, which reloads the list, and the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (searchView != null)
                && (!TextUtils.isEmpty(searchView.getQuery()))){
            searchView.setQuery("", true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void reloadConfig(){

        AppGroupFilter filter = new AppGroupFilter();
        filter.filterName = (searchView != null) ? searchView.getQuery().toString() : "";
        filter.filterSelection = filterSpinner.getSelectedItemPosition();
        filter.groupId = groupId;

        // Relies on AppGroupFilter.equals. query is updated before the task runs, so a second call
        // with the same inputs while a load is pending starts nothing.
        if (query == null || !query.equals(filter)) {
            query = filter;
            new ConfigLoadTask().execute(filter);
        }
    }

    private void applyConfig(AppGroupData data){
        adapter.setGroupData(data);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(String.format(getString(R.string.group_config_title), data.selection.getName()));
        }
        // The info line is shown only for automatic groups.
        final boolean groupInfoVisible = data.selection.getGroupType() == GroupType.AUTOMATIC;

        // For the first data after a fresh start, the animations wait for the list's next layout
        // so the views have their sizes. The listener then removes itself and clears the flag, and
        // requestLayout makes sure such a layout pass happens.
        if (pendingFirstLayout) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    AnimationHelper.animateFaster(filterContainer, AppGroupConfigActivity.this, 2);
                    if (groupInfoVisible) {
                        AnimationHelper.animateFaster(groupInfo, AppGroupConfigActivity.this, 3);
                    } else {
                        groupInfo.setVisibility(View.GONE);
                    }
                    AnimationHelper.animateSlower(recyclerView, AppGroupConfigActivity.this, 4);
                    pendingFirstLayout = false;
                }
            });
            recyclerView.requestLayout();
        } else {
            // Later loads only switch the info line's visibility, without animation.
            groupInfo.setVisibility(groupInfoVisible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Loads AppGroupData for a filter on a background thread and applies it on the UI thread; only
     * the first filter argument is used.
     */
    private class ConfigLoadTask extends AsyncTask<AppGroupFilter, Void, AppGroupData> {

        @Override
        protected AppGroupData doInBackground(AppGroupFilter... params) {
            return loadConfig(params);
        }

        @Override
        protected void onPostExecute(AppGroupData data) {
            showConfig(data);
        }

        protected AppGroupData loadConfig(AppGroupFilter... params){
            // The loader is created on first use inside the worker thread and kept in the
            // activity, so later tasks reuse it.
            if (configLoader == null){
                configLoader = new AppGroupLoader(AppGroupConfigActivity.this);
            }
            return configLoader.loadGroupData(params[0]);
        }

        protected void showConfig(AppGroupData data){
            applyConfig(data);
        }

    }

}
