/*
 * Keeps up to three small edge handles (info, contact and app) on screen as system overlay windows
 * and opens the matching sidebar activity when a handle is swiped. onStartCommand reads an action
 * and a sidebar type from the intent extras and shows, removes or re-checks handles. The three
 * view fields are the shared state: a non-null field means that handle's window is attached, and
 * hideOverlay and updateOverlays rely on this. After each command the service enters or leaves the
 * foreground, depending on the notification setting and on whether any sidebar is active.
 */
package com.eldanor.sidebar.util.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.SidebarApp;
import com.eldanor.sidebar.ui.SidebarContact;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.eldanor.sidebar.ui.ToggleOverlayActivity;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;

public class OverlayService extends Service {

    LayoutInflater layoutInflater;

    /**
     * Each field is null while that handle is not attached to the window manager.
     */
    View infoView = null;
    View contactView = null;
    View appView = null;

    /**
     * Set in onCreate and used by hideOverlay to remove views. showOverlay fetches its own
     * WindowManager to add them.
     */
    WindowManager windowManager = null;

    String LOG_TAG = "OverlayService";

    private Preferences prefs;
    private SidebarManager sidebarSettings;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it offers no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = LayoutInflater.from(this);
        prefs = Preferences.getInstance();
        sidebarSettings = new SidebarManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android M and later, without overlay permission no handle can be added, so the
        // command and the foreground update are skipped. START_STICKY still lets the service be
        // restarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return START_STICKY;
            }
        }

        // A sticky service that the system restarts receives a null intent. That case, and an
        // intent without extras, falls back to a plain check.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();

            OverlayAction action = OverlayAction.fromCode(extras.getString("overlayaction"));

            switch (action) {
                case START:
                    SidebarType type = SidebarType.fromCode(extras.getString("sidebartype"));
                    // ALL is expanded into the three concrete types, because showOverlay and
                    // hideOverlay accept only INFO, CONTACT and APP.
                    if (type == SidebarType.ALL) {
                        showOverlay(SidebarType.INFO);
                        showOverlay(SidebarType.CONTACT);
                        showOverlay(SidebarType.APP);
                    } else {
                        showOverlay(type);
                    }
                    // After the requested types are shown, any other active sidebar that still has
                    // no handle is added too.
                    updateOverlays();
                    break;
                // STOP only removes handles. They stay removed until a later START or CHECK shows
                // them again.
                case STOP:
                    SidebarType stopType = SidebarType.fromCode(extras.getString("sidebartype"));
                    if (stopType == SidebarType.ALL) {
                        hideOverlay(SidebarType.INFO);
                        hideOverlay(SidebarType.CONTACT);
                        hideOverlay(SidebarType.APP);
                    } else {
                        hideOverlay(stopType);
                    }
                    break;
                case CHECK:
                    updateOverlays();
                    break;
                default:
                    break;
            }
        } else {
            updateOverlays();
        }
        // Runs after each command, so a change to the notification or sidebar settings takes
        // effect on the next start call.
        updateForeground();

        return START_STICKY;
    }

    /**
     * show hidden overlays
     */
    private void updateOverlays() {
        // Only types whose sidebar is switched on and that have no attached handle are passed on.
        // showOverlay may still decline because of its own visibility checks.
        if (prefs.isContactsSidebarActive(this) && contactView == null) {
            showOverlay(SidebarType.CONTACT);
        }
        if (prefs.isInfoDashboardActive(this) && infoView == null) {
            showOverlay(SidebarType.INFO);
        }
        if (prefs.isAppSidebarActive(this) && appView == null) {
            showOverlay(SidebarType.APP);
        }
    }

    /**
     * initialize overlay position and properties
     *
     * @param sidebarType the type of the overlay
     */
    @SuppressLint("RtlHardcoded")
    private void showOverlay(SidebarType sidebarType) {
        // A handle is built only when this type is set to be shown and overlays are not globally
        // hidden. Any existing handle is removed first, so calling this twice replaces the window
        // instead of stacking a second one.
        if (sidebarSettings.isShown(sidebarType) && !SidebarManager.isOverlayHidden(this)) {
            hideOverlay(sidebarType);

            View sidebarButton;
            int overlayGravity;

            // Right-side sidebars sit at the right edge and their touch listener opens from the
            // right. The others use the left edge.
            if (sidebarSettings.isOnRightSide(sidebarType)) {
                sidebarButton = layoutInflater.inflate(R.layout.overlay_right, null, false);
                overlayGravity = Gravity.RIGHT;
            } else {
                sidebarButton = layoutInflater.inflate(R.layout.overlay_left, null, false);
                overlayGravity = Gravity.LEFT;
            }

            // -1 means no stored position, so the handle is centered vertically on its edge. Any
            // other value pins it to the top with that y offset; for example, 300 gives gravity
            // TOP | LEFT and params.y = 300.
            int sliderPosition = sidebarSettings.initSliderPositions(sidebarType);
            if (sliderPosition > -1) {
                overlayGravity = Gravity.TOP | overlayGravity;
            } else {
                overlayGravity = Gravity.CENTER | overlayGravity;
            }

            int sliderColorfilter = sidebarSettings.getColor(sidebarType);

            int sliderOpacity = sidebarSettings.getSliderOpacity(sidebarType);

            OverlayTouchListener sliderButtonTouchListener = new OverlayTouchListener(sidebarType);

            ImageButton sliderButton = (ImageButton) sidebarButton.findViewById(R.id.overlay_button);
            sliderButton.setVisibility(View.VISIBLE);
            sliderButton.setOnTouchListener(sliderButtonTouchListener);
            // MULTIPLY tints the button image with the sidebar's configured color.
            sliderButton.setColorFilter(sliderColorfilter, PorterDuff.Mode.MULTIPLY);
            // The slider opacity is used as the background alpha, which setAlpha takes in the range
            // 0 to 255.
            sliderButton.getBackground().setAlpha(sliderOpacity);

            // The same listener is set on the root view as well as the button, so a touch on
            // either feeds the same gesture state.
            sidebarButton.setOnTouchListener(sliderButtonTouchListener);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY is the overlay window type apps must use from Android O on.
            // Older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            // NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys and touches outside the handle reach the
            // app underneath, so only touches on the handle itself come here.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            params.format = PixelFormat.TRANSLUCENT;
            // The handle's height and width come from the per-type settings; the stored y position
            // is applied only when one exists.
            params.height = sidebarSettings.getSliderHeight(sidebarType);
            params.width = sidebarSettings.getButtonWidth(sidebarType);
            params.gravity = overlayGravity;
            if (sliderPosition > -1) {
                params.y = sliderPosition;
            }

            // The view is recorded before it is added, so hideOverlay can find it. An unsupported
            // type throws here, before any window is attached.
            setOverlayView(sidebarType, sidebarButton);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.addView(sidebarButton, params);
        }
    }

    private void setOverlayView(SidebarType sidebarType, View sidebarButton) {
        switch (sidebarType) {
            case INFO:
                infoView = sidebarButton;
                break;
            case CONTACT:
                contactView = sidebarButton;
                break;
            case APP:
                appView = sidebarButton;
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sidebarType);
        }
    }

    /**
     * Opens the sidebar activity for the type. NEW_TASK is required because the start comes from a
     * service, not an activity. The "servicecall" extra is set to true, and the slide-in animation
     * comes from the side where the handle sits.
     */
    private void startSidebarActivity(SidebarType type, boolean fromRight) {

        Intent i;
        switch (type) {
            case INFO:
                i = new Intent(this, SidebarInfo.class);
                break;
            case CONTACT:
                i = new Intent(this, SidebarContact.class);
                break;
            case APP:
                i = new Intent(this, SidebarApp.class);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + type);
        }

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("servicecall", true);

        startActivity(i, fromRight
                ? ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.do_nothing).toBundle()
                : ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_from_left, R.anim.do_nothing).toBundle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all three handles, so no overlay window outlives the service.
        hideOverlay(SidebarType.INFO);
        hideOverlay(SidebarType.CONTACT);
        hideOverlay(SidebarType.APP);
    }

    /**
     * Removes the handle for the type and clears its field. Calling it again for the same type
     * does nothing.
     */
    private void hideOverlay(SidebarType sidebarType) {
        switch (sidebarType) {
            case INFO:
                if (infoView != null) {
                    windowManager.removeView(infoView);
                    infoView = null;
                }
                break;
            case CONTACT:
                if (contactView != null) {
                    windowManager.removeView(contactView);
                    contactView = null;
                }
                break;
            case APP:
                if (appView != null) {
                    windowManager.removeView(appView);
                    appView = null;
                }
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sidebarType);
        }
    }

    private void updateForeground() {
        // The service stays in the foreground only while the notification setting is on and at
        // least one sidebar is active. Otherwise stopForeground(true) also removes the
        // notification.
        if (prefs.isNotificationShown(this) && (prefs.isContactsSidebarActive(this) || prefs.isInfoDashboardActive(this) || prefs.isAppSidebarActive(this))) {
            Intent intent = new Intent(this, ToggleOverlayActivity.class);
            // Tapping the notification and pressing its action button both open
            // ToggleOverlayActivity. FLAG_UPDATE_CURRENT reuses the pending intent with request
            // code 1.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = getString(R.string.app_notification_title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(getString(R.string.app_notification_text)).setSmallIcon(R.drawable.ic_visibility_white_24dp).setContentIntent(pendingIntent).addAction(0, getString(R.string.app_notification_button), pendingIntent).setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Secret visibility keeps the notification off the lock screen. Minimum priority
                // and no timestamp keep it unobtrusive.
                builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                builder.setColor(getResources().getColor(R.color.colorAccent));
            }

            builder.setShowWhen(false);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);

            // The fixed id 999 means repeated calls update the same notification instead of adding
            // new ones.
            startForeground(999, builder.build());
        } else {
            stopForeground(true);
        }
    }

    /**
     * One listener per handle. It opens that handle's sidebar at most once per gesture and
     * vibrates on open or on a release that did not open.
     */
    private class OverlayTouchListener implements View.OnTouchListener {

        float lastX = 0;
        boolean swipingInward = false;
        boolean opened = false;
        boolean fromRight;
        SidebarType type;
        private float downX;
        private float downY;

        public OverlayTouchListener(SidebarType sidebarType) {
            fromRight = sidebarSettings.isOnRightSide(sidebarType);
            type = sidebarType;
        }

        @Override
        public boolean onTouch(View sliderView, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down point is the origin for the swipe-distance test, and the
                    // per-gesture flags are reset for the new touch.
                    downX = event.getX();
                    downY = event.getY();
                    swipingInward = false;
                    opened = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    swipingInward = fromRight && event.getX() > lastX || !fromRight && event.getX() < lastX;

                    // The sidebar opens on the first move that is more than 10 dp from the down
                    // point in any direction. For example, at density 2 a move of 24 px across and
                    // 18 px down is 30 px, which is 15 dp, so the sidebar opens.
                    if (!opened && isSwipeDistanceReached(event)) {
                        opened = true;
                        startSidebarActivity(type, fromRight);
                        vibrate(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger before the threshold was reached counts as a dismiss and
                    // gives the dismiss vibration.
                    if (!opened) {
                        vibrate(false);
                    }
                    break;
            }

            lastX = event.getX();
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }

        private void vibrate(boolean open) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (v.hasVibrator()) {
                // Both vibrations are on unless their preference is turned off. The open vibration
                // is one 5 ms pulse with no delay; the dismiss vibration is two 5 ms pulses 100 ms
                // apart. A repeat index of -1 plays each pattern once.
                if (open && prefs.getBooleanPref(OverlayService.this, "pref_vibrate_on_open", true)) {
                    v.vibrate(new long[]{0, 5}, -1);
                } else if (!open && prefs.getBooleanPref(OverlayService.this, "pref_vibrate_on_dismiss", true)) {
                    v.vibrate(new long[]{0, 5, 100, 5}, -1);
                }
            }
        }

        private boolean isSwipeDistanceReached(MotionEvent event) {
            float dX = distanceBetween(downX, downY, event.getX(), event.getY());
            float swipeDistance = 10;
            return dX > swipeDistance;
        }

        /**
         * Euclidean distance in pixels, converted to dp so the 10 dp threshold is the same
         * physical length at any screen density.
         */
        private float distanceBetween(float x1, float y1, float x2, float y2) {
            float x = x1 - x2;
            float y = y1 - y2;
            float distance = (float) Math.sqrt(x * x + y * y);
            return pxToDp(distance);
        }

        private float pxToDp(float px) {
            // Density is pixels per dp, for example 2.0 on an xhdpi screen, so 30 px becomes 15
            // dp.
            return px / getResources().getDisplayMetrics().density;
        }
    }
}
