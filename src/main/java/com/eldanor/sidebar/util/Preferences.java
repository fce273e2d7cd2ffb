/*
 * Typed accessors over the app's default SharedPreferences file. They cover launch counts per
 * sidebar type and on/off flags for the info, contact and app sidebars. They also hold per-sidebar
 * slider side, position, color, opacity and width, contact and app display options, and the
 * analytics opt-out. Each accessor fetches the default preferences for the given context, so every
 * value is shared with any other code reading that same file. Setters use apply, which changes the
 * in-memory values at once and writes to disk in the background. Getters fall back to a fixed
 * default when a key is absent.
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eldanor.sidebar.lists.types.SidebarType;
import com.google.android.gms.analytics.GoogleAnalytics;

public class Preferences {

    /**
     * Created eagerly when the class loads; the class has no fields, so the single instance only
     * groups the methods.
     */
    private static Preferences instance = new Preferences();

    private Preferences() {
    }

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * The stored flag means "use analytics" while the tracker takes an opt-out, hence the
     * negation; with no stored value analytics stay on, since the default true gives an opt-out of
     * false.
     */
    public void updateAnalyticsSetting(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean useAnalytics = preferences.getBoolean("pref_use_google_analytics", true);
        // Uses the application context so the analytics singleton does not hold the caller's
        // context.
        GoogleAnalytics.getInstance(context.getApplicationContext()).setAppOptOut(!useAnalytics);
    }

    public boolean isNotificationShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("pref_show_notification", true);
    }

    /**
     * Read-add-store on one key: a stored 4 becomes 5 and 5 is returned; the first launch of a
     * type returns 1.
     */
    public int incrementLaunchCount(Context context, SidebarType sidebar) {
        String key = getLaunchKey(sidebar);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int count = preferences.getInt(key, 0) + 1;
        // apply updates memory before the disk write finishes, so a following getLaunchCount
        // already sees the new count.
        preferences.edit().putInt(key, count).apply();

        return count;
    }

    public int getLaunchCount(Context context, SidebarType sidebar) {
        String key = getLaunchKey(sidebar);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    /**
     * Each of APP, INFO and CONTACT gets its own counter key. ALL and any other value, null
     * included, share pref_launch_general, so their launches are counted together.
     */
    private String getLaunchKey(SidebarType sidebar) {
        String key;
        if (sidebar == SidebarType.APP) {
            key = "pref_launch_app";
        } else if (sidebar == SidebarType.INFO) {
            key = "pref_launch_info";
        } else if (sidebar == SidebarType.CONTACT) {
            key = "pref_launch_contact";
        } else if (sidebar == SidebarType.ALL) {
            key = "pref_launch_general";
        } else {
            Log.w(Preferences.class.getSimpleName(), "SidebarType not supported: " + sidebar);
            key = "pref_launch_general";
        }
        return key;
    }

    public int getDimBackground(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 50 when no value has been stored.
        return preferences.getInt("pref_general_dim_background", 50);
    }

    public boolean isFirstRunInitialized(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // false until setFirstRunInitialized(true) has been stored, so a fresh install reports not
        // initialized.
        return sharedPreferences.getBoolean("pref_first_run_initialization", false);
    }

    public void setFirstRunInitialized(Context context, boolean initialized) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_first_run_initialization", initialized).apply();
    }

    public boolean isAppLabelInitialized(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same pattern as the first-run flag, kept under its own key.
        return sharedPreferences.getBoolean("pref_app_label_initialization", false);
    }

    public void setAppLabelInitialized(Context context, boolean initialized) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_app_label_initialization", initialized).apply();
    }

    /**
     * The three sidebar activity flags use upper-case keys, unlike the other keys here. Each
     * defaults to false, so no sidebar counts as active on a fresh install.
     */
    public boolean isInfoDashboardActive(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("PREF_INFO_DASHBOARD_ACTIVE", false);
    }

    public void setInfoDashboardActive(Context context, boolean active) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("PREF_INFO_DASHBOARD_ACTIVE", active).apply();
    }

    public boolean isContactsSidebarActive(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("PREF_CONTACTS_SIDEBAR_ACTIVE", false);
    }

    public void setContactsSidebarActive(Context context, boolean active) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("PREF_CONTACTS_SIDEBAR_ACTIVE", active).apply();
    }

    public boolean isAppSidebarActive(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("PREF_APP_SIDEBAR_ACTIVE", false);
    }

    public void setAppSidebarActive(Context context, boolean active) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("PREF_APP_SIDEBAR_ACTIVE", active).apply();
    }

    public boolean isInfoSliderSide(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // true means right, matching the setter's parameter, so the default side is right.
        return sharedPreferences.getBoolean("pref_info_slider_side", true);
    }

    /**
     * Stores the same meaning isInfoSliderSide reads back, so passing false puts the slider on the
     * left.
     */
    public void setInfoSliderSide(Context context, boolean right) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_info_slider_side", right).apply();
    }

    public boolean isContactSliderSide(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same convention as the info slider: true means right.
        return sharedPreferences.getBoolean("pref_contact_slider_side", true);
    }

    public void setContactSliderSide(Context context, boolean right) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_contact_slider_side", right).apply();
    }

    public boolean isAppSliderSide(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same convention as the info slider: true means right.
        return sharedPreferences.getBoolean("pref_app_slider_side", true);
    }

    public void setAppSliderSide(Context context, boolean right) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_app_slider_side", right).apply();
    }

    /**
     * Positions are stored as plain ints with no range check here.
     */
    public void setInfoSliderPosition(Context context, int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_info_slider_position", position).apply();
    }

    public int getInfoSliderPosition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no position was stored, the same default used by the slider color and
        // width getters.
        return sharedPreferences.getInt("pref_info_slider_position", -1);
    }

    public void setContactSliderPosition(Context context, int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_contact_slider_position", position).apply();
    }

    public int getContactSliderPosition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_contact_slider_position", -1);
    }

    public void setAppSliderPosition(Context context, int position) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_app_slider_position", position).apply();
    }

    public int getAppSliderPosition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_app_slider_position", -1);
    }

    public void setInfoSliderColor(Context context, int color) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_info_slider_color", color).apply();
    }

    public int getInfoSliderColor(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when no color was stored.
        return sharedPreferences.getInt("pref_info_slider_color", -1);
    }

    public void setAppSliderColor(Context context, int color) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_app_slider_color", color).apply();
    }

    public int getAppSliderColor(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when no color was stored.
        return sharedPreferences.getInt("pref_app_slider_color", -1);
    }

    public void setContactSliderColor(Context context, int color) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_contact_slider_color", color).apply();
    }

    public int getContactSliderColor(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when no color was stored.
        return sharedPreferences.getInt("pref_contact_slider_color", -1);
    }

    public void setInfoSliderOpacity(Context context, int opacity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_info_slider_opacity", opacity).apply();
    }

    public int getInfoSliderOpacity(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // All three slider opacities default to 30 when unset.
        return sharedPreferences.getInt("pref_info_slider_opacity", 30);
    }

    public void setAppSliderOpacity(Context context, int opacity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_app_slider_opacity", opacity).apply();
    }

    public int getAppSliderOpacity(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_app_slider_opacity", 30);
    }

    public void setContactSliderOpacity(Context context, int opacity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_contact_slider_opacity", opacity).apply();
    }

    public int getContactSliderOpacity(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_contact_slider_opacity", 30);
    }

    public void setInfoSliderWidth(Context context, int width) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_info_slider_width", width).apply();
    }

    public int getInfoSliderWidth(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Width defaults to -1 when unset, for each of the three sliders.
        return sharedPreferences.getInt("pref_info_slider_width", -1);
    }

    public void setAppSliderWidth(Context context, int width) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_app_slider_width", width).apply();
    }

    public int getAppSliderWidth(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_app_slider_width", -1);
    }

    public void setContactSliderWidth(Context context, int width) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("pref_contact_slider_width", width).apply();
    }

    public int getContactSliderWidth(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("pref_contact_slider_width", -1);
    }

    public int getContactShowNameMode(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string and parsed here. The default "1" gives 1, while a stored value that
        // is not a number makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(sharedPreferences.getString("pref_contact_show_name", "1"));
    }

    public boolean isContactFavoriteOnly(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("pref_contact_filter_favorite", false);
    }

    public void setContactFavoriteOnly(Context context, boolean favoriteOnly) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_contact_filter_favorite", favoriteOnly).apply();
    }

    public boolean isContactIconSmall(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // True only for "1", compared ignoring case; an unset key also counts as small through the
        // default, and any other stored string gives false.
        return sharedPreferences.getString("pref_contact_icon_size", "1").equalsIgnoreCase("1");
    }

    public boolean isContactThemeDefault(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same rule as the icon size: only "1", or no stored value, gives the default theme.
        return sharedPreferences.getString("pref_sidebar_contact_theme", "1").equalsIgnoreCase("1");
    }

    public boolean isAppIconSmall(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same "1"-means-true rule as the contact icon size, so an unset key counts as small.
        return sharedPreferences.getString("pref_app_icon_size", "1").equalsIgnoreCase("1");
    }

    public boolean isAppShowName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // App names are shown unless the user turned them off.
        return sharedPreferences.getBoolean("pref_app_show_name", true);
    }

    public boolean isAppShowNavButtons(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Navigation buttons are shown by default.
        return sharedPreferences.getBoolean("pref_app_show_nav_buttons", true);
    }

    public boolean isAppThemeDefault(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same "1"-means-true rule as the contact theme.
        return sharedPreferences.getString("pref_sidebar_app_theme", "1").equalsIgnoreCase("1");
    }

    public void setInfoTaskManager(Context context, String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("pref_info_task_manager", packageName).apply();
    }

    public String getInfoTaskManager(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no package has been stored, so callers must handle the missing case.
        return sharedPreferences.getString("pref_info_task_manager", null);
    }

    public boolean isFavContactShowList(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when unset.
        return sharedPreferences.getBoolean("pref_fav_contact_show_list", true);
    }

    public void setFavContactShowList(Context context, boolean showList) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean("pref_fav_contact_show_list", showList).apply();
    }

    public boolean isInfoThemeDefault(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same "1"-means-true rule as the other theme getters.
        return sharedPreferences.getString("pref_sidebar_info_theme", "1").equalsIgnoreCase("1");
    }


    /**
     * These generic accessors use the same file as the named ones, so a key used above reaches
     * that same stored value. Reading a key through a getter of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public String getStringPref(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setStringPref(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing null removes the key for putString, so a later read falls back to the default.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is returned only when the key is absent; a stored 0 is returned as 0.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setIntPref(Context context, String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same behavior as getIntPref: an absent key yields the passed default.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply, like the other setters, so the new value is visible at once and written later.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
