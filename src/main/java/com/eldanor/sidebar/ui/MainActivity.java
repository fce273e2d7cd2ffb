/*
 * Hosts the main screen: cards for the app, contact and info sidebars, a premium card, and a
 * progress display counting how many of those four are on. Toggling a sidebar switch stores the
 * state in Preferences, starts OverlayService with the sidebar code and a START or STOP action,
 * and runs a ProgressAnimator that shifts progressPercent by 25 on a background thread. The
 * animator posts each update to the UI thread. refreshState runs on every resume and resyncs
 * switches, more buttons and the overlay-permission banner, detaching listeners during setChecked.
 * Between onResume and onPause the activity is registered with GlobalApplication as a
 * PremiumListener.
 */
package com.eldanor.sidebar.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.GlobalApplication;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.RateAnReviewUtil;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.billing.PremiumListener;
import com.eldanor.sidebar.util.services.OverlayService;

public class MainActivity extends AppCompatActivity implements PremiumListener {

    private Preferences sidebarPrefs;

    private View premiumCard;
    private View contactsCard;
    private View dashboardCard;
    private View appsCard;

    private View contactsMoreButton;
    private View dashboardMoreButton;

    private View appsMoreButton;
    private ViewGroup ratingContainer;

    /**
     * Banner asking for overlay permission; refreshState shows it only while the permission is
     * missing.
     */
    private View overlayInfoView;

    private ProgressBar progressBar;
    private TextView progressText;
    private String levelText;
    /**
     * True when the activity is recreated from saved state; the permission banner then appears at
     * once, with no delay and no analytics event.
     */
    private boolean restoredState;

    private SwitchCompat appsSwitch;
    private SwitchCompat contactsSwitch;
    private SwitchCompat dashboardSwitch;
    private SwitchCompat premiumSwitch;

    private SidebarSwitchListener appSwitchListener;
    private SidebarSwitchListener contactSwitchListener;
    private SidebarSwitchListener dashboardSwitchListener;

    /**
     * Created during field initialisation on the main thread, so ProgressAnimator posts its
     * updates back to the UI thread through it.
     */
    private Handler uiHandler = new Handler();
    private boolean progressAnimating = false;
    /**
     * The current level in percent: 25 for each active sidebar and 25 for premium.
     * ProgressAnimator changes it one point per step from its own thread.
     */
    private int progressPercent = 0;

    /**
     * Binds one switch to its SidebarType so all three sidebar cards share onSidebarToggled.
     */
    private class SidebarSwitchListener implements CompoundButton.OnCheckedChangeListener {

        SidebarType sidebarType;

        SidebarSwitchListener(SidebarType sidebarType) {
            this.sidebarType = sidebarType;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSidebarToggled(sidebarType, (SwitchCompat) buttonView);
        }
    }

    /**
     * The premium switch never toggles on user input. Any change is undone by resetting it to
     * Utils.isPremium with the listener detached, so the reset does not re-enter, and then the
     * purchase screen is opened.
     */
    private CompoundButton.OnCheckedChangeListener premiumSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            premiumSwitch.setOnCheckedChangeListener(null);
            premiumSwitch.setChecked(Utils.isPremium(MainActivity.this));
            premiumSwitch.setOnCheckedChangeListener(this);

