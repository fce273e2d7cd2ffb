/*
 * Lets the user tick favorite contacts from the device's contacts provider and, on OK, sends the
 * ticked contact ids through ContactBroadcaster. A CursorLoader queries the contacts and its
 * cursor feeds a FavoriteContactsAdapter. That adapter edits this dialog's own selectedIds list
 * and reports each change back, so the counter text stays current. A title-bar button switches
 * between a grid and a list that share the same adapter, and saves the choice in Preferences. The
 * selection survives recreation through the saved instance state bundle.
 */
package com.eldanor.sidebar.favorite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.eldanor.sidebar.util.ContactBroadcaster;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, FavoriteContactsAdapter.SelectionChangeListener {
    /**
     * Column order fixes the positions that are read by index: 0 id, 1 lookup key, 2 display name,
     * 3 thumbnail URI. FavoriteContactsAdapter.bindView and FavoriteContactItem read these
     * positions, so reordering the columns breaks both.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    GridView gridView;
    ListView listView;
    ImageButton layoutToggleButton;

    int loaderId = Utils.getOrAssignId(getClass().getSimpleName());
    /**
     * Set in onCreate from Utils.isPremium; when true, createContentView hides the counter text
     * instead of filling it.
     */
    boolean useCompactInfo = false;

    private FavoriteContactsAdapter adapter;
    private TextView infoText;
    /**
     * Stays an ArrayList because setSelectedIds copies into one and Bundle.getStringArrayList
     * returns one; the cast in onSaveInstanceState relies on this.
     */
    private List<String> selectedIds;
    private boolean listLayout = false;
    private Preferences preferences = Preferences.getInstance();

    public static ContactSelectionDialog newInstance(final List<String> ids) {
        ContactSelectionDialog dialog = new ContactSelectionDialog();
        dialog.setSelectedIds(ids);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored list, saved under "list" in onSaveInstanceState(), replaces the one passed to newInstance.
        if (savedInstanceState != null) {
            selectedIds = savedInstanceState.getStringArrayList("list");
        }

        // The starting layout comes from the saved preference, so the dialog reopens in whichever
        // layout the toggle last chose.
        listLayout = preferences.isFavContactShowList(getContext());
        final int layout = listLayout ? R.layout.fragment_contact_selection_list_item : R.layout.fragment_contact_selection_grid_item;
        adapter = new FavoriteContactsAdapter(getContext(), layout, null);
        // Passes the dialog's own list, so the adapter's edits show up in selectedIds and are
        // saved by onSaveInstanceState().
        adapter.setSelectedIds(selectedIds);
        adapter.setChangeListener(this);

        useCompactInfo = Utils.isPremium(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // createMenuView runs before createContentView in this chain, which matters because
        // createContentView calls updateLayout, and that needs layoutToggleButton already
        // assigned.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.widget_fav_contact_title))
                .setCustomTitle(createMenuView())
                .setView(createContentView())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // adapter.getSelectedIds() returns the same list object as selectedIds, so
                        // it includes every tick made in this dialog.
                        ContactBroadcaster.sendFavoriteContacts(adapter.getSelectedIds(), getContext());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("list", (ArrayList<String>) selectedIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Requires gridView, listView and layoutToggleButton to be assigned. It shows one view and
     * hides the other, and the button icon shows the layout a tap would switch to.
     */
    public void updateLayout() {
        if (listLayout) {
            gridView.setVisibility(View.GONE);
            adapter.setViewResource(R.layout.fragment_contact_selection_list_item);
            // Setting the adapter on the view that just became visible makes it inflate rows from
            // the resource set one line above.
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

            layoutToggleButton.setImageResource(R.drawable.ic_view_module_white_24dp);
        } else {
            listView.setVisibility(View.GONE);
            adapter.setViewResource(R.layout.fragment_contact_selection_grid_item);
            gridView.setAdapter(adapter);
            gridView.setNumColumns(getResources().getInteger(R.integer.favContactSelectionGridColumns));
            gridView.setVisibility(View.VISIBLE);

            layoutToggleButton.setImageResource(R.drawable.ic_view_list_white_24dp);
        }
    }

    private View createMenuView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_contact_selection_menu, null, false);
        layoutToggleButton = (ImageButton) root.findViewById(R.id.contactSelectionFilter);
        layoutToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flipped value is persisted so that onCreate of the next dialog starts in the
                // same layout.
                listLayout = !listLayout;
                preferences.setFavContactShowList(getContext(), listLayout);
                updateLayout();
                adapter.notifyDataSetChanged();
            }
        });

        return root;
    }

    /**
     * Builds both list and grid, shows the right one and starts the contacts loader. The loader
     * runs on the host's loader manager, which requires the context to be a SidebarInfo.
     */
    private View createContentView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_contact_selection, null, false);
        listView = (ListView) root.findViewById(R.id.list);
        gridView = (GridView) root.findViewById(R.id.grid);
        updateLayout();
        infoText = (TextView) root.findViewById(R.id.contactSelectionInfo);

        if (useCompactInfo) {
            infoText.setVisibility(View.GONE);
        } else {
            // A null selection counts as zero selected.
            updateInfoText(selectedIds == null ? 0 : selectedIds.size());
        }

        ((SidebarInfo) getContext()).getSupportLoaderManager().initLoader(loaderId, null, ContactSelectionDialog.this);

        return root;
    }

    private void updateInfoText(int selectedCount) {
        // The format string gets two arguments, the selected count and the limit of 5; for
        // example, 3 ticked fills in 3 and 5.
        final String format = String.format(getContext().getString(R.string.widget_fav_contact_info_text), selectedCount, 5);
        infoText.setText(format);
    }

    /**
     * Copies the list, so ticking never edits the caller's list. A null argument leaves the field
     * unchanged.
     */
    public void setSelectedIds(List<String> selectedIds) {
        if (selectedIds != null) {
            this.selectedIds = new ArrayList<>(selectedIds);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only contacts that have a display name and belong to a visible group, sorted by
        // the provider's primary sort key.
        return new CursorLoader(
                getContext(),
                ContactsContract.Contacts.CONTENT_URI,
                CONTACT_PROJECTION,
                ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1",
                null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // changeCursor also closes the previous cursor, so a reload does not leak the old one.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        // The adapter calls this after every checkbox click, including a refused tick, where the
        // count stays the same.
        updateInfoText(selectedCount);
    }
}
