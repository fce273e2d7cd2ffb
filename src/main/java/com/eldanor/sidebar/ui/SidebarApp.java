/*
 * Hosts the app sidebar: a pager with one page per visible app group, a search field, optional
 * previous/next buttons, an alphabet shortcut bar and a resize handle. Groups load on a background
 * task; until it finishes, the `loading` flag keeps a progress bar on screen. After that,
 * `updateViews` switches between the app pages and a "create group" prompt and syncs the menu,
 * shortcut bar and nav buttons. Group-level changes from `GroupManager` rebuild the pager, and
 * each page's fragment listens for entry changes in its own group. Typed search text reaches every
 * page through the shared `SearchTextWatcher`.
 */
package com.eldanor.sidebar.ui;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppListAdapter;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarSide;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.misc.SidebarActivity;
import com.eldanor.sidebar.ui.misc.SidebarShortcutController;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.listeners.AppItemClickListener;
import com.eldanor.sidebar.util.listeners.NoOpItemDragListener;
import com.eldanor.sidebar.util.listeners.ResizeTouchListener;
import com.eldanor.sidebar.util.listeners.SearchTextWatcher;
import com.eldanor.sidebar.util.listeners.WidthVisibilityListener;
import com.eldanor.sidebar.util.recyclerview.SnappingGridLayoutManager;

import java.util.List;

public class SidebarApp extends SidebarActivity implements SidebarShortcutController.OnShortcutSelectedListener {

    /**
     * Read once in onCreate. It decides whether the nav buttons get listeners and whether
     * updateViews fades them.
     */
    private boolean hasNavButtons;

    private Preferences settings;

    private GroupPagerAdapter pagerAdapter;
    private ViewPager pager;

    private ImageButton lastGroupButton;
    private ImageButton nextGroupButton;

    private TextView createGroupText;
    private ProgressBar loadingProgressBar;
    /**
     * Starts true so the first updateViews shows the progress bar. Only
     * LoadGroupsTask.onPostExecute clears it.
     */
    private boolean loading = true;

    private EditText searchEdit;
    private SearchTextWatcher searchWatcher;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use is null-checked; updateViews can run
     * before the menu exists.
     */
    private MenuItem addAppItem;
    private View appIconsView;
    /**
     * Takes focus when Back leaves the search field, so the field loses focus without another
     * input gaining it.
     */
    private View focusHoneypot;

    private SidebarShortcutController sortBar;

    /**
     * Static so the static AppGroupFragment can read it when computing its column count. It is set
     * in setupResizeHandle, which runs before any page view is laid out.
     */
    private static double appItemWidth;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        settings = Preferences.getInstance();
        // The theme is chosen before setContentView because views inflated later take their
        // styling from it.
        if (settings.isAppThemeDefault(this))
            setTheme(R.style.AppTheme_Sidebar_Transparent);
        else
            setTheme(R.style.AppThemeDark_Sidebar_Transparent);

        int sideToolBarDrawable;

        // The side setting picks both the mirrored layout and the matching toolbar background, so
        // the two always agree.
        if (settings.isAppSliderSide(this)) {
            setContentView(R.layout.activity_sidebar_app_right);
            sideToolBarDrawable = R.drawable.sidebar_toolbar_right;
        } else {
            setContentView(R.layout.activity_sidebar_app_left);
            sideToolBarDrawable = R.drawable.sidebar_toolbar_left;
        }

