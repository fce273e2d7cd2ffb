/*
 * Shows a resizable overlay grid of device contacts, loaded through a CursorLoader and filtered by
 * the search field text and, optionally, by the starred flag. onCreate builds the views and then
 * asks for READ_CONTACTS. Once the permission is granted, onPermissionsGranted starts the loader.
 * Each search edit or star toggle restarts the loader, so onCreateLoader rebuilds the query from
 * the current field text and starredOnly. onLoadFinished hands the cursor to the adapter, and
 * updateVisibility uses the loading and hasPermission flags to pick the progress bar, the
 * permission info text, or the list with its letter shortcuts. onResume and onPause stop and
 * restart this sidebar's overlay through SidebarManager.
 */
package com.eldanor.sidebar.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.ContactAdapter;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarSide;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.misc.SidebarActivity;
import com.eldanor.sidebar.ui.misc.SidebarShortcutController;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.PermissionUtils;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.listeners.ContactItemClickListener;
import com.eldanor.sidebar.util.listeners.ResizeTouchListener;
import com.eldanor.sidebar.util.listeners.WidthVisibilityListener;
import com.eldanor.sidebar.util.recyclerview.SnappingGridLayoutManager;

/**
 * <p>SidebarContact is the contact sidebar that is shown next to other apps.
 * </p><br><p>
 * It lists the contacts, which can be filtered by a search text or limited to favorites,
 * and offers letter shortcuts for scrolling the list. The sidebar can be resized.
 * </p>
 */
public class SidebarContact extends SidebarActivity implements LoaderManager.LoaderCallbacks<Cursor>, SidebarShortcutController.OnShortcutSelectedListener, PermissionUtils.PermissionCallback {

    /**
     * Columns fetched for each contact; every cursor the adapter receives from onCreateLoader has
     * exactly these columns in this order.
     */
    private static final String[] CONTACT_PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

    /**
     * The width of one contact item.
     */
    private static double itemWidth;
    /**
     * The loader ID.
     */
    private int loaderId;
    /**
     * The {@link SnappingGridLayoutManager} layout manager.
     */
    private SnappingGridLayoutManager layoutManager;
    /**
     * RecyclerView adapter.
     */
    private ContactAdapter adapter;
    /**
     * The contact list.
     */
    private RecyclerView recyclerView;
    /**
     * The progress bar during loading the contact list.
     */
    private ProgressBar loadingProgressBar;
    /**
     * The contact info text.
     */
    private View infoText;
    /**
     * The contact toolbar icons.
     */
    private View contactIcons;
    /**
     * The general contact search.
     */
    private EditText searchEdit;
    /**
     * The view designed to get focus, in order to hiding keyboard when clearing search text.
     */
    private View focusHoneypot;
    /**
     * The shortcut controller.
     */
    private SidebarShortcutController panelController;
    /**
     * For setting only favorites as contact list.
     */
    private ImageButton starButton;
    /**
     * Flag for the granted contacts permission.
     */
    private boolean hasPermission;
    /**
     * Flag for drawing progress bar.
     */
    private boolean loading;
    /**
     * Flag for showing star button as favorites only.
     */
    private boolean starredOnly;
    /**
     * The search (in the contacts list) query string.
     */
    private String searchQuery;
    /**
     * Used for the loader.
     */
    private String[] queryArgs;
    /**
     * Used for retrieving contact preferences.
     */
    private Preferences prefs;
    /**
     * Request code for inserting contact callback.
     */
    int addContactRequestCode = 2;
    /**
     * Handles touches on the contact items.
     */
    private ContactItemClickListener touchHandler;

