// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics), which is not rebuilt:
// it hands out trackers that write each hit to the log, and keeps the app-wide opt-out.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: every tracker writes to the log. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * Trackers here never read this flag and log every hit, while the real opt-out stops all hits.
     */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
