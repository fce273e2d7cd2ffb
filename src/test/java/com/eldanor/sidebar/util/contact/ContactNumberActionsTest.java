/*
 * Exercises what a double tap on a row of the contact sidebar does with phone numbers. A contact
 * with a default number is called at once. Otherwise a number picker opens: its neutral button
 * calls once, and its positive button calls and also stores the pick as the contact's default. The
 * contact list and the open, item and answer helpers come from the contact sidebar test, and PHONE
 * adds the telephony feature and both permissions to that device text. The helpers find the picker
 * by its fragment tag, click its rows and buttons, read the next started intent, and query the
 * provider for super-primary numbers.
 */
package com.eldanor.sidebar.util.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.SidebarContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.eldanor.sidebar.ui.SidebarContactTest.CONTACTS;
import static com.eldanor.sidebar.ui.SidebarContactTest.answer;
import static com.eldanor.sidebar.ui.SidebarContactTest.item;
import static com.eldanor.sidebar.ui.SidebarContactTest.open;

@RunWith(RobolectricTestRunner.class)
public class ContactNumberActionsTest {

    /**
     * Tests that drop the grants expect a permission request first, and dropping the feature line
     * gives a message instead of a call.
     */
    private static final String PHONE = CONTACTS + "feature: android.hardware.telephony\n"
            + "grant: android.permission.CALL_PHONE\ngrant: android.permission.WRITE_CONTACTS\n";
    // the list: 0 Alice Smith (default +49 30 1234), 1 Anna Berg, 2 bob Jones (no default), 3 Carla Diaz (primary only)

    private static void doubleTap(SidebarContact activity, int position) {
        // Two clicks in a row make the double tap; the main looper is then idled so posted work,
        // such as showing the picker, runs before the test looks.
        item(activity, position).performClick();
        item(activity, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog picker(SidebarContact activity) {
        // The fragment is looked up again on each call, so after a second double tap this returns
        // the new dialog.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("numberPicker")).getDialog();
    }

    /** The picker's numbers as shown. */
    private static List<String> numbers(AlertDialog picker) {
        // Only the laid-out child rows are read, so a number scrolled out of view would not be
        // listed.
        RecyclerView list = picker.findViewById(R.id.number_picker_list);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.number)).getText().toString());
        return numbers;
    }

    private static void choose(AlertDialog picker, int position, int button) {
        // A negative position clicks no row, so the button is pressed with nothing chosen.
        if (position >= 0) ((RecyclerView) picker.findViewById(R.id.number_picker_list)).getChildAt(position).performClick();
        picker.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String called(SidebarContact activity) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        // Each call takes the next started intent off the shadow's queue and strips the action
        // prefix, giving strings like "CALL tel:…" or "DIAL tel:…"; it returns null when nothing
        // was started.
        return call == null ? null : call.getAction().replace("android.intent.action.", "") + " " + call.getData();
    }

    /** The numbers of the contact that the provider holds as its default (super primary). */
    private static List<String> defaults(SidebarContact activity) {
        List<String> numbers = new ArrayList<>();
        // Only rows flagged super primary for that one contact are selected, so an empty list
        // means no default is stored.
        Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.IS_SUPER_PRIMARY + " = 1 AND " + Phone.DISPLAY_NAME + " = ?", new String[]{"bob Jones"}, null);
        while (cursor.moveToNext()) numbers.add(cursor.getString(0));
        cursor.close();
        return numbers;
    }

    @Test
    public void aDoubleTapCallsTheDefaultNumberOrThePickedOne() {
        SidebarContact activity = open(PHONE);
        doubleTap(activity, 0);
        // Row 0 already has a default, so no picker appears and the number is called directly.
        assertEquals("CALL tel:+49 30 1234", called(activity));

        doubleTap(activity, 2);
        assertEquals("[+1 555 0100, +1 555 0101]", numbers(picker(activity)).toString());
        // The neutral button calls the picked second number but stores nothing, as the empty
        // default list shows.
        choose(picker(activity), 1, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("CALL tel:+1 555 0101", called(activity));
        assertEquals("[]", defaults(activity).toString());

        doubleTap(activity, 2);
        // The positive button calls and also makes the pick the default, so the next double tap
        // calls it without a picker.
        choose(picker(activity), 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("CALL tel:+1 555 0100", called(activity));
        assertEquals("[+1 555 0100]", defaults(activity).toString());
        doubleTap(activity, 2);
        assertEquals("CALL tel:+1 555 0100", called(activity));
    }

    @Test
    public void aPrimaryNumberIsNoDefaultAndNothingChosenOrNoTelephonyShowItsMessage() {
        SidebarContact activity = open(PHONE.replace("feature: android.hardware.telephony\n", ""));
        doubleTap(activity, 3);
        // Row 3 holds only a primary number, yet the picker still opens with that one number.
        assertEquals("[+34 91 000]", numbers(picker(activity)).toString());
        // Pressing the button with no row chosen shows a message and starts no call.
        choose(picker(activity), -1, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.contact_number_picker_nothing_selected), ShadowToast.getTextOfLatestToast());
        assertNull(called(activity));

        // Row 0 has a default, but without the telephony feature the call is refused with a
        // message.
        doubleTap(activity, 0);
        assertEquals(activity.getString(R.string.contact_feature_telephony_missing), ShadowToast.getTextOfLatestToast());
        assertNull(called(activity));
    }

    @Test
    public void aPermissionAskedForIsHandedBackAndTheCallGoesOn() {
        SidebarContact activity = open(CONTACTS + "feature: android.hardware.telephony\n");
        doubleTap(activity, 0);
        // Without CALL_PHONE the tap first asks for it; granting it lets the held call go through.
        answer(activity, true);
        assertEquals("CALL tel:+49 30 1234", called(activity));

        doubleTap(activity, 2);
        choose(picker(activity), 1, DialogInterface.BUTTON_POSITIVE);
        // When the permission is denied, the number is still offered through DIAL, and no default
        // is stored even though the positive button was pressed.
        answer(activity, false);
        assertEquals("DIAL tel:+1 555 0101", called(activity));
        assertEquals("[]", defaults(activity).toString());

        doubleTap(activity, 2);
        choose(picker(activity), 1, DialogInterface.BUTTON_POSITIVE);
        // When it is granted, the call goes on and the pick becomes the default.
        answer(activity, true);
        assertEquals("CALL tel:+1 555 0101", called(activity));
        assertEquals("[+1 555 0101]", defaults(activity).toString());
    }
}