    /**
     * Runs before onCreate, so only plain fields are set here. loading starts true so the progress
     * bar shows until a load finishes or the permission is denied, and the loader ID is looked up
     * by this class's simple name.
     */
    public SidebarContact() {
        starredOnly = false;
        hasPermission = false;
        loading = true;
        searchQuery = "";
        // A single-element array that matches the one "?" placeholder in the selection;
        // onCreateLoader overwrites index 0 with the LIKE pattern on every load.
        queryArgs = new String[]{searchQuery};
        loaderId = Utils.getOrAssignId(getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen after super.onCreate but before setContentView, so the inflated
        // layout picks up the chosen theme's attributes, including the star icons read in
        // updateStarIcon.
        prefs = Preferences.getInstance();

        //set theme
        if (prefs.isContactThemeDefault(this)) {
            setTheme(R.style.AppTheme_Sidebar_Transparent);
        } else {
            setTheme(R.style.AppThemeDark_Sidebar_Transparent);
        }

        //set layout and draggable toolbar start/end
        int toolbarDragResource;
        // The same preference also selects SidebarSide.RIGHT or LEFT for the shortcut controller
        // and the resize listener, so the layout, the drag background and both of those stay on
        // one side.
        if (prefs.isContactSliderSide(this)) {
            setContentView(R.layout.activity_sidebar_contact_right);
            toolbarDragResource = R.drawable.sidebar_toolbar_right;
        } else {
            setContentView(R.layout.activity_sidebar_contact_left);
            toolbarDragResource = R.drawable.sidebar_toolbar_left;
        }

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        //support actionbar
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        assert toolbar != null;
        assert appBarLayout != null;
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.toolbar_primary_title));
        getSupportActionBar().setSubtitle(getString(R.string.toolbar_secondary_title));

        toolbar.setBackgroundResource(toolbarDragResource);
        appBarLayout.setBackgroundResource(toolbarDragResource);

        // Read before updateStarIcon and before any loader starts, so the icon and the first query
        // both reflect the saved favorites setting.
        starredOnly = prefs.isContactFavoriteOnly(this);

