/*
 * Shows a list of widgets from SidebarInfoAdapter's store, either fullscreen or as a resizable
 * left or right sidebar chosen by a boolean resource and preferences. Widgets are added through
 * SidebarInfoWidgetSelection and onActivityResult, removed with an undo snackbar, and reordered by
 * drag in edit mode, during which they stay paused. Lifecycle methods pause and resume the widgets
 * and the ad banner, and stop or start this overlay through SidebarManager. Permission results are
 * passed only to widgets whose requested permissions match the result.
 */
package com.eldanor.sidebar.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.SidebarInfoAdapter;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarSide;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.lists.types.WidgetType;
import com.eldanor.sidebar.ui.misc.SidebarActivity;
import com.eldanor.sidebar.util.AdBannerController;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.PermissionUtils;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.listeners.ResizeTouchListener;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;
import com.eldanor.sidebar.widget.BaseWidget;
import com.google.android.gms.ads.AdView;

import java.util.Iterator;
import java.util.List;

/**
 * <p>SidebarInfo is the infocenter sidebar that is shown next to other apps.
 * </p><br><p>
 * It shows a list of widgets, which can be added, sorted and removed,
 * and the sidebar can be resized.
 * </p>
 */
public class SidebarInfo extends SidebarActivity implements AdBannerController.AdHandlerController, ItemViewHolderListener {

    private RecyclerView widgetList;
    private SidebarInfoAdapter widgetAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Saved and restored under "editMode". While it is true the widgets stay paused, and the back
     * key leaves edit mode instead of closing.
     */
    private boolean editMode = false;
    private TextView emptyText;
    /**
     * Null until onPrepareOptionsMenu runs, which is why updateEmptyState checks it before use.
     */
    private MenuItem sortMenuItem;
    /**
     * Stays null for premium users; every later use checks for null first.
     */
    private AdBannerController adManager;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a resource, so its value can differ between device configurations.
        boolean isFullscreen = getResources().getBoolean(R.bool.isInfoSidebarFullscreen);
        Preferences prefs = Preferences.getInstance();
        // Stays -1 in fullscreen, where no drag background is applied.
        int toolbarDragResource = -1;

        if (isFullscreen) {
            if (prefs.isInfoThemeDefault(this)) {
                setTheme(R.style.AppTheme_InfoSidebarFullscreen);
            } else {
                setTheme(R.style.AppThemeDark_InfoSidebarFullscreen);
            }

            setContentView(R.layout.activity_sidebar_info);
        } else {
            if (prefs.isInfoThemeDefault(this)) {
                setTheme(R.style.AppTheme_Sidebar_Transparent);
            } else {
                setTheme(R.style.AppThemeDark_Sidebar_Transparent);
            }

            if (prefs.isInfoSliderSide(this)) {
                setContentView(R.layout.activity_sidebar_info_right);
                toolbarDragResource = R.drawable.sidebar_toolbar_right;
            } else {
                setContentView(R.layout.activity_sidebar_info_left);
                toolbarDragResource = R.drawable.sidebar_toolbar_left;
            }
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        widgetAdapter = new SidebarInfoAdapter(this);

        widgetList = (RecyclerView) findViewById(R.id.widget_container);
        assert widgetList != null;
        widgetList.setHasFixedSize(true);
        widgetList.setLayoutManager(linearLayoutManager);
        widgetList.setAdapter(widgetAdapter);

        SwipeDragCallback callback =
                new SwipeDragCallback(widgetAdapter);
        // Dragging never starts from a long press; it starts only when an item calls onStartDrag.
        callback.setLongPressDragEnabled(false);

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(widgetList);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(getString(R.string.app_name));

        //drag toolbar on start and end
        if (!isFullscreen && toolbarDragResource != -1) {
            toolbar.setBackgroundResource(toolbarDragResource);
            appBarLayout.setBackgroundResource(toolbarDragResource);
        }

        //edit mode restore
        if (savedInstanceState != null) {
            // Only the flag is restored here; onResume then keeps the widgets paused if edit mode
            // was on.
            editMode = savedInstanceState.getBoolean("editMode");
        }

        //ads ad-free
        if (Utils.isPremium(this)) {
            findViewById(R.id.adContainer).setVisibility(View.GONE);
            findViewById(R.id.btnCloseAd).setVisibility(View.GONE);
        } else {
            adManager = new AdBannerController(this, getSidebarMode().getTitle());
            if (savedInstanceState != null) {
                // Restores whether the user had closed the banner before recreation.
                adManager.setClosed(savedInstanceState.getBoolean("adMode"));
            }
            adManager.setAdView(((AdView) findViewById(R.id.adViewSmall)));
            adManager.setContainer(findViewById(R.id.adContainer));
            adManager.setCloseButton(((ImageButton) findViewById(R.id.btnCloseAd)));
            adManager.loadAd();
        }

        emptyText = ((TextView) findViewById(R.id.infoText));

        // The resize handle is wired up only in sidebar mode, and only if the layout contains both
        // views. The shortcut container is hidden in sidebar mode, since this sidebar has no
        // letter shortcuts.
        if (!isFullscreen) {
            float minWidth = getResources().getDimension(R.dimen.sidebar_info_min_width);
            View sidebarView = findViewById(R.id.sidebar);
            ImageButton resizeView = (ImageButton) findViewById(R.id.button_resize);
            if (resizeView != null && sidebarView != null) {
                resizeView.setOnTouchListener(
                        new ResizeTouchListener(sidebarView, minWidth,
                                prefs.isInfoSliderSide(this) ? SidebarSide.RIGHT : SidebarSide.LEFT,
                                getSidebarMode()));
            }

            findViewById(R.id.shortcut_container).setVisibility(View.GONE);
        }

        // The entry animation runs only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            View resize = findViewById(R.id.resize_item);
            AnimationHelper.animateToolbar(toolbar, this);
            AnimationHelper.showView(resize, this);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The widgets are paused along with saving state.
        outState.putBoolean("editMode", editMode);
        if (adManager != null) {
            outState.putBoolean("adMode", adManager.isClosed());
        }
        widgetAdapter.pauseWidgets();
        super.onSaveInstanceState(outState);
    }

