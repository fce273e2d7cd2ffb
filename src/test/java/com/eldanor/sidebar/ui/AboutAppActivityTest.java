package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void aboutShowsTheVersionAndThisYearsCopyrightAndOpensTheCredits() {
        new Device("").apply();
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("1.0", activity.findPreference("pref_about_version").getSummary());
        // The expected year is read from the clock at run time, so the check holds in any year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " The Sidebar authors",
                activity.findPreference("pref_about_copyright").getSummary());

        ListView list = activity.getListView();
        // The third row (position 2, id 2) is the credits entry; the started activity is looked up
        // in the application's record.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(CreditsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creditsListTheLibrariesOpenTheirPagesAndTheLicences() throws Exception {
        new Device("").apply();
        CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        RecyclerView credits = activity.findViewById(R.id.credits_list);
        // Eight library entries; getChildAt(2) relies on setup having laid out at least three
        // rows.
        assertEquals(8, credits.getAdapter().getItemCount());
        assertEquals("Joda-Time", ((TextView) credits.getChildAt(2).findViewById(R.id.credits_title)).getText());
        credits.getChildAt(2).findViewById(R.id.credits_card_view).performClick();
        // Tapping a card starts an activity whose data is that library's project page.
        assertEquals("https://github.com/JodaOrg/joda-time", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.credits_intro).performClick();
        // Idling the main looper runs what the tap posted before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The licences page is the first child of the dialog's custom frame.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream licences = activity.getAssets().open("open_source_licenses.html")) {
            // read() returns -1 at end of stream, so this shows the asset exists and has at least
            // one byte.
            assertTrue(licences.read() >= 0);
        }
    }
}
