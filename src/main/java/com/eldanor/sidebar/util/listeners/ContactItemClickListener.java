/*
 * Handles taps on contact list rows through DoubleClickListener: a double tap calls the contact
 * through ContactNumberActions, a single tap shows its quick-contact card, and the row whose
 * cursor sits past the last record (position equal to count) opens the system's new-contact
 * screen. Row data is read from the cursor that ContactAdapter returns for the tapped view's
 * adapter position, with column 0 as the contact id and column 1 as its lookup key.
 */
package com.eldanor.sidebar.util.listeners;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldanor.sidebar.adapter.ContactAdapter;
import com.eldanor.sidebar.util.contact.ContactNumberActions;

public class ContactItemClickListener extends DoubleClickListener {

    private ContactNumberActions helper;
    /**
     * Request code for the new-contact screen, so the activity's result handler can tell that
     * result apart.
     */
    int requestCode = 2;

    public ContactItemClickListener(android.support.v7.app.AppCompatActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
        helper = new ContactNumberActions(activity);
    }

    @Override
    public void onDoubleClick(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        ContactAdapter adapter = (ContactAdapter) recyclerView.getAdapter();

        long id = adapter.getCursorAt(position).getLong(0);
        helper.callContact(id);

    }

    @Override
    public void onSingleClick(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        ContactAdapter adapter = (ContactAdapter) recyclerView.getAdapter();
        Cursor cursor = adapter.getCursorAt(position);
        if (cursor.getPosition() == cursor.getCount()) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            // Asks the contacts editor to close once the new contact is saved, which returns the
            // user to this activity.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri,
                    ContactsContract.QuickContact.MODE_LARGE, null);

        }
    }

    public ContactNumberActions getHelper() {
        return helper;
    }

    @Override
    protected boolean hasItemAt(View view, RecyclerView recyclerView) {
        int position = recyclerView.getChildAdapterPosition(view);
        ContactAdapter adapter = (ContactAdapter) recyclerView.getAdapter();
        Cursor cursor = adapter.getCursorAt(position);
        // False for the past-the-end row, so the base class runs onSingleClick for it without
        // waiting for a second tap.
        return cursor.getPosition() != cursor.getCount();
    }
}