    /**
     * Handle permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // With no widgets the method returns early, leaving requestPending and the overlays
        // unchanged.
        List<BaseWidget> widgets = widgetAdapter.getWidgets();
        if (widgets == null || widgets.size() == 0) {
            return;
        }

        Iterator<BaseWidget> iterator = widgets.iterator();
        while (iterator.hasNext()) {
            BaseWidget widget = iterator.next();

            //only widgets that requested exactly these permissions get the result
            if (!(widget instanceof PermissionUtils.PermissionCallback)) {
                continue;
            }
            PermissionUtils.PermissionCallback callback = (PermissionUtils.PermissionCallback) widget;

            // A widget gets the result only if it asked for the same number of permissions and
            // every returned permission is in its list. For example, [A, B] matches a result of
            // [B, A], but [A] does not. Each matching widget receives the result.
            if (permissions.length == 0 || permissions.length != callback.getPermissions().length) {
                continue;
            }

            boolean allPermissionsRequested = true;
            for (int i = 0; i < permissions.length; i++) {
                if (!org.apache.commons.lang3.ArrayUtils.contains(callback.getPermissions(), permissions[i])) {
                    allPermissionsRequested = false;
                    break;
                }
            }
            if (allPermissionsRequested) {
                PermissionUtils.requestPending = false;
                SidebarManager.startOverlay(this, SidebarType.APP, OverlayAction.START);
                SidebarManager.startOverlay(this, SidebarType.CONTACT, OverlayAction.START);
                PermissionUtils.handleRequestResult(requestCode, permissions, grantResults, callback);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sidebar_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sort item is captured each time the menu is prepared, and it is shown only when the
        // list has widgets.
        sortMenuItem = menu.findItem(R.id.action_sort_widget);
        updateEmptyState();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = true;

        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(SidebarInfo.this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_add_widget:
                openWidgetSelection();
                break;
            case R.id.action_sort_widget:
                toggleEditMode();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private void toggleEditMode() {
        editMode = !editMode;
        // Widgets are paused while sorting and resumed afterwards. notifyDataSetChanged then binds
        // every item again under the new mode.
        if (editMode) {
            widgetAdapter.pauseWidgets();
        } else {
            widgetAdapter.resumeWidgets();
        }
        widgetAdapter.notifyDataSetChanged();
    }

    private void openWidgetSelection() {
        Intent intent = new Intent(this, SidebarInfoWidgetSelection.class);
        // Request code 0 is the one onActivityResult checks to read the selected type.
        startActivityForResult(intent, 0);
    }

    /**
     * Handle back presses oh this Activity.
     */
    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the sidebar.
        if (isEditMode()) {
            toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The key matches the one SidebarInfoWidgetSelection puts its result under. A cancelled
        // selection, such as touching outside that popup, does not return RESULT_OK, so nothing is
        // added.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            WidgetType selectedWidget = (WidgetType) data.getSerializableExtra("com.eldanor.sidebar.type");
            addWidget(selectedWidget);
        }
    }

    @Override
    protected void onResume() {
        // Widgets are resumed only outside edit mode, matching toggleEditMode, and this overlay is
        // stopped while the activity is in front.
        if (!editMode) {
            widgetAdapter.resumeWidgets();
        }

        //call controller
        SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.STOP);

        updateEmptyState();

        super.onResume();
        if (adManager != null) {
            adManager.resumeAd();
        }
    }

    @Override
    protected void onPause() {
        // Widgets and the ad are paused before super.onPause. Overlays are then handled as in
        // SidebarContact: all are stopped during a pending permission request, otherwise this one
        // is restarted.
        widgetAdapter.pauseWidgets();

        if (adManager != null) {
            adManager.pauseAd();
        }
        super.onPause();

        if (PermissionUtils.requestPending) {
            SidebarManager.startOverlay(this, SidebarType.ALL, OverlayAction.STOP);
        } else {
            SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.START);
        }
    }

    private void updateEmptyState() {
        // The empty list is made INVISIBLE, not GONE, so it keeps its place in the layout while
        // the empty text is shown.
        boolean adapterEmpty = widgetAdapter.getItemCount() == 0;

        widgetList.setVisibility(adapterEmpty ? View.INVISIBLE : View.VISIBLE);
        emptyText.setVisibility(adapterEmpty ? View.VISIBLE : View.GONE);
        if (sortMenuItem != null) {
            sortMenuItem.setVisible(!adapterEmpty);
        }
    }

    @Override
    public void onDestroy() {
        // The widgets are refreshed before the ad is destroyed and the activity is torn down.
        widgetAdapter.refreshWidgets();

        if (adManager != null) {
            adManager.destroyAd();
        }

        super.onDestroy();
    }

    @Override
    protected SidebarType getSidebarMode() {
        return SidebarType.INFO;
    }

    protected void addWidget(WidgetType widgetType) {
        //add new item at bottom
        widgetAdapter.getStore().addWidget(widgetType);
        // The new widget is appended, so its index is size - 1. For example, three widgets grow to
        // four and index 3 is both inserted and scrolled to.
        widgetAdapter.notifyItemInserted(widgetAdapter.getStore().getWidgets().size() - 1);
        widgetList.smoothScrollToPosition(widgetAdapter.getStore().getWidgets().size() - 1);
    }

    public void removeWidget(final BaseWidget widget) {
        // The index is taken before removal so that undo can put the widget back in the same
        // place. For example, removing the second of four widgets stores index 1, and
        // restoreWidget reinserts it at 1.
        final int widgetPosition = widgetAdapter.getStore().getWidgets().indexOf(widget.getDashboardWidget());
        widgetAdapter.getStore().removeWidget(widget.getDashboardWidget());
        widgetAdapter.notifyItemRemoved(widgetPosition);
        widget.onHide();

        View.OnClickListener undoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreWidget(widget, widgetPosition);
            }
        };

        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, R.string.info_widget_removed, Snackbar.LENGTH_LONG)
                .setAction(R.string.general_action_undo, undoListener);

        // Context.getColor exists only from API 23 (M); older versions fall back to
        // Resources.getColor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            snackbar.setActionTextColor(getColor(R.color.colorSnackbar));
        } else {
            //noinspection deprecation
            snackbar.setActionTextColor(getResources().getColor(R.color.colorSnackbar));
        }
        snackbar.show();

        updateEmptyState();
    }

    protected void restoreWidget(BaseWidget widget, int atPosition) {
        // Puts the same widget back into the store at its old index, then notifies and scrolls to
        // it.
        widgetAdapter.getStore().insertWidget(widget.getDashboardWidget(), atPosition);
        widgetAdapter.notifyItemInserted(atPosition);
        widgetList.smoothScrollToPosition(atPosition);
        updateEmptyState();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by an item's drag handle; this is the only way dragging starts, since long-press
        // drag is turned off.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean isAdEnabled() {
        // Ads are allowed only after more than five launches of this sidebar; for example, a count
        // of 6 returns true and 5 returns false.
        int counter = Preferences.getInstance().getLaunchCount(this, getSidebarMode());
        return counter > 5;
    }
}
