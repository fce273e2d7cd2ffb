/*
 * Checks the rating prompt on the main screen: when it is shown, where each answer leads, and what
 * gets stored. open resets the default preferences, backdates the install time, raises the ALL
 * launch count and can store an earlier answer before MainActivity is built. The activity field is
 * then used by click, which presses buttons in order and returns the prompt's title. decision
 * reads the stored answer back. The handler lines passed to Device decide which app, if any, can
 * open the store, the mail or the web page.
 */
package com.eldanor.sidebar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateAnReviewUtilTest {

    /**
     * One day in milliseconds is 86,400,000.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /** Opens the main screen: installed that many days ago, the sidebars opened that often, that answer stored. */
    private View open(String deviceText, long days, int launches, UserResponse answer) {
        new Device("overlay: true\n" + deviceText).apply();
        // Clearing wipes any count or answer left by an earlier open() in the same test, and it
        // happens before the new values are written.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        if (answer != null) Preferences.getInstance().setStringPref(app, "rate_app_user_decision", answer.getValue());
        // The install time is moved back by days times DAY; for example, 5 days puts it
        // 432,000,000 ms in the past.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * DAY;
        for (int i = 0; i < launches; i++) Preferences.getInstance().incrementLaunchCount(app, SidebarType.ALL);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.findViewById(R.id.main_rating);
    }

    /**
     * With no buttons given, click only reads the current title.
     */
    private String click(int... buttons) {
        for (int button : buttons) activity.findViewById(button).performClick();
        return ((TextView) activity.findViewById(R.id.rate_title)).getText().toString();
    }

    private String decision() {
        return Preferences.getInstance().getStringPref(app, "rate_app_user_decision", null);
    }

    @Test
    public void enjoyingUsersAreAskedForAStoreRatingAndTheStorePageOpens() {
        // Five days and 30 launches are enough for the prompt to show, and there is an app that
        // can open the market link.
        View prompt = open("handler: android.intent.action.VIEW | market | com.android.vending", 5, 30, null);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(activity.getString(R.string.rate_initial_title), click());
        // Yes on the first question leads to the store question, and yes there opens the market
        // page and stores USER_RATED.
        assertEquals(activity.getString(R.string.rate_store_title), click(R.id.button_yes));
        click(R.id.button_yes);
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals("market://details?id=com.eldanor.sidebar", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(UserResponse.USER_RATED.getValue(), decision());

        // A fresh main screen reads the stored decision and keeps the prompt hidden.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, again.findViewById(R.id.main_rating).getVisibility());
    }

    @Test
    public void theOtherAnswersAreStoredAndLeadToTheMailTheWebStoreOrNothing() {
        open("handler: android.intent.action.SENDTO | mailto | org.example.mail", 6, 31, null);
        // No on the first question leads to the feedback question, and yes there starts a mail to
        // the contact address and also stores USER_RATED.
        assertEquals(activity.getString(R.string.rate_feedback_title), click(R.id.button_no));
        click(R.id.button_yes);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.about_contact_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(UserResponse.USER_RATED.getValue(), decision());

        // without a store app the store's web page opens
        open("handler: android.intent.action.VIEW | https | org.example.browser", 6, 30, null);
        // With checks turned on, starting an intent that nothing resolves fails, so the market
        // link cannot open and the https store page is started in its place.
        shadowOf(app).checkActivities(true);
        click(R.id.button_yes, R.id.button_yes);
        assertEquals("https://play.google.com/store/apps/details?id=com.eldanor.sidebar",
                shadowOf(app).getNextStartedActivity().getDataString());

        // yes then no, and no then no, both store NEVER_WANTS_TO_RATE; Clear stores CANCELED; none
        // of these starts an activity.
        int[][] answers = {{R.id.button_yes, R.id.button_no}, {R.id.button_no, R.id.button_no}, {R.id.buttonClear}};
        UserResponse[] stored = {UserResponse.USER_NEVER_WANTS_TO_RATE, UserResponse.USER_NEVER_WANTS_TO_RATE,
                UserResponse.USER_CANCELED};
        for (int i = 0; i < answers.length; i++) {
            View prompt = open("", 6, 30, null);
            click(answers[i]);
            assertEquals(View.GONE, prompt.getVisibility());
            assertEquals(stored[i].getValue(), decision());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void notShownWhenInstalledTooRecentlyUsedTooLittleOrAlreadyAnswered() {
        // Four days falls short even with 40 launches, and 29 launches fall short even after ten
        // days, so both limits must be met.
        assertEquals(View.GONE, open("", 4, 40, null).getVisibility());
        assertEquals(View.GONE, open("", 10, 29, null).getVisibility());
        // A stored CANCELED hides the prompt, but WANTS_TO_RATE_LATER lets it show again.
        assertEquals(View.GONE, open("", 10, 40, UserResponse.USER_CANCELED).getVisibility());
        assertEquals(View.VISIBLE, open("", 10, 40, UserResponse.USER_WANTS_TO_RATE_LATER).getVisibility());
    }
}