        //UI
        focusHoneypot = findViewById(R.id.focus_honeypot);
        contactIcons = findViewById(R.id.contact_icons);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        searchEdit = (EditText) findViewById(R.id.general_search);
        // The text is cleared before the TextWatcher is attached, so this reset does not restart
        // the loader.
        searchEdit.setText("");
        //adjust text width when toggling keyboard
        searchEdit.addOnLayoutChangeListener(new WidthVisibilityListener(searchEdit));
        //load contact list when text changed
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        infoText = findViewById(R.id.infoText);
        // Stays hidden until updateVisibility finds that loading is finished and the permission is
        // missing; tapping it asks for the permission again.
        infoText.setVisibility(View.GONE);
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer comes back through onRequestPermissionsResult with code 1 from
                // getRequestCode.
                PermissionUtils.requestPermissions(SidebarContact.this,
                        getPermissions(), getRequestCode());
            }
        });

        starButton = (ImageButton) findViewById(R.id.contact_star);
        starButton.setOnClickListener(new StarClickListener(this));
        updateStarIcon();

        // Starts with one column; adjustColumns raises the span count once the list has a real
        // width.
        layoutManager = new SnappingGridLayoutManager(this, 1);
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Runs on every layout pass, including those caused by dragging the resize button, so the
        // column count follows the sidebar width.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adjustColumns(view);
            }
        });

        // Besides handling item touches, this listener's helper receives permission results with
        // request codes 5 and 6 in onRequestPermissionsResult.
        touchHandler = new ContactItemClickListener(this, recyclerView);

        // The adapter starts with a null cursor; onLoadFinished relies on that null to detect the
        // first delivery of data.
        adapter = new ContactAdapter(this,
                R.layout.activity_sidebar_contact_list_item, null, touchHandler);
        recyclerView.setAdapter(adapter);

        panelController = new SidebarShortcutController(this,
                this, prefs.isContactSliderSide(this) ? SidebarSide.RIGHT : SidebarSide.LEFT);

        // Sets the static itemWidth that adjustColumns divides by. itemWidth is 0 until this runs,
        // and dividing by 0.0 would give an infinite quotient, so it must run before the list's
        // first layout pass.
        setupResizeButton();
        // This activity is passed as the PermissionCallback. Its onPermissionsGranted starts the
        // loader and its onPermissionsDenied shows infoText.
        PermissionUtils.checkAndRequest(this, this);

        // The toolbar and resize handle are animated only on a fresh start, not when the activity
        // is recreated from saved state.
        if (savedInstanceState == null) {
            View resize = findViewById(R.id.resize_item);
            AnimationHelper.animateToolbar(toolbar, this);
            AnimationHelper.showView(resize, this);
        }

        // loading is still true here unless onPermissionsDenied has already run, so this usually
        // shows the progress bar and hides the shortcuts.
        updateViewState();
    }

    /**
     * Adjusts recycler list item size to screen width.
     */
    private void adjustColumns(View layout) {
        int width = layout.getWidth();
        // For example, a width of 700 px with an itemWidth of 96 px gives floor(7.29) = 7 columns.
        // A result of 0, when the view is narrower than one item, leaves the old span count, and
        // an unchanged count skips setSpanCount.
        int newCount = (int) Math.floor(width / itemWidth);

        if (newCount != layoutManager.getSpanCount() && newCount >= 1) {
            layoutManager.setSpanCount(newCount);
        }
    }

    private void setupResizeButton() {
        // getDimension returns pixels, so the column math in adjustColumns and the minimum width
        // given to ResizeTouchListener are both in pixels.
        itemWidth = getResources().getDimension(R.dimen.sidebar_contact_item_width);
        float minWidth = getResources().getDimension(R.dimen.sidebar_min_width);

        View sidebarView = findViewById(R.id.sidebar);
        ImageButton resizeView = (ImageButton) findViewById(R.id.button_resize);
        resizeView.setOnTouchListener(
                new ResizeTouchListener(sidebarView, minWidth,
                        prefs.isContactSliderSide(this) ? SidebarSide.RIGHT : SidebarSide.LEFT,
                        getSidebarMode()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sidebar_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        boolean result = true;

        switch (action) {
            case R.id.action_settings:
                Intent intent = new Intent(SidebarContact.this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_add:
                // Opens the system insert-contact screen for a new raw contact, started for a
                // result under request code 2. The extra asks the editor to close after saving so
                // the user returns here.
                Intent intentContact = new Intent(ContactsContract.Intents.Insert.ACTION);
                intentContact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intentContact.putExtra("finishActivityOnSaveCompleted", true);
                startActivityForResult(intentContact, addContactRequestCode);
                break;
            default:
                // Items not handled here return false, leaving them to other handlers.
                result = false;
                break;
        }

        return result;
    }

    /**
     * Back while the search field has focus clears any text, which restarts the loader through
     * SearchTextWatcher. It then moves focus to the honeypot view and consumes the event instead
     * of closing the sidebar; otherwise normal back handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // check if search field is active and backpressed
        if ((keyCode == KeyEvent.KEYCODE_BACK) && searchEdit != null && searchEdit.hasFocus()) {
            // clear text if not empty
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText("");
            }
            // move the focus away from the search field
            focusHoneypot.requestFocus();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * interface for the shortcut callback
     */
    @Override
    public void onShortcutSelected(String letter) {
        // The adapter returns -1 when no contact matches the letter; in that case the list is not
        // scrolled.
        int position = adapter.findPositionForLetter(letter);
        if (position > -1) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * onPause stops all overlays while a permission request is pending; this clears the flag and
     * restarts the app and info overlays. Request codes 5 and 6 belong to the item touch helper;
     * all others, including this activity's own code 1, go to PermissionUtils, which reports back
     * through onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        //Launch other sidebar's after the system permission dialog has closed
        PermissionUtils.requestPending = false;
        SidebarManager.startOverlay(this, SidebarType.APP, OverlayAction.START);
        SidebarManager.startOverlay(this, SidebarType.INFO, OverlayAction.START);

        if (requestCode != 5 && requestCode != 6) {
            PermissionUtils.handleRequestResult(requestCode, permissions, grantResults, this);
        } else {
            touchHandler.getHelper().handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionsGranted() {
        // The permission is checked again before the flag is set. initLoader reuses an existing
        // loader with this ID instead of starting a new query, and loading stays true until
        // onLoadFinished.
        if (PermissionUtils.hasAllPermissions(this, getPermissions())) {
            hasPermission = true;
            getSupportLoaderManager().initLoader(loaderId, null, this);
        }
    }

    @Override
    public void onPermissionsDenied() {
        // Clearing loading as well makes updateVisibility hide the progress bar and show the info
        // text instead of the list.
        hasPermission = false;
        loading = false;
        updateViewState();
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.READ_CONTACTS
        };
    }

    @Override
    public int getRequestCode() {
        // Distinct from codes 5 and 6, which onRequestPermissionsResult routes to the touch
        // handler's helper.
        return 1;
    }

    /**
     * Updates the images of the star button (favorites only).
     */
    private void updateStarIcon() {
        // The icon comes from a theme attribute, so the light and dark themes can supply different
        // drawables. If the current theme does not define the attribute, the fixed black star
        // drawable is used.
        int starIconId = starredOnly ? R.attr.themeIconStarFilled : R.attr.themeIconStarOutlined;

        TypedValue out = new TypedValue();
        Resources.Theme theme = getTheme();

        int themeIconRes;
        if (theme.resolveAttribute(starIconId, out, true)) {
            themeIconRes = out.resourceId;
        } else {
            themeIconRes = R.drawable.ic_star_black_24dp;
        }

        starButton.setImageResource(themeIconRes);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query reads the field on every load, so restarting the loader is all that is needed
        // to apply new text. For example, "an" becomes "%an%" and matches any display name
        // containing "an", while an empty field gives "%%" and matches every name.
        searchQuery = searchEdit.getText().toString();
        queryArgs[0] = "%" + searchQuery + "%";
        // Only contacts in visible groups are listed, and toggling the star adds the starred = 1
        // condition. Rows are sorted by the provider's sort_key column.
        String selection = "display_name LIKE ? AND in_visible_group = 1";
        if (starredOnly) {
            selection += " AND starred = 1";
        }
        return new CursorLoader(
                this,
                ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION,
                selection, queryArgs, "sort_key");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // This must be checked before changeCursor replaces the cursor. It is true on the first
        // delivery, or after onLoaderReset set the cursor to null, and only then are the columns
        // fitted and the start-up animation played.
        boolean initialData = adapter.getCursor() == null;
        adapter.changeCursor(cursor);
        loading = false;
        updateVisibility(initialData);
    }

    private void updateViewState() {
        // Passes false so that a plain state refresh never replays the start-up animation.
        updateVisibility(false);
    }

    /**
     * There are three states: loading shows only the progress bar, loaded with permission shows
     * the list icons and letter shortcuts, and loaded without permission shows the info text. The
     * shortcuts use INVISIBLE rather than GONE in the hidden states.
     */
    private void updateVisibility(boolean initialData) {
        if (loading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.GONE);
            contactIcons.setVisibility(View.GONE);
            panelController.setShortcutVisibility(View.INVISIBLE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
            if (hasPermission) {
                infoText.setVisibility(View.GONE);
                contactIcons.setVisibility(View.VISIBLE);
                panelController.setShortcutVisibility(View.VISIBLE);
                if (initialData) {
                    adjustColumns(recyclerView);
                    AnimationHelper.animateStartUp(recyclerView, this, 1);
                }
            } else {
                infoText.setVisibility(View.VISIBLE);
                contactIcons.setVisibility(View.GONE);
                panelController.setShortcutVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader resets, so the list no longer reads from data
        // the loader has released.
        adapter.changeCursor(null);
    }

    /**
     * While this sidebar is in front, its own overlay is stopped through SidebarManager; onPause
     * starts it again. The list takes focus only when it is visible.
     */
    @Override
    protected void onResume() {
        //call controller
        SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.STOP);
        super.onResume();
        if (recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While a permission request is pending, every overlay is stopped, and
        // onRequestPermissionsResult restarts the app and info overlays. Otherwise only this
        // sidebar's overlay is started again.
        if (PermissionUtils.requestPending) {
            SidebarManager.startOverlay(this, SidebarType.ALL, OverlayAction.STOP);
        } else {
            SidebarManager.startOverlay(this, getSidebarMode(), OverlayAction.START);
        }
    }

    @Override
    protected SidebarType getSidebarMode() {
        return SidebarType.CONTACT;
    }

    /**
     * Callback for contact list filter (EditText search).
     */
    private class SearchTextWatcher implements TextWatcher {

        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

        SearchTextWatcher(LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
            this.loaderCallbacks = loaderCallbacks;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // not needed for this listener
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // not needed for this listener
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit restarts the loader, which drops the previous query and calls
            // onCreateLoader again, so each keystroke runs a new filtered query.
            getSupportLoaderManager().restartLoader(loaderId, null, loaderCallbacks);
        }
    }

    /**
     * Callback for setting favorites only as contact list filter.
     */
    private class StarClickListener implements View.OnClickListener {

        SidebarContact activity;

        StarClickListener(SidebarContact activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The order matters: the flag is toggled, saved, and the icon redrawn before the
            // restart, so onCreateLoader sees the new value and adds or drops the starred
            // condition.
            starredOnly = !starredOnly;
            prefs.setContactFavoriteOnly(activity, starredOnly);
            updateStarIcon();
            getSupportLoaderManager().restartLoader(loaderId, null, activity);
        }
    }
}
