/*
 * Tests the contact sidebar on a device described in text. A "grant:" line gives a permission, and
 * each "contact:" line gives a name, flags such as starred, photo or hidden, and phone numbers.
 * The loaders query on the support library's own executor, so idle alternates between waiting for
 * that pool and running the main looper. The tests cover the list and its letter bar, search, the
 * favourites filter and its persistence, and resizing. They also cover taps that start intents,
 * the missing-permission path, and the preference for showing names.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SidebarContactTest {

    /**
     * The hidden contact is starred but never listed. Ordering ignores case, giving Alice, Anna,
     * bob, Carla, and the add row follows, making five rows in all.
     */
    public static final String CONTACTS = "grant: android.permission.READ_CONTACTS\n"
            + "contact: bob Jones | +1 555 0100 home, +1 555 0101 mobile, +1 555 0100 work\n"
            + "contact: Alice Smith | starred | photo | +49 30 1234 mobile default, +49 170 555 work\n"
            + "contact: Carla Diaz | photo | starred | +34 91 000 work primary\n"
            + "contact: Hidden Person | hidden | starred | +1 000\n"
            + "contact: Anna Berg\n";

    /** Runs the main looper until the loaders' queries, on the support library's threads, are in. */
    public static void idle() {
        try {
            // The private static executor of ModernAsyncTask is read by reflection. A missing
            // class or field ends the test with an IllegalStateException.
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
            // Ten rounds are run because a finished query can post work that starts another load.
            // Each round waits up to 10 s for the pool to have no active task and an empty queue,
            // then idles the main looper. Reaching the deadline ends the wait without an error.
            for (int round = 0; round < 10; round++) {
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                while ((loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) && System.nanoTime() < end) Thread.yield();
                ShadowLooper.idleMainLooper();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static SidebarContact open(String deviceText) {
        new Device(deviceText).apply();
        SidebarContact activity = Robolectric.buildActivity(SidebarContact.class).setup().get();
        idle();
        return activity;
    }

    /** The listed names in order, "+" for the add row. */
    public static List<String> names(SidebarContact activity) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // The add row is recognised by its visible contact_add view, not by its position.
            boolean add = item.findViewById(R.id.contact_add).getVisibility() == View.VISIBLE;
            names.add(add ? "+" : ((TextView) item.findViewById(R.id.contact_name)).getText().toString());
        }
        return names;
    }

    public static View item(SidebarContact activity, int position) {
        // getChildAt indexes attached children, which matches adapter positions only while the
        // list sits at its top.
        return ((RecyclerView) activity.findViewById(R.id.list_view)).getChildAt(position);
    }

    /** The user answers the permission request that the activity started last. */
    public static void answer(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested permission, all granted or all denied. On grant, the shadow
        // application also holds the permissions, so later permission checks in the activity
        // succeed.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static void touch(View view, int action, float x, float y) {
        // Only DOWN and UP are sent, with zero times, so the handle sees no MOVE between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void listsTheVisibleContactsAndSearchesFiltersScrollsAndResizes() {
        StringBuilder many = new StringBuilder(CONTACTS);
        // Two contacts for each letter from C to Z make the list long enough to scroll.
        for (char c = 'C'; c <= 'Z'; c++) many.append("contact: ").append(c).append(" One\ncontact: ").append(c).append(" Two\n");
        SidebarContact activity = open(many.toString());
        assertEquals("[Alice Smith, Anna Berg, bob Jones]", names(activity).subList(0, 3).toString());
        // Alice has a photo and Anna has none.
        assertNotNull(((ImageView) item(activity, 0).findViewById(R.id.contact_image)).getDrawable());
        assertNull(((ImageView) item(activity, 1).findViewById(R.id.contact_image)).getDrawable());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.contact_sidebar_icon_size_small),
                item(activity, 0).findViewById(R.id.contact_image).getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.infoText).getVisibility());

        // the letter bar: F scrolls the row of "F One", the first contact with F, to the top
        ViewGroup letters = activity.findViewById(R.id.shortcut_inner_border);
        View f = letters.getChildAt(6);
        assertEquals("F", ((TextView) f.findViewById(R.id.shortcut)).getText());
        touch(activity.findViewById(R.id.shortcut_container), MotionEvent.ACTION_DOWN, f.getLeft() + 1,
                letters.getTop() + f.getTop() + f.getHeight() / 2f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Sorted, "C One" and "C Two" come before Carla because a space sorts before a letter,
        // which places E Two at 9 and F One at 10. With rows of three, F One's row starts at 9,
        // with E Two.
        assertEquals("[E Two, F One, F Two]", names(activity).subList(0, 3).toString());

        ((EditText) activity.findViewById(R.id.general_search)).setText("an");
        idle();
        // Only Anna matches "an", and the add row stays at the end of the filtered list.
        assertEquals("[Anna Berg, +]", names(activity).toString());

        ((EditText) activity.findViewById(R.id.general_search)).setText("");
        activity.findViewById(R.id.contact_star).performClick();
        idle();
        // Starred and not hidden leaves Alice and Carla. The second click turns the filter off
        // again.
        assertEquals("[Alice Smith, Carla Diaz, +]", names(activity).toString());
        activity.findViewById(R.id.contact_star).performClick();
        idle();
        assertEquals("Anna Berg", names(activity).get(1));

        // dragging the handle 40 px inwards narrows the (right-hand) sidebar and stores the width
        View sidebar = activity.findViewById(R.id.sidebar), handle = activity.findViewById(R.id.button_resize);
        int width = sidebar.getWidth();
        touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(handle, MotionEvent.ACTION_UP, 50, 10);
        // The finger moves from x 10 to x 50, so the right-hand sidebar loses 40 px, and that
        // width is what is stored.
        assertEquals(width - 40, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_contact_sidebar_width", -1));
    }

    @Test
    public void aTapOpensTheQuickContactCardAndAddOpensTheEditor() {
        SidebarContact activity = open(CONTACTS);
        item(activity, 0).performClick();
        // The card opens only after 300 ms of idling. Its lookup URI must match the id and key the
        // device text gave Alice.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(2, "0r2-AliceSmith"), card.getData());

        // Index 4 is the add row (Alice, Anna, bob, Carla, +). Both it and the menu's add start an
        // insert for a raw contact, and the two intents are compared by their string form.
        item(activity, 4).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
        assertEquals(add.toString(), shadowOf(activity).getNextStartedActivity().toString());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutReadContactsTheInfoShowsAndTappingItAsksAgainUntilGranted() {
        // Without the grant line the list stays empty and the info text shows. A denial keeps it
        // shown, tapping it asks again, and a grant loads all five rows.
        SidebarContact activity = open(CONTACTS.replace("grant: android.permission.READ_CONTACTS\n", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoText).getVisibility());
        assertEquals(0, names(activity).size());
        answer(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoText).getVisibility());
        activity.findViewById(R.id.infoText).performClick();
        answer(activity, true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.infoText).getVisibility());
        assertEquals(5, names(activity).size());
    }

    @Test
    public void theNamePreferenceShowsNamesAlwaysOnlyWithoutAPhotoOrNever() {
        // With "0" the name shows only when there is no photo, and with "-1" it never shows. Item
        // 0 is Alice, who has a photo, and item 1 is Anna, who has none.
        for (String mode : new String[]{"0", "-1"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_contact_show_name", mode).commit();
            SidebarContact activity = open(CONTACTS);
            int withPhoto = item(activity, 0).findViewById(R.id.contact_name).getVisibility();
            int withoutPhoto = item(activity, 1).findViewById(R.id.contact_name).getVisibility();
            assertEquals(mode, View.GONE, withPhoto);
            assertEquals(mode, mode.equals("0") ? View.VISIBLE : View.GONE, withoutPhoto);
        }
    }

    @Test
    public void theFavouritesFilterIsKeptForTheNextStartAndCombinesWithTheSearch() {
        SidebarContact activity = open(CONTACTS);
        activity.findViewById(R.id.contact_star).performClick();
        activity.finish();
        // The favourites filter is set, the activity finished, and a new one started, which must
        // come up with the filter still on.
        activity = Robolectric.buildActivity(SidebarContact.class).setup().get();
        idle();
        assertEquals("[Alice Smith, Carla Diaz, +]", names(activity).toString());
        ((EditText) activity.findViewById(R.id.general_search)).setText("ar");
        idle();
        // The search applies within the favourites: "ar" keeps Carla but not Alice Smith.
        assertEquals("[Carla Diaz, +]", names(activity).toString());
    }
}