            Intent intent = new Intent(MainActivity.this, ExtendedVersionActivity.class);
            // From Lollipop on, the premium card is the shared element of the transition, matched
            // by the transition_cardview name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Pair sharedElement = Pair.create(findViewById(R.id.main_premium),
                        getString(R.string.transition_cardview));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this, sharedElement);
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sidebarPrefs = Preferences.getInstance();

        // Used only as the first view in the start-up animation sequence.
        View placeholderView = findViewById(R.id.main_progress);
        // placeholder
        setupPlaceholder();

        ratingContainer = (ViewGroup) findViewById(R.id.main_rating);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        // Second line of the progress text, placed under the percentage by setProgress.
        levelText = getString(R.string.main_activation_level);

        checkOverlayService();

        AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);

        // Runs once after the first layout pass, removing itself before it starts the rating
        // eligibility check in ratingContainer.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                RateAnReviewUtil rater = new RateAnReviewUtil(ratingContainer, MainActivity.this);
                rater.startEligibilityCheck();
            }
        });

        // cards
        appsCard = findViewById(R.id.main_apps);
        contactsCard = findViewById(R.id.main_contacts);
        dashboardCard = findViewById(R.id.main_dashboard);
        premiumCard = findViewById(R.id.main_premium);

        // Every card layout reuses the sidebar_switch and button_more ids, so each lookup is
        // scoped to its card rather than the activity.
        appsSwitch = (SwitchCompat) appsCard.findViewById(R.id.sidebar_switch);
        contactsSwitch = (SwitchCompat) contactsCard.findViewById(R.id.sidebar_switch);
        dashboardSwitch = (SwitchCompat) dashboardCard.findViewById(R.id.sidebar_switch);
        premiumSwitch = (SwitchCompat) premiumCard.findViewById(R.id.sidebar_switch);

        appsMoreButton = appsCard.findViewById(R.id.button_more);
        contactsMoreButton = contactsCard.findViewById(R.id.button_more);
        dashboardMoreButton = dashboardCard.findViewById(R.id.button_more);

        overlayInfoView = findViewById(R.id.main_overlay_info);
        View enableOverlayButton = overlayInfoView.findViewById(R.id.enable_overlay);
        overlayInfoView.setVisibility(View.GONE);
        enableOverlayButton.setOnClickListener(new OverlayPermissionListener());

        // refreshState re-attaches these listeners after it sets the switch states.
        appSwitchListener = new SidebarSwitchListener(SidebarType.APP);
        contactSwitchListener = new SidebarSwitchListener(SidebarType.CONTACT);
        dashboardSwitchListener = new SidebarSwitchListener(SidebarType.INFO);

        restoredState = savedInstanceState != null;

        // Staggered start-up animations run only on a fresh start; indexes 1 to 5 order the
        // placeholder and the four cards.
        if (savedInstanceState == null) {
            AnimationHelper.animateToolbar(toolbar, this);

            // first start of this activity
            AnimationHelper.animateStartUp(placeholderView, this, 1);
            AnimationHelper.animateStartUp(appsCard, this, 2);
            AnimationHelper.animateStartUp(contactsCard, this, 3);
            AnimationHelper.animateStartUp(dashboardCard, this, 4);
            AnimationHelper.animateStartUp(premiumCard, this, 5);
        }

        setupAppsCard();
        setupContactsCard();
        setupDashboardCard();
        setupPremiumCard();
    }

    /**
     * refreshState resyncs the screen on every return, such as coming back from the permission
     * settings. Registration here pairs with removal in onPause, so premium changes arrive only
     * while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
        ((GlobalApplication) getApplicationContext()).addListener(this);
    }

    /**
     * Below Android M there is no runtime overlay permission to query, so the check passes there.
     */
    private boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    private void refreshState() {

        // A more button shows only with permission and its sidebar active, while a switch is
        // hidden entirely without permission. Listeners are detached around setChecked so that
        // syncing does not start or stop services.
        appsMoreButton.setVisibility(!canDrawOverlays() || !sidebarPrefs.isAppSidebarActive(this) ? View.GONE : View.VISIBLE);

        appsSwitch.setVisibility(!canDrawOverlays() ? View.GONE : View.VISIBLE);
        appsSwitch.setOnCheckedChangeListener(null);
        appsSwitch.setChecked(canDrawOverlays() && sidebarPrefs.isAppSidebarActive(this));
        appsSwitch.setOnCheckedChangeListener(appSwitchListener);

        contactsMoreButton.setVisibility(!canDrawOverlays() || !sidebarPrefs.isContactsSidebarActive(this) ? View.GONE
                : View.VISIBLE);
        contactsSwitch.setVisibility(!canDrawOverlays() ? View.GONE : View.VISIBLE);
        contactsSwitch.setOnCheckedChangeListener(null);
        contactsSwitch.setChecked(canDrawOverlays() && sidebarPrefs.isContactsSidebarActive(this));
        contactsSwitch.setOnCheckedChangeListener(contactSwitchListener);

        dashboardMoreButton.setVisibility(!canDrawOverlays() || !sidebarPrefs.isInfoDashboardActive(this) ? View.GONE
                : View.VISIBLE);
        dashboardSwitch.setVisibility(!canDrawOverlays() ? View.GONE : View.VISIBLE);
        dashboardSwitch.setOnCheckedChangeListener(null);
        dashboardSwitch.setChecked(canDrawOverlays() && sidebarPrefs.isInfoDashboardActive(this));
        dashboardSwitch.setOnCheckedChangeListener(dashboardSwitchListener);

        premiumSwitch.setVisibility(!canDrawOverlays() ? View.GONE : View.VISIBLE);

        // With permission now granted while the banner shows, it hides after 400 ms. With
        // permission missing while it is hidden, it shows at once for a restored state or after
        // 800 ms otherwise. Any other case just matches the banner to the permission.
        if (canDrawOverlays() && overlayInfoView.getVisibility() == View.VISIBLE) {
            AnalyticsTracker.sendOverlayPermission(this, "manage overlay permission granted");
            setOverlayInfoVisibilityDelayed(View.GONE, 400);
        } else if (!canDrawOverlays() && overlayInfoView.getVisibility() != View.VISIBLE) {

            if (restoredState) {
                overlayInfoView.setVisibility(View.VISIBLE);
            } else {
                AnalyticsTracker.sendOverlayPermission(this, "manage overlay permission required");
                setOverlayInfoVisibilityDelayed(View.VISIBLE, 800);
            }
        } else {
            overlayInfoView.setVisibility(!canDrawOverlays() ? View.VISIBLE : View.GONE);
        }

        // The level is recounted from scratch; for example, apps and contacts active without
        // premium gives 50. Without permission the level is 0.
        if (canDrawOverlays()) {
            if (!progressAnimating) {
                progressPercent = 0;
                if (sidebarPrefs.isInfoDashboardActive(this)) {
                    progressPercent += 25;
                }
                if (sidebarPrefs.isContactsSidebarActive(this)) {
                    progressPercent += 25;
                }
                if (sidebarPrefs.isAppSidebarActive(this)) {
                    progressPercent += 25;
                }
                if (Utils.isPremium(this)) {
                    progressPercent += 25;
                }
                // A target of -1 never equals a valid progress, so no pump animation plays on this
                // resync.
                setProgress(progressPercent, -1);
                progressAnimating = false;
            }
        } else {
            progressPercent = 0;

            setProgress(progressPercent, -1);
        }
    }

    /**
     * Posts on the banner's own message queue so the change happens after delay milliseconds.
     */
    private void setOverlayInfoVisibilityDelayed(final int visibility, final int delay) {
        overlayInfoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayInfoView.setVisibility(visibility);
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((GlobalApplication) getApplicationContext()).removeListener(this);
    }

    @Override
    public void setPremiumChecked(boolean isPremium) {

        if (premiumSwitch == null) {
            return;
        }

        if (premiumSwitch.isChecked() != isPremium) {
            premiumSwitch.setOnCheckedChangeListener(null);
            premiumSwitch.setChecked(isPremium);
            premiumSwitch.setOnCheckedChangeListener(premiumSwitchListener);

            ProgressAnimator progressAnimator = new ProgressAnimator(isPremium);
            progressAnimator.start();
        }
    }

    /**
     * Values outside 0 to 100 are ignored. The pump animation plays only when progress equals
     * targetPercent, for example 75 with a target of 75.
     */
    private void setProgress(int progress, int targetPercent) {

        if (progress < 0 || progress > 100) {
            return;
        }

        progressBar.setProgress(progress);

        // The text is the number with a percent sign, then levelText on the next line, for example
        // "50%" above the level label.
        String text = progress + "%\n" + levelText;
        progressText.setText(text);

        if (progress == targetPercent) {
            Animation pumpAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.pump_up);
            progressText.startAnimation(pumpAnimation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Items not matched here return false so they are not marked as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        boolean handled;
        switch (itemId) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            case R.id.action_extended:
                startActivity(new Intent(this, ExtendedVersionActivity.class));
                handled = true;
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutAppActivity.class));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Sets the info card's texts and wires its more button to a popup whose sidebar-settings entry
     * opens InfoSidebarPreferenceFragment.
     */
    private void setupDashboardCard() {

        TextView cardTitle = (TextView) dashboardCard.findViewById(R.id.title);
        TextView cardDescription = (TextView) dashboardCard.findViewById(R.id.description);

        cardTitle.setText(getString(R.string.main_sidebar_info_title));
        cardDescription.setText(getString(R.string.main_sidebar_info_description));

        // On each resume refreshState replaces this with dashboardSwitchListener, which has the
        // same type.
        dashboardSwitch.setOnCheckedChangeListener(new SidebarSwitchListener(SidebarType.INFO));

        dashboardMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(MainActivity.this,
                        v);
                popup.inflate(R.menu.menu_sidebar_settings);
                popup.setOnMenuItemClickListener(new SidebarMenuListener(SidebarType.INFO, SettingsActivity.InfoSidebarPreferenceFragment.class));
                popup.show();
            }
        });
    }

    /**
     * Sets the contact card's texts; its popup opens ContactSidebarPreferenceFragment for sidebar
     * settings.
     */
    private void setupContactsCard() {
        TextView cardTitle = (TextView) contactsCard.findViewById(R.id.title);
        TextView cardDescription = (TextView) contactsCard.findViewById(R.id.description);

        cardTitle.setText(getString(R.string.main_sidebar_contacts_title));
        cardDescription.setText(getString(R.string.main_sidebar_contacts_description));

        contactsMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(MainActivity.this,
                        v);
                popup.inflate(R.menu.menu_sidebar_settings);
                popup.setOnMenuItemClickListener(new SidebarMenuListener(SidebarType.CONTACT, SettingsActivity.ContactSidebarPreferenceFragment.class));
                popup.show();
            }
        });
    }

    /**
     * Sets the app card's texts, with the description taken as styled text, and its popup opens
     * AppSidebarPreferenceFragment.
     */
    private void setupAppsCard() {
        TextView cardTitle = (TextView) appsCard.findViewById(R.id.title);
        TextView cardDescription = (TextView) appsCard.findViewById(R.id.description);
        cardTitle.setText(getString(R.string.main_sidebar_apps_title));
        cardDescription.setText(getText(R.string.main_sidebar_apps_description));

        appsMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(MainActivity.this,
                        v);
                popup.inflate(R.menu.menu_sidebar_settings);
                popup.setOnMenuItemClickListener(new SidebarMenuListener(SidebarType.APP, SettingsActivity.AppSidebarPreferenceFragment.class));
                popup.show();
            }
        });
    }

    /**
     * The switch starts at Utils.isPremium with no listener attached, so this initial set opens
     * nothing; the premium card has no more button.
     */
    private void setupPremiumCard() {
        TextView cardTitle = (TextView) premiumCard.findViewById(R.id.title);
        TextView cardDescription = (TextView) premiumCard.findViewById(R.id.description);
        cardTitle.setText(getString(R.string.main_premium_title));
        cardDescription.setText(getText(R.string.main_premium_description));

        premiumSwitch.setOnCheckedChangeListener(null);
        premiumSwitch.setChecked(Utils.isPremium(this));

        premiumSwitch.setOnCheckedChangeListener(premiumSwitchListener);
        findViewById(R.id.main_premium).findViewById(R.id.button_more).setVisibility(View.GONE);
    }

    private void setupPlaceholder() {
    }

    /**
     * Does nothing without overlay permission. Otherwise it stores the new state for the type,
     * sends OverlayService the type code with START or STOP, animates the level by 25, shows the
     * card's more button only when switched on, and reports the toggle.
     */
    private void onSidebarToggled(SidebarType sidebarType, SwitchCompat toggle) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {

            boolean checked = toggle.isChecked();
            Intent startIntent = new Intent(getApplicationContext(), OverlayService.class);

            View card = null;
            if (sidebarType == SidebarType.INFO) {
                sidebarPrefs.setInfoDashboardActive(this, checked);
                card = findViewById(R.id.main_dashboard);
            } else if (sidebarType == SidebarType.CONTACT) {
                sidebarPrefs.setContactsSidebarActive(this, checked);
                card = findViewById(R.id.main_contacts);
            } else if (sidebarType == SidebarType.APP) {
                sidebarPrefs.setAppSidebarActive(this, checked);
                card = findViewById(R.id.main_apps);
            }

            // OverlayService reads the sidebar type and the overlay action from these extras by
            // their codes.
            startIntent.putExtra("sidebartype", sidebarType.getCode());

            if (checked) {
                startIntent.putExtra("overlayaction", OverlayAction.START.getCode());
            } else {
                startIntent.putExtra("overlayaction", OverlayAction.STOP.getCode());
            }

            startService(startIntent);

            ProgressAnimator progressAnimator = new ProgressAnimator(checked);
            progressAnimator.start();

            if (card != null) {
                View moreButton = card.findViewById(R.id.button_more);

                if (moreButton != null) {
                    moreButton.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            }

            AnalyticsTracker.sendSidebarToggle(sidebarType, checked, this);
        }
    }

    /**
     * Moves progressPercent by 25 in one-point steps 20 ms apart on its own thread. targetPercent
     * is fixed at construction, for example 50 when enabling from 25, so setProgress pumps the
     * text once the level reaches it.
     */
    private class ProgressAnimator extends Thread {

        int step = 0;
        int stepCount = 25;
        int targetPercent;
        boolean enable;

        ProgressAnimator(boolean enable) {
            this.enable = enable;
            targetPercent = enable ? progressPercent + stepCount : progressPercent - stepCount;
        }

        @Override
        public void run() {
            while (step < stepCount) {
                step++;
                if (enable) {
                    progressPercent++;
                } else {
                    progressPercent--;
                }

                try {
                    // An interrupted sleep is only printed and the loop carries on, so all 25
                    // steps still run.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Each posted runnable reads progressPercent when it runs on the UI thread, not
                // when it is posted.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(progressPercent, targetPercent);
                    }
                });
            }
        }
    }

    /**
     * Clears the hidden-overlay flag and sends OverlayService the CHECK action, with no sidebar
     * type extra.
     */
    private void checkOverlayService() {
        SidebarManager.setOverlayHidden(this, false);

        Intent startIntent = new Intent(getApplicationContext(), OverlayService.class);
        startIntent.putExtra("overlayaction", OverlayAction.CHECK.getCode());
        startService(startIntent);
    }

    /**
     * The edit-slider item opens SettingsSliderActivity with the sidebar code. The edit-sidebar
     * item opens SettingsActivity directly on the given fragment with headers suppressed.
     */
    private class SidebarMenuListener implements PopupMenu.OnMenuItemClickListener {

        private SidebarType sidebarType;
        private Class settingsFragment;

        SidebarMenuListener(SidebarType sidebarType, Class fragment) {

            this.sidebarType = sidebarType;
            this.settingsFragment = fragment;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            int itemId = item.getItemId();

            boolean handled;
            switch (itemId) {
                case R.id.action_edit_slider:
                    Intent intent = new Intent(MainActivity.this, SettingsSliderActivity.class);
                    intent.putExtra("sidebartype", sidebarType.getCode());
                    startActivity(intent);
                    handled = true;
                    break;
                case R.id.action_edit_sidebar:
                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    // The fragment is passed by class name, as PreferenceActivity expects for
                    // EXTRA_SHOW_FRAGMENT.
                    intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, settingsFragment.getName());
                    intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    startActivity(intent);
                    handled = true;
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * On M and later this opens the system overlay-permission screen, and a missing settings
     * activity is logged and reported rather than thrown. Below M the click does nothing. After
     * returning, refreshState in onResume hides the banner once permission is granted.
     */
    private class OverlayPermissionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                try {
                    AnalyticsTracker.sendOverlayPermission(MainActivity.this, "manage overlay permission intent called");
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AnalyticsTracker.sendException(MainActivity.this, e);
                    Log.w("MainActivity", "could not open intent ACTION_MANAGE_OVERLAY_PERMISSION", e);
                }
            }
        }
    }

}
