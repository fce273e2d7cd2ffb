/*
 * Tests the info dashboard, a list of widget cards set up from "widget: TYPE" lines in the device
 * text. open applies a device, and reopen builds a fresh SidebarInfo over the same device, so the
 * stored cards can be checked after every change. cards renders each card as its title plus
 * "+menu" or "+handle" for whichever control shows. removeCard and clickUndo drive the card's
 * popup menu and the snackbar action. The tests cover adding through SidebarInfoWidgetSelection,
 * removal with undo, swiping, the empty state, drag reordering and the selection list's rows.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.SidebarInfoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SidebarInfoTest {

    /**
     * Kept so that reopen and the helpers settle the same device that open applied.
     */
    private Device device;

    private SidebarInfo open(String deviceText) {
        device = new Device(deviceText).apply();
        return reopen();
    }

    private SidebarInfo reopen() {
        SidebarInfo activity = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        device.settleAndWait();
        return activity;
    }

    /** The cards' titles in the order they show, "+menu" or "+handle" after each as it shows. */
    private static List<String> cards(SidebarInfo activity) {
        RecyclerView list = activity.findViewById(R.id.widget_container);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Titles show with underscores as spaces and in upper case, so SYSTEM_INFO reads
            // "SYSTEM INFO".
            cards.add(((TextView) card.findViewById(R.id.widget_type)).getText()
                    + (card.findViewById(R.id.widget_button_menu).isShown() ? "+menu" : "")
                    + (card.findViewById(R.id.widget_reorder).isShown() ? "+handle" : ""));
        }
        return cards;
    }

    private void removeCard(SidebarInfo activity, int index) {
        RecyclerView list = activity.findViewById(R.id.widget_container);
        list.getChildAt(index).findViewById(R.id.widget_button_menu).performClick();
        // The shadow's listener is called directly with the remove item, in place of a click on
        // the shown popup.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_widget_remove));
        device.settleAndWait();
    }

    private void clickUndo(SidebarInfo activity) {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        device.settleAndWait();
    }

    @Test
    public void theDashboardShowsItsWidgetsAddsRemovesAndRestoresThem() {
        SidebarInfo activity = open("widget: CALENDAR\nwidget: SYSTEM_INFO");
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu]", cards(activity).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.infoText).getVisibility());

        // the add item opens the widget selection; its add button of "Recent media" returns that type
        shadowOf(activity).clickMenuItem(R.id.action_add_widget);
        // The selection was started for a result, so the request is kept to deliver that result
        // back below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SidebarInfoWidgetSelection.class.getName(), request.getComponent().getClassName());
        SidebarInfoWidgetSelection selection = Robolectric.buildActivity(SidebarInfoWidgetSelection.class, request).setup().get();
        RecyclerView types = selection.findViewById(R.id.my_recycler_view);
        // Position 2 is "Recent media", and it is scrolled to so that its view holder exists.
        types.scrollToPosition(2);
        device.settleAndWait();
        types.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.addWidget).performClick();
        assertTrue(selection.isFinishing());
        // Registered only after the selection finished, the observer records just the insert that
        // the result causes.
        List<Integer> inserted = new ArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.widget_container)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        inserted.add(positionStart);
                    }
                });
        shadowOf(activity).receiveResult(request, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        device.settleAndWait();
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        // The new card arrives as one insertion at position 2, the end of the list.
        assertEquals("[2]", inserted.toString());

        // the menu's remove takes the first off, the snackbar's undo puts it back first
        removeCard(activity, 0);
        assertEquals("[SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        clickUndo(activity);
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        activity = reopen();
        // A reopen shows the undone removal was also reverted in storage.
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());

        // a row swiped away leaves the dashboard and its store
        ((SidebarInfoAdapter) ((RecyclerView) activity.findViewById(R.id.widget_container)).getAdapter()).onItemSwiped(0);
        device.settleAndWait();
        assertEquals("[SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        assertEquals("[SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(reopen()).toString());
    }

    @Test
    public void undoPutsAMiddleWidgetBackInPlaceAndWithoutWidgetsTheInfoTextShows() {
        SidebarInfo activity = open("widget: SYSTEM_INFO\nwidget: CALENDAR\nwidget: RECENT_MEDIA");
        removeCard(activity, 1);
        assertEquals("[SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        clickUndo(activity);
        assertEquals("[SYSTEM INFO+menu, CALENDAR+menu, RECENT MEDIA+menu]", cards(activity).toString());

        activity = reopen();
        assertEquals("[SYSTEM INFO+menu, CALENDAR+menu, RECENT MEDIA+menu]", cards(activity).toString());
        // Each removal shifts the rest up, so index 0 three times empties the list. The list turns
        // INVISIBLE, not GONE.
        for (int i = 0; i < 3; i++) removeCard(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoText).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.widget_container).getVisibility());
        assertEquals(View.VISIBLE, reopen().findViewById(R.id.infoText).getVisibility());
    }

    @Test
    public void inReorderModeDraggingAHandleReordersTheWidgetsAndTheOrderIsKept() {
        SidebarInfo activity = open("widget: SYSTEM_INFO\nwidget: CALENDAR\nwidget: RECENT_MEDIA");
        shadowOf(activity).clickMenuItem(R.id.action_sort_widget);
        device.settleAndWait();
        assertEquals("[SYSTEM INFO+handle, CALENDAR+handle, RECENT MEDIA+handle]", cards(activity).toString());

        // the first card's handle is dragged below the second card
        RecyclerView list = activity.findViewById(R.id.widget_container);
        View handle = list.getChildAt(0).findViewById(R.id.widget_reorder_icon);
        int[] listAt = new int[2], handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        // Window positions are subtracted to get the handle's centre in the list's own
        // coordinates, which is what list.dispatchTouchEvent expects.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f, y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        // The drag goes 1 px past the second card's bottom. For example, bottoms 300 and 600 give
        // dy 301.
        float dy = list.getChildAt(1).getBottom() - list.getChildAt(0).getBottom() + 1;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The two MOVE steps, halfway and then all the way, let the drag helper follow the finger
        // before it lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        device.settleAndWait();
        assertEquals("[CALENDAR+handle, SYSTEM INFO+handle, RECENT MEDIA+handle]", cards(activity).toString());

        // Leaving sort mode brings back each card's menu in the new order, and a reopen shows that
        // order was stored.
        shadowOf(activity).clickMenuItem(R.id.action_sort_widget);
        device.settleAndWait();
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(activity).toString());
        assertEquals("[CALENDAR+menu, SYSTEM INFO+menu, RECENT MEDIA+menu]", cards(reopen()).toString());
    }

    @Test
    public void theSelectionChecksTheTypesOnTheDashboardAndItsLastRowAsksForAWidgetByMail() {
        open("widget: CALENDAR\nwidget: RECENT_MEDIA");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // A mail activity with a SENDTO mailto filter is registered so that the last row's intent
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, mailto);

        SidebarInfoWidgetSelection selection = Robolectric.buildActivity(SidebarInfoWidgetSelection.class).setup().get();
        RecyclerView types = selection.findViewById(R.id.my_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Each position is scrolled to before its holder is read, because only attached
            // holders are returned.
            types.scrollToPosition(i);
            device.settleAndWait();
            View row = types.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.widgetPreviewHeader)).getText()
                    + (row.findViewById(R.id.imageCheck).isShown() ? "+check" : "")
                    + (row.findViewById(R.id.addWidget).isShown() ? "+add" : ""));
            if (i == 5) row.findViewById(R.id.widgetPreviewDescription).performClick();
        }
        // Types already on the dashboard show a check and the others an add button. The last row
        // shows neither.
        assertEquals("[System info+add, Calendar+check, Recent media+check, Favourite contacts+add, Cinema+add, More widgets]",
                rows.toString());
        Intent request = shadowOf(selection).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:", request.getAction() + " " + request.getDataString());
    }
}
