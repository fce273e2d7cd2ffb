package com.eldanor.sidebar.util.contact;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * to make a call we need the available numbers of a contact;
 * if no number is primary a number picker dialog lets the user pick one.
 * permissions are requested before a call is placed or a default number is written.
 */
public class ContactNumberActions implements NumberPickerDialog.NumberPickerListener {

    /**
     * Column order is fixed, because ContactNumber reads these columns by index.
     */
    private static final String[] PROJECTION = new String[] {
            Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
    };

    android.support.v7.app.AppCompatActivity activity;
    /**
     * The number waiting for a permission result. handlePermissionResult uses it for both request
     * codes.
     */
    ContactNumber pendingNumber;

    public ContactNumberActions(android.support.v7.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Calls the number that is primary and super primary.
     * If there is none, shows a number picker with the distinct numbers of the contact.
     */
    public void callContact(long contactId) {
        // Cleared so that a later permission result does not act on an earlier contact's number.
        pendingNumber = null;

        List<ContactNumber> numbers = queryNumbers(contactId);
        ContactNumber primaryNumber = findPrimaryNumber(numbers);
        if (primaryNumber != null) {
            callNumber(primaryNumber);
        } else {
            // Duplicates are removed only for the picker.
            numbers = removeDuplicateNumbers(numbers);
            DialogFragment dialogFragment = NumberPickerDialog.newInstance(numbers, this);
            dialogFragment.show(activity.getFragmentManager(), "numberPicker");
        }
    }


    @Override
    public void onNumberSelected(ContactNumber number) {
        callNumber(number);
    }

    @Override
    public void onDefaultNumberSelected(ContactNumber number) {
        setAsDefaultNumber(number);
    }

    private List<ContactNumber> queryNumbers(long contactId) {
        List<ContactNumber> numbers = new ArrayList<>();

        // contactId is a long, so concatenating it gives a valid numeric selection without
        // selection arguments.
        String selection = Phone.CONTACT_ID + " = " + contactId;

        Cursor c = activity.getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
                selection, null, null);

        // A null cursor leaves the list empty, and the picker is then shown with no numbers.
        if (c != null) {
            while (c.moveToNext()) {
                ContactNumber number = new ContactNumber(contactId, c);
                numbers.add(number);
            }
            c.close();
        }
        return numbers;
    }

    /**
     * Keeps the first row for each exact number string, in order. Differently formatted forms of
     * the same number both stay.
     */
    private List<ContactNumber> removeDuplicateNumbers(List<ContactNumber> input) {
        List<ContactNumber> checkedNumbers = new ArrayList<>();
        Set<String> allNumbers = new HashSet<>();

        for (ContactNumber number : input) {
            if (!allNumbers.contains(number.getNumber())) {
                checkedNumbers.add(number);
                allNumbers.add(number.getNumber());
            }
        }
        return checkedNumbers;
    }

    /**
     * Needs both flags to be non-zero, and the first such row wins. Null means the picker is shown
     * instead.
     */
    private ContactNumber findPrimaryNumber(List<ContactNumber> input) {
        ContactNumber primaryNumber = null;
        for (ContactNumber number : input) {
            if (number.getPrimary() != 0 && number.getSuperPrimary() != 0) {
                primaryNumber = number;
                break;
            }
        }
        return primaryNumber;
    }

    private void callNumber(ContactNumber number) {
        // Check if the permission has been granted
        // If the permission has not been granted, request it, otherwise place the call.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                Toast.makeText(activity, R.string.contact_permission_call_phone_explanation, Toast.LENGTH_LONG).show();

                // fall back to the dialer, which needs no permission
                dialNumber(number);

            } else {
                // No explanation needed, we can request the permission.
                pendingNumber = number;
                // Request code 5 must match the CALL_PHONE branch in handlePermissionResult.
                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 5);
            }
        } else {
            placeCall(number);
        }
    }

    private void setAsDefaultNumber(ContactNumber number) {
        // Check if the permission has been granted
        // If the permission has not been granted, request it, otherwise write the default number.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)) {
                Toast.makeText(activity, R.string.contact_permission_write_contact_explanation, Toast.LENGTH_LONG).show();

                // Without WRITE_CONTACTS the default is not written, but the number is still
                // offered in the dialer.
                dialNumber(number);

            } else {
                // No explanation needed, we can request the permission.
                pendingNumber = number;
                // Request code 6 must match the WRITE_CONTACTS branch in handlePermissionResult.
                PermissionUtils.requestPermissions(activity, new String[] {Manifest.permission.WRITE_CONTACTS}, 6);
            }
        } else {
            writeDefaultNumber(number);
        }
    }

    private void writeDefaultNumber(ContactNumber number) {
        // Checked again because this also runs from handlePermissionResult. Without the permission
        // nothing is written and no call follows.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            //Where Condition
            final String where = ContactsContract.Data.CONTACT_ID + " = ? AND "
                    + ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.Data._ID + " = ?";

            // Matching contact id, mime type and data row id restricts the update to exactly the
            // chosen phone row.
            String [] selectionArgs =
                    {String.valueOf(number.getContactId()),
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            String.valueOf(number.getPhoneId())};

            // updating the selected phone number
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, selectionArgs)
                    .withValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, 1)
                    .withValue(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1)
                    .build());

            // applying the changes in the database
            try {
                activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                // A failed write is only logged; the call below still goes ahead.
                e.printStackTrace();
            }

            // and call number
            callNumber(number);
        }
    }


    /**
     * Must be forwarded from the activity's permission callback, and other request codes are
     * ignored. A denied or cancelled request, where grantResults is empty, falls back to the
     * dialer.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 5) {

            // Received permission result for call permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                placeCall(pendingNumber);
            } else {
                dialNumber(pendingNumber);
            }

        } else if (requestCode == 6) {

            // Received permission result for write contact permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                writeDefaultNumber(pendingNumber);
            } else {
                dialNumber(pendingNumber);
            }
        }
    }

    /**
     * ACTION_DIAL needs no permission. A null number does nothing.
     */
    private void dialNumber(ContactNumber number) {
        if (number != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.getNumber()));
            activity.startActivity(intent);
        }
    }

    private void placeCall(ContactNumber number) {
        // The permission is checked again because this is also reached from
        // handlePermissionResult.
        if (number != null && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            // check if telephony system is available
            boolean hasTelephony = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            // Only when the device has the telephony feature is ACTION_CALL started; otherwise a
            // toast is shown.
            if (hasTelephony) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.getNumber()));
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, activity.getString(R.string.contact_feature_telephony_missing), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
