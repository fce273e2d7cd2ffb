/*
 * Static helpers that send screen views, events and non-fatal exceptions to Google Analytics
 * through the Tracker held by GlobalApplication. Every method first checks the app-level opt-out
 * flag of GoogleAnalytics and sends nothing when it is set. Every method casts the context's
 * application context to GlobalApplication, so it only works inside this app's process. Some
 * methods also skip sending when the tracker is null.
 */
package com.eldanor.sidebar.util;

import android.content.Context;

import com.eldanor.sidebar.lists.types.SidebarType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    public static void sendScreenView(String activityName, Context context) {
        if(!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            // The screen name stays set on the shared tracker for later hits, not just this screen
            // view.
            t.setScreenName(activityName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendSidebarToggle(SidebarType type, boolean active, Context context) {
        if(!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            if(t != null) {
                // Action and label carry the same text, for example the type's title followed by
                // ": enabled" when active is true.
                String label = type.getTitle() + ": " + (active ? "enabled" : "disabled");
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Sidebar Activation")
                        .setAction(label)
                        .setLabel(label)
                        .build());
            }
        }
    }

    public static void sendAppGroupCount(Context context, int groupSize, int launchCount) {
        if(!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            if(t != null) {
                // The group count goes in the numeric value and the launch count in the label. For
                // example, groupSize 4 and launchCount 10 give the label "App Groups after launch
                // 10" with value 4.
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Statistics")
                        .setAction("App Group Count")
                        .setLabel("App Groups after launch " + launchCount)
                        .setValue(groupSize)
                        .build());
            }
        }
    }

    /**
     * Sends three events that share one action text, one per sidebar type. Each has value 1 if
     * that sidebar is active in Preferences and 0 otherwise; launchCount 5 gives the action
     * "Sidebars in use after 5 general launches".
     */
    public static void sendSidebarUsage(Context context, int launchCount) {
        if(!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            if(t != null) {
                Preferences pref = Preferences.getInstance();
                String label = "Sidebars in use after " + launchCount + " general launches";
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Statistics")
                        .setAction(label)
                        .setLabel(SidebarType.APP.getTitle() + " in use")
                        .setValue(pref.isAppSidebarActive(context) ? 1 : 0)
                        .build());
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Statistics")
                        .setAction(label)
                        .setLabel(SidebarType.CONTACT.getTitle() + " in use")
                        .setValue(pref.isContactsSidebarActive(context) ? 1 : 0)
                        .build());
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Statistics")
                        .setAction(label)
                        .setLabel(SidebarType.INFO.getTitle() + " in use")
                        .setValue(pref.isInfoDashboardActive(context) ? 1 : 0)
                        .build());
            }
        }
    }

    /**
     * Called from AdBannerController.closeAd; the ad unit id is the label and the value is always
     * 1.
     */
    public static void sendAdCancelled(Context context, String adUnitId) {
        if (!isAnalyticsDisabled(context)) {
            ((GlobalApplication)context.getApplicationContext()).getTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("")
                            .setAction("Ad is cancelled by user")
                            .setLabel(adUnitId)
                            .setValue(1)
                            .build());
        }
    }

    /**
     * Called from AdEventListener.onAdOpened, with the same label and value layout as
     * sendAdCancelled.
     */
    public static void sendAdClicked(Context context, String adUnitId) {
        if (!isAnalyticsDisabled(context)) {
            ((GlobalApplication)context.getApplicationContext()).getTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("")
                            .setAction("Ad is clicked by user")
                            .setLabel(adUnitId)
                            .setValue(1)
                            .build());
        }
    }

    /**
     * The three purchase events share the "Premium" category and differ in action; only the
     * failure event carries a label, the result text passed in.
     */
    public static void sendPurchaseStarted(Context context) {
        if (!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Purchase: initiated in Activity")
                    .build());
        }
    }

    public static void sendPurchaseSucceeded(Context context) {
        if (!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Purchase: finished successful")
                    .build());
        }
    }

    public static void sendPurchaseFailed(Context context, String result) {
        if (!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Premium")
                    .setAction("Purchase: finished unsuccessful")
                    .setLabel(result)
                    .build());
        }
    }

    /**
     * Both action and label come from the caller, under a fixed category.
     */
    public static void sendRatingPrompt(Context context, String action, String result) {
        if (!isAnalyticsDisabled(context)) {
            Tracker t = ((GlobalApplication) context.getApplicationContext()).getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Ask for Rating")
                    .setAction(action)
                    .setLabel(result)
                    .build());
        }
    }

    /**
     * The caller's text goes in the label under a fixed action, as in sendOverlayPermission.
     */
    public static void sendOverlayHidden(Context context, String activity) {
        if (!isAnalyticsDisabled(context)) {
            ((GlobalApplication)context.getApplicationContext()).getTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Statistics")
                            .setAction("hide display overlay")
                            .setLabel(activity)
                            .build());
        }
    }

    public static void sendOverlayPermission(Context context, String action) {
        if (!isAnalyticsDisabled(context)) {
            ((GlobalApplication)context.getApplicationContext()).getTracker().send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Statistics")
                            .setAction("manage overlay permission")
                            .setLabel(action)
                            .build());
        }
    }

    /**
     * StandardExceptionParser builds the description from the current thread name and the
     * throwable, and the hit is always marked non-fatal.
     */
    public static void sendException(Context context, Throwable throwable) {
        if (!isAnalyticsDisabled(context)) {
            ((GlobalApplication)context.getApplicationContext()).getTracker().send(
                    new HitBuilders.ExceptionBuilder()
                            .setDescription(new StandardExceptionParser(context, null)
                                    .getDescription(Thread.currentThread().getName(), throwable))
                            .setFatal(false)
                            .build());
        }
    }

    /**
     * Reads the opt-out flag from the GoogleAnalytics singleton on each call, so a change made
     * elsewhere applies to the next send.
     */
    private static boolean isAnalyticsDisabled(Context context) {
        return GoogleAnalytics.getInstance(context).getAppOptOut();
    }
}
