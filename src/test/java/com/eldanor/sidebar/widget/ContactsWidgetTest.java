/*
 * Robolectric tests of the favourite-contacts widget, on a device holding SidebarContactTest's
 * contacts plus Dora and Emil. open() writes a FAVORITE_CONTACT widget and its stored contact ids
 * directly into the app's storage, then starts SidebarInfo. names() reads the widget's rows back.
 * The selection dialog is reached through its DialogFragment tag, either from the add slot or from
 * the widget menu. To check what was saved, a test finishes the activity, applies the device again
 * and starts a fresh one.
 */
package com.eldanor.sidebar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.ItemStore;
import com.eldanor.sidebar.database2.WidgetDao;
import com.eldanor.sidebar.favorite.FavoriteContactsRecyclerAdapter;
import com.eldanor.sidebar.lists.types.WidgetType;
import com.eldanor.sidebar.ui.SidebarContactTest;
import com.eldanor.sidebar.ui.SidebarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsWidgetTest {

    // contact ids: 1 bob Jones, 2 Alice Smith, 3 Carla Diaz, 4 Hidden Person, 5 Anna Berg, 6 Dora, 7 Emil
    private static final String DEVICE = SidebarContactTest.CONTACTS + "contact: Dora\ncontact: Emil\n";

    /** A dashboard holding a favourite contacts widget with these contact ids stored, in turn. */
    private static SidebarInfo open(String... ids) {
        // The device is applied first, then the widget row and its items are written, all before
        // start(), so the widget reads them on its first load.
        new Device(DEVICE).apply();
        WidgetDao widgets = new WidgetDao(RuntimeEnvironment.getApplication());
        widgets.open();
        // The new widget's id ties the favourite_contacts items to this widget.
        int widget = widgets.addWidget(WidgetType.FAVORITE_CONTACT).getId();
        widgets.close();
        // The array index is the stored position: open("3", "2") stores Carla at 0 and Alice at 1.
        for (int i = 0; i < ids.length; i++)
            ItemStore.getInstance(RuntimeEnvironment.getApplication()).addItem(widget, "favorite_contacts", ids[i], i);
        return start();
    }

    private static SidebarInfo start() {
        // Each start builds a new SidebarInfo through setup() and runs SidebarContactTest.idle()
        // before any row is read.
        SidebarInfo activity = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        SidebarContactTest.idle();
        return activity;
    }

    private static RecyclerView favourites(SidebarInfo activity) {
        return activity.findViewById(R.id.list);
    }

    /** The widget's names in order, "+" for the add slot. */
    private static List<String> names(SidebarInfo activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < favourites(activity).getChildCount(); i++) {
            TextView name = favourites(activity).getChildAt(i).findViewById(R.id.contact_name);
            // The add slot keeps its name view hidden, so it is recorded as "+".
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "+");
        }
        return names;
    }

    private static AlertDialog selection(SidebarInfo activity) {
        SidebarContactTest.idle();
        // idle() runs first so that a shown DialogFragment has been added and can be found by the
        // "ContactsWidget" tag.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ContactsWidget")).getDialog();
    }

    private static AlertDialog selectFromTheMenu(SidebarInfo activity) {
        activity.findViewById(R.id.widget_button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item of id 1, the entry that opens the
        // selection.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        return selection(activity);
    }

    /** The selection's row for that name. */
    private static View row(AlertDialog selection, String name) {
        // The selection shows either a list or a grid, and whichever one is visible is searched.
        AbsListView rows = selection.findViewById(R.id.list).getVisibility() == View.VISIBLE
                ? (AbsListView) selection.findViewById(R.id.list) : (AbsListView) selection.findViewById(R.id.grid);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.contact_name)).getText().toString())) return rows.getChildAt(i);
        throw new AssertionError(name);
    }

    @Test
    public void favouritesArePickedShownReorderedAndOpened() {
        SidebarInfo activity = open("3", "2");
        assertEquals("[Carla Diaz, Alice Smith, +]", names(activity).toString());

        // Child 2 is the add slot after Carla and Alice.
        favourites(activity).getChildAt(2).performClick();
        AlertDialog selection = selection(activity);
        // Favourites that are already stored come up checked.
        assertTrue(((CheckBox) row(selection, "Carla Diaz").findViewById(R.id.checkBox)).isChecked());
        row(selection, "bob Jones").performClick();
        selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SidebarContactTest.idle();
        assertEquals("[Carla Diaz, Alice Smith, bob Jones, +]", names(activity).toString());

        // a drag of Carla to the end
        ((FavoriteContactsRecyclerAdapter) favourites(activity).getAdapter()).onItemMoved(0, 2);
        activity.finish();
        new Device(DEVICE).apply();
        activity = start();
        assertEquals("[Alice Smith, bob Jones, Carla Diaz, +]", names(activity).toString());

        favourites(activity).getChildAt(1).performClick();
        // Child 1 is now bob Jones, so the quick-contact card opens for contact id 1 with his
        // lookup key.
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, card.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "0r1-bobJones"), card.getData());

        // a favourite swiped away is gone, also at the next start
        ((FavoriteContactsRecyclerAdapter) favourites(activity).getAdapter()).onItemSwiped(0);
        SidebarContactTest.idle();
        assertEquals("[bob Jones, Carla Diaz, +]", names(activity).toString());
        activity.finish();
        new Device(DEVICE).apply();
        assertEquals("[bob Jones, Carla Diaz, +]", names(start()).toString());
    }

    @Test
    public void theSelectionKeepsItsLayoutAndStopsAtFiveFavouritesWithoutPremium() {
        // Five stored favourites reach the limit without premium, so the counter reads 5 of 5.
        SidebarInfo activity = open("1", "2", "3", "5", "6");
        AlertDialog selection = selectFromTheMenu(activity);
        assertEquals("5 of 5 chosen", ((TextView) selection.findViewById(R.id.contactSelectionInfo)).getText().toString());
        // A sixth pick is refused: Emil stays unchecked, and the go-pro dialog names the limit of
        // 5.
        row(selection, "Emil").performClick();
        assertFalse(((CheckBox) row(selection, "Emil").findViewById(R.id.checkBox)).isChecked());
        assertEquals(activity.getString(R.string.widget_fav_contact_go_pro, "5"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Unchecking Alice frees a slot. After the filter tap and saving, the next selection opens
        // with its grid visible.
        row(selection, "Alice Smith").performClick();
        selection.findViewById(R.id.contactSelectionFilter).performClick();
        selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SidebarContactTest.idle();
        // Only the first four names are compared; with Alice removed, bob, Carla, Anna and Dora
        // remain in stored order.
        assertEquals("[bob Jones, Carla Diaz, Anna Berg, Dora]", names(activity).subList(0, 4).toString());
        assertEquals(View.VISIBLE, selectFromTheMenu(activity).findViewById(R.id.grid).getVisibility());
    }
}
