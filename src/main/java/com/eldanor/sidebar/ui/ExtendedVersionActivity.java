/*
 * Shows the premium upgrade screen and runs its in-app billing flow through IabHelper. onCreate
 * builds the helper and starts setup behind a wait screen. A successful setup registers a
 * PurchaseReceiver for purchase-update broadcasts and queries the inventory for the "premium" SKU;
 * the inventory listener sets premiumUnlocked and the button's price label. A button click
 * launches the purchase flow, whose result comes back through onActivityResult into the helper and
 * then to purchaseListener. showStatus reads premiumUnlocked and showBillingButton to choose which
 * views are visible, and onDestroy disposes the helper and nulls it, which the listeners check to
 * ignore late results.
 */
package com.eldanor.sidebar.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.billing.BillingSecurity;
import com.eldanor.sidebar.util.billing.IabHelper;
import com.eldanor.sidebar.util.billing.IabResult;
import com.eldanor.sidebar.util.billing.Inventory;
import com.eldanor.sidebar.util.billing.Purchase;
import com.eldanor.sidebar.util.billing.PurchaseReceiver;
import com.eldanor.sidebar.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class ExtendedVersionActivity extends AppCompatActivity implements PurchaseReceiver.BillingListener {

	private IabHelper billingHelper;
	private PurchaseReceiver purchaseReceiver;
	private Button billingButton;
	/**
	 * The latest premium purchase seen, set either from the inventory query or from a finished
	 * purchase.
	 */
	private Purchase premiumPurchase;
	/**
	 * Status line that is visible only while it holds non-empty text; see showStatus.
	 */
	TextView failureText;

	// billing state
	private boolean premiumUnlocked = false;
	/**
	 * Cleared only when helper setup fails, which keeps the purchase button hidden even for a user
	 * who is not premium.
	 */
	private boolean showBillingButton = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_extended);

		billingButton = (Button) findViewById(R.id.billingButton);
		// Kept invisible until showStatus decides its visibility after setup or after the
		// inventory query.
		billingButton.setVisibility(View.INVISIBLE);

		failureText = (TextView) findViewById(R.id.screen_failure);
		failureText.setVisibility(View.GONE);

		// The key handed to the helper is the config value after Utils.xorString with the argument
		// 2.
		String key = Utils.getConfigValue(this, "");
		key = Utils.xorString(key, 2);
		billingHelper = new IabHelper(this);
		billingHelper.setPublicKey(key);
		billingHelper.enableDebugLogging(false);
		// The wait screen stays up until a setup or inventory callback calls
		// showWaitScreen(false).
		showWaitScreen(true);

		AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);

		billingHelper.startSetup(new IabHelper.SetupListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.

					// hide the billing button
					showBillingButton = false;

					// The helper's message goes into failureText; because showBillingButton is now
					// false, showStatus also hides the button.
					String message = result.getMessage();
					showStatus(message);
					showWaitScreen(false);
					return;
				}

				// The helper has been disposed
				if (billingHelper == null) {
					queryPremiumState();
					showWaitScreen(false);
				} else {

					// The receiver calls onPurchasesChanged when a purchase-update broadcast
					// arrives, which re-runs the inventory query.
					purchaseReceiver = new PurchaseReceiver(
							ExtendedVersionActivity.this);
					IntentFilter filter = new IntentFilter(
							"com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(purchaseReceiver, filter);

					List<String> skuList = new ArrayList<>();
					skuList.add("premium");

					// The wait screen stays visible until inventoryListener handles this result.
					billingHelper.queryInventoryAsync(true, skuList, inventoryListener);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// A null helper means onDestroy already disposed it, so the result is dropped.
			if (billingHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				logStatus("Failed to query inventory: " + result);

				showError(getString(R.string.extended_querying_failed));

				// On failure premiumUnlocked keeps its previous value, so a non-premium user still
				// sees the button.
				queryPremiumState();
				showWaitScreen(false);
				return;
			}

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("premium");
			ExtendedVersionActivity.this.premiumPurchase = inventory
					.getPurchase("premium");

			// True only when a premium purchase exists and BillingSecurity verifies it; an
			// unverified purchase leaves the button visible.
			premiumUnlocked = (premiumPurchase != null
					&& BillingSecurity.verifyPurchase(premiumPurchase,
							getBaseContext()));
			SkuDetails skuDetails = inventory.getSkuDetails("premium");
			String price;
			// Missing details or an empty price fall back to the label without a price; otherwise
			// the price is formatted into the button text.
			if (skuDetails != null
					&& !TextUtils.isEmpty(skuDetails.getPrice())) {
				price = String.format(
						getString(R.string.extended_purchase_button),
						skuDetails.getPrice());
			} else {
				price = getString(R.string.extended_purchase_button_no_price);
			}
			billingButton.setText(price);

			queryPremiumState();
			showWaitScreen(false);
		}
	};

	/**
	 * Syncs the views to the current billing flags and clears any status text, since
	 * showStatus(null) hides failureText.
	 */
	public void queryPremiumState() {
		showStatus(null);
	}

	/**
	 * The button shows only when premium is not unlocked and setup succeeded; the premium screen
	 * shows only when unlocked. For example, premiumUnlocked false and showBillingButton true
	 * shows the button and hides screen_premium.
	 */
	public void showStatus(String status) {
		findViewById(R.id.billingButton).setVisibility(
				!premiumUnlocked && showBillingButton ? View.VISIBLE
						: View.GONE);

		findViewById(R.id.screen_premium).setVisibility(
				premiumUnlocked ? View.VISIBLE : View.GONE);

		findViewById(R.id.consume_premium).setVisibility(View.GONE);

		failureText.setText(status);
		failureText.setVisibility(!TextUtils.isEmpty(status) ? View.VISIBLE
				: View.GONE);

	}

	IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
	};

	/**
	 * Callback for when a purchase is finished
	 */
	IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {

			// Checks run in order: disposed helper, failed result, failed authenticity check, then
			// SKU match, and only a verified "premium" purchase unlocks.
			if (billingHelper == null) {
				// if this is null it was probably disposed in onDestroy()
				logMessage("disposed");
			} else if (result.isFailure()) {
				logMessage(IabHelper.getResponseDescription(result.getResponse()));

				// no alert for response code -1005
				if (result.getResponse() != -1005) {
					// Every failure is reported through logMessage, and all but response -1005
					// also raise an alert.
					showError("Error purchasing: "
							+ IabHelper.getResponseDescription(result.getResponse()));
				}

				showWaitScreen(false);
				return;
			} else if (!BillingSecurity.verifyPurchase(purchase,
					getBaseContext())) {
				logMessage("Error purchasing. Authenticity verification failed.");

				showError("Error purchasing. Authenticity verification failed.");

				showWaitScreen(false);
				return;
			} else if (purchase.getSku().equals("premium")) {

				Utils.refreshPurchases(ExtendedVersionActivity.this);

				// The flags are set before queryPremiumState so that it hides the button and shows
				// the premium screen.
				premiumUnlocked = true;
				premiumPurchase = purchase;
				AnalyticsTracker.sendPurchaseSucceeded(ExtendedVersionActivity.this);

				queryPremiumState();
				showWaitScreen(false);
			}
		}
	};

	/**
	 * Logs the message as an error and shows the same text in an alert dialog.
	 */
	void showError(String message) {
		Log.e("ExtVersion", message);
		showAlert(message);
	}

	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("", null);
		Log.d("ExtVersion", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * The developer payload from BillingSecurity is passed to the helper with the SKU and request
	 * code 10001. If launching throws IllegalStateException, the wait screen is removed and an
	 * alert is shown; otherwise purchaseListener removes it.
	 */
	public void onExtVersionButtonClicked(View arg0) {
		showWaitScreen(true);

		// Set the developer object for later reference
		String userPayload = BillingSecurity.createDeveloperPayload(this);

		// launch the premium purchase UI flow.
		String payloadPremium = "premium";
		AnalyticsTracker.sendPurchaseStarted(this);
		try {
			billingHelper.launchPurchaseFlow(this, payloadPremium,
					10001, purchaseListener, userPayload);
		} catch (IllegalStateException e) {
			showWaitScreen(false);
			showError("ups, there was an error starting the purchase flow");
		}

	}

	public void onExtVersionConsumeClicked(View arg0) {
	}

	// Dispose of the billing helper when the activity is destroyed.
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The receiver exists only after a successful setup, so it can be null here.
		if (purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}

		if (billingHelper != null) {
			try {
				// An IllegalArgumentException from dispose is logged and swallowed, so the helper
				// is nulled either way.
				billingHelper.dispose();
			} catch (IllegalArgumentException exception) {
				Log.e(getClass().getSimpleName(),
						"could not dispose helper", exception);
			}

			billingHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result reaches the superclass only while a helper exists and declines to handle it.
		if (billingHelper != null
				&& !billingHelper.handleActivityResult(requestCode, resultCode,
						data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Failure messages go only to analytics, not to the log.
	 */
	private void logMessage(String message) {
		AnalyticsTracker.sendPurchaseFailed(this, message);
	}

	private void logStatus(String message) {
	}

	void showWaitScreen(boolean visible) {
		findViewById(R.id.screen_wait).setVisibility(
				visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {

		// Back still goes through super, so the button fades while the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// fade out the billing button
			hideBillingButton();
		}

		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Fades the button out over 200 ms, then sets it invisible and restores alpha to 1, so a later
	 * VISIBLE shows it opaque again.
	 */
	private void hideBillingButton() {
		final View button = findViewById(R.id.billingButton);
		button.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				button.setVisibility(View.INVISIBLE);
				button.setAlpha(1f);
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		boolean handled;
		if (itemId == android.R.id.home) {

			// Up navigation fades the button and then finishes with the return transition.
			hideBillingButton();
			supportFinishAfterTransition();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPurchasesChanged() {
		// Re-runs the inventory query with the same listener, which refreshes premiumUnlocked and
		// the price label.
		billingHelper.refreshInventoryAsync(inventoryListener);
	}
}
