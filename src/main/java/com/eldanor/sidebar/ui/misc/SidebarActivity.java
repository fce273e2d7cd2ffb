/*
 * Base activity for sidebar screens. It reads a "servicecall" extra to decide whether finishing
 * plays a slide-out transition, and on each resume it dims the window behind to a stored
 * percentage. When a layout is set it sizes the sidebar view from SidebarManager, and it closes by
 * sliding the root view off its side before finishing. Creation also starts a background task that
 * logs a screen view, increments the launch counters for this mode and for ALL, and calls the
 * onSidebarEvent hook at fixed counts. Subclasses supply getSidebarMode and must call
 * setContentView with a layout carrying the expected ids for the width, tap-to-close and slide
 * behavior to apply.
 */
package com.eldanor.sidebar.ui.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.eldanor.sidebar.util.listeners.FinishOnTouchListener;

public abstract class SidebarActivity extends android.support.v7.app.AppCompatActivity
{
    private boolean fromService = false;

    private Preferences settings;
    private SidebarManager layoutPrefs;

    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The extras are read before super.onCreate, and fromService stays false when the intent
        // carries no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            fromService = extras.getBoolean("servicecall");

        super.onCreate(savedInstanceState);

        settings = Preferences.getInstance();
        layoutPrefs = new SidebarManager(this);

        // The task calls getSidebarMode and onSidebarEvent on a background thread, so subclass
        // implementations of both run off the main thread.
        new SidebarSetupTask(this).execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applyDimming(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The exit transition is overridden only when the activity is really closing, not when it
        // is merely covered by another screen.
        if (isFinishing())
            applyTransition(layoutPrefs.isOnRightSide(getSidebarMode()));
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // The background view is optional. When present, a touch on it is handed to a
        // FinishOnTouchListener bound to this activity.
        View backgroundView = findViewById(R.id.sidebar_background);
        if (backgroundView != null)
            backgroundView.setOnTouchListener(new FinishOnTouchListener(this));

        // This stays null when the layout has no R.id.root, and closeSidebar then finishes without
        // animating.
        rootView = findViewById(R.id.root);

        applySidebarWidth();
    }

    private void applySidebarWidth()
    {
        int width = new com.eldanor.sidebar.util.SidebarManager(this).getSidebarWidth(getSidebarMode());
        // A width of -1 keeps the width given in the layout. The cast below requires the sidebar's
        // parent to be a RelativeLayout.
        if (width != -1)
        {
            View sidebarView = findViewById(R.id.sidebar);

            if (sidebarView != null)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sidebarView.getLayoutParams();
                params.width = width;
            }
        }
    }

    public void applyDimming(Activity activity)
    {
        int dimSetting = settings.getDimBackground(this);
        // For example, a setting of 40 gives 0.4f. A setting of 0 gives no dimming, but
        // FLAG_DIM_BEHIND is still set.
        float dimAmount = (dimSetting == 0) ? 0.0f : ((float) dimSetting / 100.0f);

        Window activityWindow = activity.getWindow();
        WindowManager.LayoutParams layoutParams = activityWindow.getAttributes();
        layoutParams.dimAmount = dimAmount;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        activityWindow.setAttributes(layoutParams);
    }

    protected void applyTransition(boolean isPinned)
    {
        if (fromService)
        {
            // Callers pass isOnRightSide here, so a right-side sidebar slides out to the right and
            // a left-side one to the left. The enter animation is 0 in both cases.
            if (isPinned)
                overridePendingTransition(0, R.anim.slide_out_to_right);
            else
                overridePendingTransition(0, R.anim.slide_out_to_left);
        }
    }

    @Override
    public void onBackPressed()
    {
        closeSidebar();
    }

    public void closeSidebar()
    {
        if (rootView == null)
            finish();
        else
        {
            // The root moves by its own width away from the screen. For example, a 300 px wide
            // root on the right moves +300, and on the left it moves -300.
            int distance = layoutPrefs.isOnRightSide(getSidebarMode()) ? rootView.getWidth() : rootView.getWidth() * -1;
            rootView.animate().xBy(distance).setDuration(200).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    rootView.setVisibility(View.INVISIBLE);
                    // Finishing only after the slide ends lets onPause add the matching exit
                    // transition.
                    finish();
                }
            }).setInterpolator(AnimationHelper.getFastOutLinearInterpolator(this));
        }
    }

    protected abstract SidebarType getSidebarMode();
    /**
     * Empty by default. The setup task calls it from its background thread with this mode's launch
     * count.
     */
    protected void onSidebarEvent(int launchCount)
    {

    }

    private class SidebarSetupTask extends AsyncTask<Void, Void, Void>
    {
        Context context;

        // Event after a given number of launches
        int interval = 50;

        SidebarSetupTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            AnalyticsTracker.sendScreenView(getSidebarMode().getTitle(), context);

            Preferences settings = Preferences.getInstance();
            // Both counters are incremented on every launch: one for this mode and one shared by
            // all modes.
            int currentLaunches = settings.incrementLaunchCount(context, getSidebarMode());
            int totalLaunches = settings.incrementLaunchCount(context, SidebarType.ALL);

            // Perform an action if the number of launches is a multiple of the interval, up to a hard limit
            if ((currentLaunches <= 200) && ((currentLaunches % interval) == 0))
            {
                // With interval 50 and the cap at 200, this fires at launch 50, 100, 150 and 200
                // of this mode, and never after that.
                SidebarActivity.this.onSidebarEvent(currentLaunches);
            }

            // The combined count is reported only twice, at exactly 100 and at exactly 200
            // launches.
            if ((totalLaunches == 100) || (totalLaunches == 200))
                AnalyticsTracker.sendSidebarUsage(context, totalLaunches);

            return null;
        }
    }
}