        appIconsView = findViewById(R.id.app_icons);
        focusHoneypot = findViewById(R.id.focus_honeypot);

        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);

        // setup toolbar
        AppBarLayout appbarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set the toolbar backgrounds
        toolbar.setBackgroundResource(sideToolBarDrawable);
        appbarLayout.setBackgroundResource(sideToolBarDrawable);

        if (getSupportActionBar() != null) {
            // show the home button and title
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.toolbar_primary_title));
            getSupportActionBar().setSubtitle(getString(R.string.toolbar_secondary_title));
        }

        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager(), this);

        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);

        // set the title strip on click listener
        PagerTitleStrip pts = (PagerTitleStrip) findViewById(R.id.pager);
        // Tapping the group titles opens the group list, the same screen as the create-group
        // prompt.
        pts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppGroupList();
            }
        });

        searchEdit = (EditText) findViewById(R.id.general_search);

        // set up the group navigation buttons
        lastGroupButton = (ImageButton) findViewById(R.id.app_group_last);
        nextGroupButton = (ImageButton) findViewById(R.id.app_group_next);

        searchWatcher = new SearchTextWatcher();
        // The text is cleared before the watcher is attached, so this reset sends no query to the
        // pages.
        searchEdit.setText("");
        searchEdit.addOnLayoutChangeListener(new WidthVisibilityListener(searchEdit));
        searchEdit.addTextChangedListener(searchWatcher);

        hasNavButtons = settings.isAppShowNavButtons(this);

        if (hasNavButtons) {
            nextGroupButton.setVisibility(View.VISIBLE);
            lastGroupButton.setVisibility(View.VISIBLE);

            // These listeners are attached only when the buttons are shown. Without nav buttons,
            // the pager is changed by swiping alone.
            lastGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });

            nextGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            });
        } else {
            lastGroupButton.setVisibility(View.GONE);
            nextGroupButton.setVisibility(View.GONE);
        }

        pager.addOnPageChangeListener(new PageChangeListener());

        // Any notifyDataSetChanged on the adapter, including the one after loading, re-runs
        // updateViews so the visible state follows the group list.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                updateViews();
            }
        });

        createGroupText = (TextView) findViewById(R.id.app_info_create_group);
        createGroupText.setVisibility(View.GONE);
        createGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppGroupList();
            }
        });

        // The shortcut bar is built on the same side as the sidebar, and this activity receives
        // its selections.
        sortBar = new SidebarShortcutController(this, this, settings.isAppSliderSide(this) ? SidebarSide.RIGHT : SidebarSide.LEFT);

        setupResizeHandle();

        // This is registered after pager is assigned, because refresh uses the pager. It is
        // removed in onPause only when finishing or recreated for a configuration change.
        GroupManager.getInstance(this).addListener(groupObserver);

        if (pSavedInstanceState == null) {
            // only show the introduction animation when the activity is first created
            View resizeHandle = findViewById(R.id.resize_item);
            AnimationHelper.animateToolbar(toolbar, this);
            AnimationHelper.showView(resizeHandle, this);
        }

        // At this point the load task has usually not finished, so this call normally shows the
        // loading state.
        updateViews();
    }

    /**
     * Sets appItemWidth for the column calculation and attaches the drag listener that resizes the
     * sidebar. The width is kept at or above the minimum dimension.
     */
    private void setupResizeHandle() {
        float minWidth = getResources().getDimension(R.dimen.sidebar_min_width);
        appItemWidth = getResources().getDimension(R.dimen.sidebar_app_item_width);

        View sidebarView = findViewById(R.id.sidebar);
        ImageButton touchItem = (ImageButton) findViewById(R.id.button_resize);
        touchItem.setOnTouchListener(new ResizeTouchListener(sidebarView, minWidth,
                    settings.isAppSliderSide(this) ? SidebarSide.RIGHT : SidebarSide.LEFT, getSidebarMode()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sidebar_app, menu);

        addAppItem = menu.findItem(R.id.action_add_app);

        // Add-app is offered only when at least one visible group exists, because it needs a
        // current group to add to.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            if (addAppItem != null)
                addAppItem.setVisible(true);
        } else {
            if (addAppItem != null)
                addAppItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = true;

        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.action_edit_group:
                startActivity(new Intent(this, AppGroupActivity.class));
                break;

            // The current page index is turned back into a group through the visible-only lookup.
            // The group's id goes to the config screen under "APP_GROUP_ID".
            case R.id.action_add_app:
                int position = pager.getCurrentItem();
                // This guards against an index past the visible count, for example while no groups
                // exist and the pager index is still 0.
                if (position < pagerAdapter.getCount()) {
                    AppGroup group = pagerAdapter.getGroupAt(position);

                    Intent intent = new Intent(this, AppGroupConfigActivity.class);
                    intent.putExtra("APP_GROUP_ID", group.getId());
                    startActivity(intent);
                }
                break;

            default:
                // Unhandled items return false so the default menu handling can still process
                // them.
                result = false;
                break;
        }

        return result;
    }

    /**
     * Returns the current search text. Fragments use it to re-run the query after item
     * changes.
     */
    String getSearchText() {
        return searchEdit.getText().toString();
    }

    @Override
    public void onShortcutSelected(String shortcut) {
        // Only the page currently on screen reacts. This is null until the pager has set a primary
        // item.
        AppGroupFragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onShortcutSelected(shortcut);
        }
    }

    private void openAppGroupList() {
        startActivity(new Intent(this, AppGroupActivity.class));
    }

    /**
     * Reacts to group-level changes (changed, removed, inserted, updated). Entry-level changes are
     * handled by each fragment's own listener.
     */
    NoOpItemDragListener groupObserver = new NoOpItemDragListener() {
        @Override
        public void onGroupChanged(AppGroup group, int pos) {
            refresh();
        }

        @Override
        public void onGroupRemoved(AppGroup group, int pos) {
            refresh();
        }

        @Override
        public void onGroupInserted(AppGroup group, int pos) {
            refresh();
        }

        @Override
        public void onGroupUpdated(AppGroup group, int pos) {
            refresh();
        }

        // Setting the same adapter again makes the ViewPager drop its existing pages and rebuild
        // them from the adapter, so titles and fragments match the current groups. The pager null
        // check covers calls that arrive before onCreate assigned it.
        private void refresh() {
            if (pager != null) {
                pager.setAdapter(pagerAdapter);
                updateViews();
            }
        }
    };

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // A new page can have a different order type and index, so the shortcut bar and nav
            // button fading are recomputed.
            updateViews();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Feeds the pager from the loaded group list, skipping hidden groups. Every pager position is
     * an index among visible groups only.
     */
    private class GroupPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Null until LoadGroupsTask finishes. getCount reports 0 meanwhile, so the pager asks for
         * no pages.
         */
        List<AppGroup> groups = null;

        SidebarApp activity;
        private AppGroupFragment currentFragment;

        GroupPagerAdapter(FragmentManager fm, SidebarApp pActivity) {
            super(fm);

            activity = pActivity;

            // Loading starts as soon as the adapter is built, which is why onCreate creates it
            // before the pager.
            new LoadGroupsTask().execute();
        }

        private class LoadGroupsTask extends AsyncTask<Void, Void, List<AppGroup>> {

            @Override
            protected List<AppGroup> doInBackground(Void... params) {
                return GroupManager.getInstance(activity).getGroups();
            }

            @Override
            protected void onPostExecute(List<AppGroup> pGroups) {
                // notifyDataSetChanged fires the activity's observer while loading is still true.
                // The explicit updateViews below is what shows the loaded state after the flag is
                // cleared.
                groups = pGroups;
                notifyDataSetChanged();
                loading = false;

                updateViews();
            }
        }

        // number of visible groups
        @Override
        public int getCount() {
            int count = 0;
            if (groups != null) {
                for (AppGroup group : groups) {
                    if (group.isVisible()) count++;
                }
            }
            return count;
        }

        /**
         * Maps a pager position to the position-th visible group. For groups [A visible, B hidden,
         * C visible], position 1 skips B and returns C. A position at or past the visible count
         * returns null.
         */
        private AppGroup getGroupAt(int position) {
            int count = 0;
            AppGroup foundGroup = null;
            for (AppGroup group : groups) {
                if (group.isVisible()) {
                    if (count == position) {
                        foundGroup = group;
                        break;
                    }
                    count++;
                }
            }
            return foundGroup;
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            AppGroup group = getGroupAt(position);
            // "NA" covers a position with no visible group.
            return group != null ? group.getName() : "NA";
        }

        // Instantiates the fragment for the given page.
        @Override
        public Fragment getItem(int position) {
            AppGroup group = getGroupAt(position);

            AppGroupFragment fragment = AppGroupFragment.newInstance(activity, group);

            // Every created page is registered with the search watcher, so typed text is forwarded
            // to each page's adapter.
            searchWatcher.addListener(fragment);

            return fragment;
        }

        private AppGroupFragment getCurrentFragment() {
            return currentFragment;
        }

        // remembers the fragment of the page currently shown
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object fragment) {
            // Records which fragment is on screen, so shortcut selections go only to that page.
            if (getCurrentFragment() != fragment) {
                currentFragment = ((AppGroupFragment) fragment);
            }

            super.setPrimaryItem(container, position, fragment);
        }
    }

    /**
     * One page of the pager. It shows one group's apps in a grid whose column count follows the
     * view width, filters by the search query and scrolls to letter shortcuts.
     */
    public static class AppGroupFragment extends Fragment implements SidebarShortcutController.OnShortcutSelectedListener, SearchTextWatcher.QueryListener {

        private AppGroup group;
        private AppListAdapter adapter = null;
        private SidebarApp activity;
        private SnappingGridLayoutManager layoutManager;
        private RecyclerView recyclerView = null;

        /**
         * The activity and group are kept in fields; the group's id also goes into the arguments,
         * so a page that the system rebuilds gets both back in onAttach.
         */
        public static AppGroupFragment newInstance(SidebarApp pActivity, AppGroup pGroup) {
            AppGroupFragment fragment = new AppGroupFragment();
            fragment.setActivity(pActivity);
            fragment.setGroup(pGroup);
            Bundle arguments = new Bundle();
            arguments.putInt("group_id", pGroup.getId());
            fragment.setArguments(arguments);
            // Because the instance is retained across configuration changes, its fields can
            // outlive the activity. onAttach therefore replaces the activity reference.
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // After a recreation or a restore the page belongs to the new activity.
            setActivity((SidebarApp) context);
            if (group == null)
                setGroup(GroupManager.getInstance(context).getGroup(getArguments().getInt("group_id")));
        }

        // creates the view of the fragment
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sidebar_app, container, false);

            // The grid starts at one column. The layout listener below sets the real count once
            // the width is known.
            layoutManager = new SnappingGridLayoutManager(activity, 1);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.app_listview);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The column count is the number of whole item widths that fit. For example, a
                    // 600 px wide list with 150 px items gives 4 columns, and 599 px gives 3.
                    int newColumnsCount = (int) Math.floor(view.getWidth() / appItemWidth);

                    // A list narrower than one item would give 0 columns. In that case the
                    // previous span count is kept, because a grid needs at least one column.
                    if (newColumnsCount != layoutManager.getSpanCount() && newColumnsCount >= 1) {
                        layoutManager.setSpanCount(newColumnsCount);
                    }
                }
            });

            AppItemClickListener listener = new AppItemClickListener(activity, recyclerView, group);

            adapter = new AppListAdapter(group, activity, listener);
            recyclerView.setAdapter(adapter);

            // This is paired with the removal in onDestroyView(), so each created view holds exactly one
            // registration.
            GroupManager.getInstance(activity).addListener(groupListener);

            return rootView;
        }

        /**
         * Ignores events for other groups by comparing ids. For this group it re-applies the
         * current search text, so the filtered list reflects the inserted, removed or moved entry.
         */
        NoOpItemDragListener groupListener = new NoOpItemDragListener() {
            @Override
            public void onEntryInserted(AppEntry entry, AppGroup appGroup, int position) {
                if (appGroup.getId() == group.getId()) {
                    onQueryChanged(activity.getSearchText());
                }
            }

            @Override
            public void onEntryRemoved(AppEntry entry, AppGroup appGroup, int position) {
                if (appGroup.getId() == group.getId()) {
                    onQueryChanged(activity.getSearchText());
                }
            }

            @Override
            public void onGroupMoved(AppGroup appGroup, int groupPosition) {
                if (appGroup.getId() == group.getId()) {
                    onQueryChanged(activity.getSearchText());
                }
            }
        };

        // called when the view of the fragment is destroyed
        @Override
        public void onDestroyView() {
            // Removed before the view is torn down, so entry events no longer reach an adapter
            // whose view is gone.
            GroupManager.getInstance(activity).removeListener(groupListener);

            super.onDestroyView();
        }

        // called after the view of the fragment was created
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The start-up animation runs only when onCreateView produced a list.
            if (getRecyclerView() != null)
                AnimationHelper.animateStartUp(getRecyclerView(), activity, 1);
        }

        @Override
        public Context getContext() {
            // Returns the stored activity, which onAttach keeps current for retained instances.
            return activity;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        public void setGroup(AppGroup pGroup) {
            group = pGroup;
        }

        public void setActivity(SidebarApp pActivity) {
            activity = pActivity;
        }

        @Override
        public void onShortcutSelected(String shortcut) {
            // A page without a group or app list ignores shortcuts.
            if (group == null || group.getApps() == null)
                return;

            if (shortcut.equalsIgnoreCase("#")) {
                // Go to the top
                recyclerView.smoothScrollToPosition(0);
            } else {
                // Find position of shortcut
                for (int i = 0; i < group.getApps().size(); i++) {
                    AppEntry app = group.getApps().get(i);
                    // The match is the first app whose label's first character equals the
                    // shortcut, ignoring case. With shortcut "m" and labels ["Alarm", "Maps",
                    // "Mail"], index 1 is chosen. Empty labels are skipped, and if nothing matches
                    // the list does not move.
                    if (!TextUtils.isEmpty(app.getLabel()) && app.getLabel().substring(0, 1).equalsIgnoreCase(shortcut)) {
                        recyclerView.smoothScrollToPosition(i);
                        return;
                    }
                }
            }
        }

        @Override
        public void onQueryChanged(String query) {
            // The query is passed to the adapter, which does the filtering. The group listener
            // reaches this too, re-applying the activity's current text.
            adapter.onQueryChanged(query);
        }
    }

    /**
     * Derives all visible state from loading, the visible group count and the current page. It
     * covers three cases: loading, no visible groups (create prompt shown), and groups present.
     */
    private void updateViews() {
        if (loading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            appIconsView.setVisibility(View.GONE);
            createGroupText.setVisibility(View.GONE);
            if (addAppItem != null)
                addAppItem.setVisible(false);
        } else {
            loadingProgressBar.setVisibility(View.GONE);

            if (pagerAdapter.getCount() == 0) {
                // show message
                createGroupText.setVisibility(View.VISIBLE);
                if (addAppItem != null)
                    addAppItem.setVisible(false);
                appIconsView.setVisibility(View.GONE);
            } else {
                appIconsView.setVisibility(View.VISIBLE);

                int position = pager.getCurrentItem();

                // The index can exceed the count right after groups change. The shortcut bar is
                // then hidden instead of looking up a missing group.
                if (position < pagerAdapter.getCount()) {
                    AppGroup group = pagerAdapter.getGroupAt(position);

                    // Letter shortcuts only make sense for alphabetic order. INVISIBLE rather than
                    // GONE keeps the bar's space in the layout.
                    boolean visible = (group.getGroupOrderType() == OrderType.ALPHABETIC);

                    if (visible)
                        sortBar.setShortcutVisibility(View.VISIBLE);
                    else
                        sortBar.setShortcutVisibility(View.INVISIBLE);
                } else {
                    sortBar.setShortcutVisibility(View.INVISIBLE);
                }

                if (hasNavButtons) {
                    // The buttons are faded at the ends. With 3 pages, page 0 fades the previous
                    // button and page 2 fades the next button; with 1 page both fade.
                    lastGroupButton.setAlpha(position <= 0 ? 0.5f : 1.0f);
                    nextGroupButton.setAlpha(position >= pagerAdapter.getCount() - 1 ? 0.5f : 1.0f);
                }
                createGroupText.setVisibility(View.GONE);
                if (addAppItem != null)
                    addAppItem.setVisible(true);
            }
        }
    }

    @Override
    protected SidebarType getSidebarMode() {
        return SidebarType.APP;
    }

    /**
     * Back while the search field has focus clears any text and hands focus to the honeypot. It
     * consumes the key, so the activity does not go back. Other keys, and Back without search
     * focus, get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK && searchEdit != null && searchEdit.hasFocus()) {
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText("");
            }

            focusHoneypot.requestFocus();

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onResume() {
        // The overlay for this sidebar mode is stopped while the activity is in front and started
        // again in onPause.
        SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.STOP);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The observer is removed only when the activity is finishing or recreated for a
        // configuration change. A pause that keeps the activity alive still receives group changes.
        if (isFinishing() || isChangingConfigurations()) {
            GroupManager.getInstance(this).removeListener(groupObserver);
        }

        SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.START);
    }

    /**
     * The analytics event reports the count from GroupManager, which can differ from the pager's
     * count because the pager skips hidden groups.
     */
    @Override
    protected void onSidebarEvent(int launchCount) {
        // The group count is reported together with the launch count.
        AnalyticsTracker.sendAppGroupCount(this, GroupManager.getInstance(this).getGroupCount(), launchCount);
    }

}
