/*
 * Checks the purchase screen through its billing states. While billing is answering it shows a
 * wait view, and once the main looper idles it shows the price on the button. A purchase that
 * returns nothing leaves premium locked. Unavailable billing hides the button and shows the
 * response in the failure text. A recorded purchase that fails verification unlocks nothing. Up
 * and back both fade the button and finish the screen.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtendedVersionActivityTest {

    /**
     * Set by open() and directly by the first test; visibility() reads from whichever activity was
     * set last.
     */
    private ExtendedVersionActivity activity;

    private ExtendedVersionActivity open() {
        activity = Robolectric.buildActivity(ExtendedVersionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsThePriceAndACancelledPurchaseLeavesPremiumLocked() {
        new Device("").apply();
        ActivityController<ExtendedVersionActivity> controller = Robolectric.buildActivity(ExtendedVersionActivity.class);
        // Only created, not started: the wait view is up and the button invisible until billing
        // answers.
        activity = controller.create().get();
        assertEquals(View.VISIBLE, visibility(R.id.screen_wait));
        assertEquals(View.INVISIBLE, visibility(R.id.billingButton));
        // Starting and idling lets billing answer, which hides the wait view and fills the button
        // with the price.
        controller.start().resume().visible();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(R.id.screen_wait));
        TextView button = activity.findViewById(R.id.billingButton);
        assertEquals("Buy for €2.99", button.getText().toString());

        // The click brings the wait view back; once the looper idles, the purchase returns with no
        // result and no alert, the button returns and premium stays off.
        button.performClick();
        assertEquals(View.VISIBLE, visibility(R.id.screen_wait));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, visibility(R.id.screen_wait));
        assertEquals(View.VISIBLE, visibility(R.id.billingButton));
        assertEquals(View.GONE, visibility(R.id.screen_premium));
        assertFalse(Utils.isPremium(activity));
    }

    @Test
    public void upAndBackFadeTheButtonAndCloseTheScreen() {
        new Device("").apply();
        ExtendedVersionActivity up = open();
        assertTrue((up.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        // Back needs both the down and the up event, because an activity acts on back when the
        // tracked key is released.
        open().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 300 ms lets the fade finish before the screen finishes; afterwards both screens must be
        // finishing with the button invisible.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (ExtendedVersionActivity closed : new ExtendedVersionActivity[]{up, activity}) {
            assertTrue(closed.isFinishing());
            assertEquals(View.INVISIBLE, closed.findViewById(R.id.billingButton).getVisibility());
        }
    }

    @Test
    public void withoutBillingTheButtonHidesAndAnUnverifiedPurchaseUnlocksNothing() {
        new Device("").apply();
        // Makes billing report unavailable, which the screen shows as response 3 in the failure
        // text.
        InAppBillingService.setUnavailable(true);
        open();
        assertEquals(View.GONE, visibility(R.id.billingButton));
        assertEquals(View.GONE, visibility(R.id.screen_wait));
        assertEquals("In-app billing is not available. (response: 3:Billing Unavailable)",
                ((TextView) activity.findViewById(R.id.screen_failure)).getText().toString());

        // reset clears the unavailable flag; the recorded purchase carries a signature that does
        // not verify, so the button stays and premium stays locked.
        InAppBillingService.reset();
        InAppBillingService.recordPurchase("{\"productId\":\"premium\",\"purchaseToken\":\"t\"}", "bm90IHNpZ25lZA==");
        open();
        assertEquals(View.VISIBLE, visibility(R.id.billingButton));
        assertEquals(View.GONE, visibility(R.id.screen_premium));
        assertFalse(Utils.isPremium(activity));
    }
}
