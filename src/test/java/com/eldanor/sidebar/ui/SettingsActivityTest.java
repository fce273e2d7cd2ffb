/*
 * Drives the settings screen under Robolectric and checks that each preference it touches reaches
 * the stored values. It opens the header list, follows the first header into the general page, and
 * then toggles or slides that page's preferences. Each result is checked through Preferences, the
 * overlay service's foreground state and the GoogleAnalytics singleton. A second activity,
 * launched straight into the contact list page with no headers, checks that a list preference's
 * summary tracks the chosen entry. The click helper turns a preference key into a real list-row
 * click, so the preference's own click handling runs.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.services.OverlayService;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Finds the preference's adapter position by walking the list until the item is the very same
     * Preference object, compared by identity. The key must be present on the page, because the
     * loop has no other stop.
     */
    private static View click(PreferenceFragment page, String key) {
        ListView list = page.getListView();
        Preference preference = page.findPreference(key);
        int i = 0;
        while (list.getItemAtPosition(i) != preference) i++;
        // getChildAt counts only attached rows, so the adapter position is shifted by the first
        // visible one. For example, position 5 with first visible 2 gives child 3.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        list.performItemClick(row, i, i);
        // Idling runs posted work, such as a preference dialog being shown, before the caller
        // inspects anything. The row is returned so callers can reach widgets inside it.
        ShadowLooper.idleMainLooper();
        return row;
    }

    @Test
    public void theHeadersTheGeneralPageAndTheListPagesStoreTheirValues() {
        Device device = new Device("overlay: true").apply();
        Preferences prefs = Preferences.getInstance();
        // The app sidebar is marked active before the activity starts, so the overlay service can
        // be fetched below with a foreground notification already set.
        prefs.setAppSidebarActive(RuntimeEnvironment.getApplication(), true);

        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView headerList = headers.getListView();
        // Four headers are expected. Settling after the click lets the fragment transaction finish
        // before getFragments is read.
        assertEquals(4, headerList.getCount());
        headerList.performItemClick(headerList.getChildAt(0), 0, 0);
        device.settle();

        // general: the notification switch refreshes the overlay's notification
        PreferenceFragment general = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertTrue(general instanceof SettingsActivity.GeneralPreferenceFragment);
        OverlayService overlay = device.service(OverlayService.class);
        // The notification must be present first, so that the switch's effect (the service leaving
        // the foreground) can be observed.
        assertNotNull(shadowOf(overlay).getLastForegroundNotification());
        click(general, "pref_show_notification");
        device.settle();
        assertFalse(prefs.isNotificationShown(overlay));
        assertTrue(shadowOf(overlay).isForegroundStopped());

        click(general, "pref_use_google_analytics");
        assertTrue(GoogleAnalytics.getInstance(overlay).getAppOptOut());

        SeekBar dim = click(general, "pref_general_dim_background").findViewById(R.id.pref_seekbar);
        // The thumb starts at the left padding and ends three quarters along the track, which is
        // the width less both paddings. For example, width 200 with paddings 16 gives 16 + 168 * 3
        // / 4 = 142.
        float start = dim.getPaddingLeft(), end = start + (dim.getWidth() - start - dim.getPaddingRight()) * 3 / 4;
        long time = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP share one down time, so the bar reads them as a single drag. A y of 5
        // keeps the touch inside the bar.
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start, 5, 0));
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, end, 5, 0));
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, end, 5, 0));
        assertEquals(75, prefs.getDimBackground(overlay));

        // a list page: the summary follows the chosen value
        Intent intent = new Intent(overlay, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.ContactSidebarPreferenceFragment.class.getName());
        // EXTRA_NO_HEADERS with EXTRA_SHOW_FRAGMENT makes PreferenceActivity open directly on the
        // named fragment.
        PreferenceFragment contact = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, intent).setup()
                .get().getFragmentManager().getFragments().get(0);
        ListPreference theme = (ListPreference) contact.findPreference("pref_sidebar_contact_theme");
        // With nothing chosen yet, the summary shows the first entry.
        assertEquals(theme.getEntries()[0], theme.getSummary());
        click(contact, "pref_sidebar_contact_theme");
        ListView choices = ((AlertDialog) theme.getDialog()).getListView();
        // Clicking index 1 in the preference's dialog picks the second entry. The looper is idled
        // so the value change reaches the summary.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(theme.getEntries()[1], theme.getSummary());
        // Any theme other than the first counts as not the default.
        assertFalse(prefs.isContactThemeDefault(overlay));
    }
}
