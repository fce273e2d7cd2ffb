/*
 * Checks the sidebar cards on the main screen. Flipping a card's switch stores the choice, starts
 * or stops a service, shows or hides its more button, and moves the activation level. The level
 * text is set by a ProgressAnimator thread, which level() waits for. Stored choices switch cards
 * on at opening. The more menu and the options menu open the matching screens, and the premium
 * switch leads to the purchase screen. Each started intent is taken off its queue in the order the
 * code starts it.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCardsTest {

    /**
     * Grants the overlay permission so the switches show, and settles the device after setup
     * before the test touches the screen.
     */
    private MainActivity open() {
        Device device = new Device("overlay: true").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
        return activity;
    }

    /** Waits for the progress animation's thread, runs what it posted and returns the level shown. */
    private static String level(MainActivity activity) throws InterruptedException {
        // Joins every thread whose class name ends in ProgressAnimator, so the animation has
        // posted all its updates; a thread that already ended returns at once. The looper idle
        // then applies them to the text.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("ProgressAnimator")) thread.join();
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.progressText)).getText().toString();
    }

    /**
     * Each call takes the next started service from the queue, so calls must follow the order the
     * services were started in.
     */
    private static String started(String extra) {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra(extra);
    }

    @Test
    public void theContactSwitchStoresStartsAndStopsItsSidebarAndMovesTheLevel() throws Exception {
        MainActivity activity = open();
        View card = activity.findViewById(R.id.main_contacts);
        card.findViewById(R.id.sidebar_switch).performClick();
        assertTrue(Preferences.getInstance().isContactsSidebarActive(activity));
        assertEquals("contact", started("sidebartype"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.button_more).getVisibility());
        // One active sidebar shows 25%, two show 50% and none 0%, matching 25 points for each
        // active sidebar.
        assertEquals("25%\nactivated", level(activity));

        card.findViewById(R.id.sidebar_switch).performClick();
        assertFalse(Preferences.getInstance().isContactsSidebarActive(activity));
        assertEquals(OverlayAction.STOP.getCode(), started("overlayaction"));
        assertEquals(View.GONE, card.findViewById(R.id.button_more).getVisibility());
        assertEquals("0%\nactivated", level(activity));
    }

    @Test
    public void onOpeningTheStoredSidebarsAreSwitchedOnWithTheirLevel() {
        // The preferences are stored before open(), so the screen reads them when it is created.
        Preferences.getInstance().setAppSidebarActive(RuntimeEnvironment.getApplication(), true);
        Preferences.getInstance().setInfoDashboardActive(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = open();
        int[] cards = {R.id.main_apps, R.id.main_contacts, R.id.main_dashboard};
        boolean[] on = {true, false, true};
        for (int i = 0; i < cards.length; i++) {
            View card = activity.findViewById(cards[i]);
            assertEquals(on[i], ((CompoundButton) card.findViewById(R.id.sidebar_switch)).isChecked());
            assertEquals(on[i] ? View.VISIBLE : View.GONE, card.findViewById(R.id.button_more).getVisibility());
        }
        assertEquals("50%\nactivated", ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
    }

    @Test
    public void theMoreMenuOpensTheHandleAndTheSidebarSettingsOfItsCard() {
        MainActivity activity = open();
        View card = activity.findViewById(R.id.main_dashboard);
        card.findViewById(R.id.sidebar_switch).performClick();
        assertEquals(OverlayAction.START.getCode(), started("overlayaction"));

        // The first popup item starts the handle settings; running that intent opens
        // SettingsSliderActivity with its spinner at position 2 for the dashboard card.
        card.findViewById(R.id.button_more).performClick();
        clickPopupItem(0);
        Intent slider = shadowOf(activity).getNextStartedActivity();
        Spinner type = Robolectric.buildActivity(SettingsSliderActivity.class, slider).setup().get()
                .findViewById(R.id.settings_sidebar_spinner);
        assertEquals(2, type.getSelectedItemPosition());

        card.findViewById(R.id.button_more).performClick();
        // The second item opens SettingsActivity straight at the info sidebar's preference
        // fragment.
        clickPopupItem(1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.InfoSidebarPreferenceFragment.class.getName(),
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }

    @Test
    public void theOptionsMenuAndThePremiumCardOpenTheirScreens() {
        MainActivity activity = open();
        // Parallel arrays: menu item i must start screens[i].
        int[] items = {R.id.action_settings, R.id.action_extended, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, ExtendedVersionActivity.class, AboutAppActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        CompoundButton premium = activity.findViewById(R.id.main_premium).findViewById(R.id.sidebar_switch);
        // Without premium the switch does not stay on, and the click opens the purchase screen
        // instead.
        premium.performClick();
        assertFalse(premium.isChecked());
        assertEquals(ExtendedVersionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static void clickPopupItem(int position) {
        // Idling first lets the popup's window be added. The newest entry in WindowManagerGlobal's
        // private mViews list is then the popup, and first children are followed down until the
        // ListView; each level must be a ViewGroup on that path. The position is passed as the
        // item id too.
        ShadowLooper.idleMainLooper();
        List<View> windows = (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View view = windows.get(windows.size() - 1);
        while (!(view instanceof ListView)) view = ((ViewGroup) view).getChildAt(0);
        ((ListView) view).performItemClick(((ListView) view).getChildAt(position), position, position);
    }
}
