/*
 * Shows the user's favourite contacts as a horizontal, swipeable list. The chosen contact ids are
 * stored as WidgetConfig rows under param "favorite_contacts", each with a position. Once
 * READ_CONTACTS is granted, a cursor loader queries those ids from the contacts provider, pairs
 * each row with its config and sorts the results by that position. A contact picker dialog, opened
 * from the menu or the adapter's add button, is paired with a local "fav_contact" broadcast
 * receiver; the picked ids it delivers are synced into the stored rows by onContactsPicked before
 * a reload.
 */
package com.eldanor.sidebar.widget;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.model.WidgetConfig;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.eldanor.sidebar.util.PermissionUtils;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;
import com.eldanor.sidebar.favorite.ContactSelectionDialog;
import com.eldanor.sidebar.favorite.FavoriteContactItem;
import com.eldanor.sidebar.favorite.FavoriteContactsRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsWidget extends BaseWidget implements LoaderManager.LoaderCallbacks<Cursor>, FavoriteContactsRecyclerAdapter.AddClickListener, PermissionUtils.PermissionCallback {

    final int loaderId = 1;

    final int pageLimit = 20;

    /**
     * Initialised after the super constructor, so the widget id is available here. The key joins
     * class name and widget id, so each contacts widget asks for its own loader id.
     */
    int requestId = Utils.getOrAssignId(getClass().getSimpleName() + getDashboardWidget().getId());

    public static final String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    /**
     * Set to false in onCreateLoader. Until then reloadContacts uses initLoader; afterwards it
     * uses restartLoader, so the stored id list is read again.
     */
    boolean initialLoad = true;
    private ItemTouchHelper itemTouchHelper;
    private FavoriteContactsRecyclerAdapter adapter;
    private BroadcastReceiver contactsReceiver;
    //Views
    View rootView;

    TextView emptyView;

    RecyclerView recyclerView;

    public ContactsWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);

        // Expects the picked ids as a string list extra named "contact_list"; any exception during
        // the sync is logged rather than thrown.
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ArrayList<String> contactIds = intent.getStringArrayListExtra("contact_list");
                    onContactsPicked(contactIds);
                } catch (Exception e) {
                    Log.w(android.content.BroadcastReceiver.class.getSimpleName(), e.getLocalizedMessage());
                }
            }
        };
        if (adapter == null) {
            adapter = new FavoriteContactsRecyclerAdapter(activity, this);
        }
    }

    @Override
    public View createView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.widget_fav_contact, null, false);

        emptyView = (TextView) rootView.findViewById(R.id.permissionInfoText);
        emptyView.setVisibility(View.GONE);
        // Tapping the permission hint asks for READ_CONTACTS again with request code 1.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionUtils.requestPermissions((AppCompatActivity) getContext(), getPermissions(), getRequestCode());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Hidden until permission is granted; onPermissionsGranted shows it.
        recyclerView.setVisibility(View.GONE);

        // SwipeDragCallback wraps the adapter with swiping turned on, and the touch helper feeds
        // the list's gestures to it.
        SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
        swipeDragCallback.setSwipeEnabled(true);

        itemTouchHelper = new ItemTouchHelper(swipeDragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Registered on each createView call; onRefresh unregisters it, so picker results arrive
        // only while it is registered.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(contactsReceiver,
                new IntentFilter("fav_contact"));

        PermissionUtils.checkAndRequest((AppCompatActivity) getContext(), this);

        return rootView;
    }

    @Override
    public void onPermissionsGranted() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        reloadContacts();
    }

    @Override
    public void onPermissionsDenied() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // Hands the adapter null items, the same value reloadContacts and onLoaderReset use when
        // there is nothing to show.
        adapter.setItems(null);
        setProgressVisible(false);
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.READ_CONTACTS};
    }

    @Override
    public int getRequestCode() {
        // Distinct from the calendar widget's code 2, so the two permission requests can be told
        // apart.
        return 1;
    }

    /**
     * With no stored favourites no query runs at all: the list is set to null and the progress bar
     * is hidden.
     */
    public void reloadContacts() {
        List<WidgetConfig> contactIds = loadConfigs("favorite_contacts");
        if (contactIds != null && contactIds.size() > 0) {
            setProgressVisible(true);
            if (initialLoad) {
                ((SidebarInfo) getContext())
                        .getSupportLoaderManager()
                        .initLoader(requestId,
                                null,
                                this);
            } else {
                ((SidebarInfo) getContext())
                        .getSupportLoaderManager()
                        .restartLoader(requestId,
                                null,
                                this);
            }
        } else {
            adapter.setItems(null);
            setProgressVisible(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;

        // Re-reads the stored rows, so a restarted loader queries the current favourites; each
        // row's value is a contact id used as a selection argument.
        List<WidgetConfig> contactIds = loadConfigs("favorite_contacts");
        if (contactIds.size() > 0) {
            selectionArgs = new String[contactIds.size()];
            for (int i = 0; i < contactIds.size(); i++) {
                WidgetConfig config = contactIds.get(i);
                selectionArgs[i] = config.getValue();
            }
        }

        // When no rows exist the selection stays null and the query is unfiltered; reloadContacts
        // avoids that case by not starting the loader.
        if (selectionArgs != null && selectionArgs.length > 0) {
            // Builds an _ID in (...) clause from Utils.repeatString for the number of ids, and
            // selectionArgs binds to it in order; with three stored ids, three arguments are
            // passed.
            selection = "((" +
                    ContactsContract.Contacts._ID + " in (" + Utils.repeatString(selectionArgs.length) + ")))";
        }

        // Marks that a loader now exists, so later reloads restart it.
        initialLoad = false;
        return new CursorLoader(getContext(),
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                selection,
                selectionArgs,
                ContactsContract.Contacts.SORT_KEY_PRIMARY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The configs are loaded fresh so each contact row can be matched to the row that holds
        // its position.
        List<WidgetConfig> configs = loadConfigs("favorite_contacts");
        List<FavoriteContactItem> results = null;
        // A null cursor leaves results null, and that null goes to the adapter.
        if (cursor != null) {
            results = new ArrayList<>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                FavoriteContactItem entry = new FavoriteContactItem(cursor);
                entry.setWidgetConfig(findFavoriteConfig(entry, configs));
                results.add(entry);
            }
            if (results.size() > 0) {
                // Example: the configs give id 7 position 0 and id 3 position 1; the cursor,
                // sorted by name, may yield 3 then 7, and this sort turns that into 7, 3.
                Collections.sort(results, new ContactComparator());
            }
        }
        adapter.setItems(results);
        setProgressVisible(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.setItems(null);
        setProgressVisible(false);
    }

    @Override
    public void addMenuItems(PopupMenu popupMenu) {
        // The select item is offered only once READ_CONTACTS is granted; without it this method
        // adds nothing.
        if (PermissionUtils.hasAllPermissions((AppCompatActivity) getContext(), getPermissions())) {
            // Item id 1 is the id onMenuItemClick checks for below.
            popupMenu.getMenu().add(
                    Menu.NONE,
                    1,
                    20,
                    R.string.widget_fav_contact_menu_select);
            // This widget becomes the listener, so its override sees both the select item and the
            // base remove item.
            popupMenu.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case 1:
                showContactPicker();
                result = true;
                break;
            default:
                // Any other id goes to BaseWidget, which handles removal.
                result = super.onMenuItemClick(menuItem);
        }
        return result;
    }

    public void showContactPicker() {
        // Collects the stored contact ids into the list handed to
        // ContactSelectionDialog.newInstance.
        List<String> existingIds = new ArrayList<>();
        List<WidgetConfig> contactIds = loadConfigs("favorite_contacts");
        if (contactIds != null && contactIds.size() > 0) {
            for (WidgetConfig entry : contactIds) {
                existingIds.add(entry.getValue());
            }
        }
        ContactSelectionDialog.newInstance(existingIds)
                .show(((SidebarInfo) getContext()).getSupportFragmentManager(),
                        this.getClass().getSimpleName());
    }

    @Override
    public void onRefresh() {
        // Unregisters the picker receiver; createView registers it again when it is called.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contactsReceiver);
        super.onRefresh();
    }

    /**
     * New Contact list is received
     * Synchronize the contact configs
     *
     * @param contacts List of contact ids
     */
    public void onContactsPicked(List<String> contacts) {

        // Loaded once before any change, so both loops below compare against the rows as they
        // stood on entry.
        List<WidgetConfig> configs = loadConfigs("favorite_contacts");

        //delete removed contacts
        for (int i = 0; i < configs.size(); i++) {
            WidgetConfig config = configs.get(i);
            // Example: with A stored at 0 and B at 1, and [B, C] picked, A's row is removed and
            // B's is kept.
            if (!contacts.contains(config.getValue())) {
                removeConfig(config);
            }
        }

        //save new contacts
        for (int i = 0; i < contacts.size(); i++) {
            String contactId = contacts.get(i);

            // Continuing the example, C is new and gets nextPosition 2, because B still holds 1.
            // Positions can therefore have gaps, which only affect the sort order.
            if (isNewContact(contactId, configs)) {
                // addConfig adds a row; nextPosition re-reads the store, so each addition gets
                // the next free slot.
                addConfig("favorite_contacts", contactId, nextPosition());
            }
        }

        // Restarts the query so the list shows the synced favourites.
        reloadContacts();
    }

    /**
     * Returns one past the highest stored position, or 0 when none exist; positions {0, 4} give 5.
     */
    private int nextPosition() {
        int nextPosition = 0;

        List<WidgetConfig> contacts = loadConfigs("favorite_contacts");
        if (contacts != null && contacts.size() > 0) {
            for (WidgetConfig config : contacts) {
                if (config.getPosition() >= nextPosition) {
                    nextPosition = config.getPosition() + 1;
                }
            }
        }

        return nextPosition;
    }

    /**
     * Matches the id against each row's value, ignoring case, and returns false on the first
     * match.
     */
    private boolean isNewContact(String contactId, List<WidgetConfig> contacts) {
        boolean isNew = true;
        for (WidgetConfig config : contacts) {
            if (config.getValue().equalsIgnoreCase(contactId)) {
                isNew = false;
                break;
            }
        }
        return isNew;
    }

    /**
     * Finds the row whose value matches the contact id as text, ignoring case; returns null when
     * configs is null or empty or has no match.
     */
    private WidgetConfig findFavoriteConfig(FavoriteContactItem entry, List<WidgetConfig> configs) {
        WidgetConfig result = null;

        if (configs != null && configs.size() > 0) {
            for (WidgetConfig e : configs) {
                if (e.getValue().equalsIgnoreCase(String.valueOf(entry.getContactId()))) {
                    result = e;
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public void onAddClicked() {
        showContactPicker();
    }

    /**
     * Orders items by their config position; if either item has no config, the pair is reported as
     * equal.
     */
    @SuppressWarnings("unchecked")
    class ContactComparator implements Comparator {

        public int compare(Object e1, Object e2) {
            return compareByPosition((FavoriteContactItem) e1, (FavoriteContactItem) e2);
        }

        public int compareByPosition(FavoriteContactItem e1, FavoriteContactItem e2) {
            int result = 0;
            if (e1.getWidgetConfig() != null && e2.getWidgetConfig() != null) {
                // Uses < and != rather than subtraction, giving -1, 0 or 1 with no overflow on
                // large positions.
                if (e1.getWidgetConfig().getPosition() < e2.getWidgetConfig().getPosition()) {
                    result = -1;
                } else if (e1.getWidgetConfig().getPosition() != e2.getWidgetConfig().getPosition()) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    }
}
