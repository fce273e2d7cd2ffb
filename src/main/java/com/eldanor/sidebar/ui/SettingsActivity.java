package com.eldanor.sidebar.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.ui.misc.AppCompatPreferenceActivity;
import com.eldanor.sidebar.util.services.OverlayService;

import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets, settings are split by
 * category, with category headers shown to the left of the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static PreferenceChangeHandler changeListener = new PreferenceChangeHandler();

    /**
     * The listener is a static field shared by every instance of this activity, so each new
     * instance replaces its context. The bind calls made by the fragments use whichever context
     * was set last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The base context is kept only to start OverlayService through startOverlay and
        // startOverlayFor. If it is null, those helpers start nothing.
        changeListener.setContext(this.getBaseContext());
    }

    /**
     * Enables the up button of the action bar, if there is one.
     */
    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (onIsMultiPane() || !super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask keeps only the screen-size bits of screenLayout. Because the test is >= XLARGE,
        // only extra-large screens count; large screens get the single-pane layout.
        return (context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Returns true for the fragments this activity is allowed to show
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity calls this for every fragment name it is asked to show and refuses
        // names that return false. A new settings fragment must be added here or it cannot be
        // opened.
        return PreferenceFragment.class.getName().equals(fragmentName)
            || GeneralPreferenceFragment.class.getName().equals(fragmentName)
            || ContactSidebarPreferenceFragment.class.getName().equals(fragmentName)
            || AppSidebarPreferenceFragment.class.getName().equals(fragmentName)
            || InfoSidebarPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This method creates and starts the overlay service.
     */
    private static void startOverlay(Context context) {
        startOverlayFor(context, null);
    }

    /**
     * This method creates and starts the overlay service.
     */
    private static void startOverlayFor(Context context, SidebarType sidebarType) {
        // With a null context nothing is started. Without a sidebar type the intent carries no
        // extras at all, so the service gets a bare start request.
        Intent startIntent = null;

        if (context != null) {
            startIntent = new Intent(context.getApplicationContext(), OverlayService.class);
            if (sidebarType != null) {
                startIntent.putExtra("sidebartype", sidebarType.getCode());
                startIntent.putExtra("overlayaction", OverlayAction.START.getCode());
            }
            context.startService(startIntent);
        }
    }

    /**
     * This method returns the summary text for the argument preference and it's value
     */
    private static CharSequence getEntrySummary(Preference preference, String stringValue) {
        // The cast requires a ListPreference. Every caller passes either a slider-side key or a
        // preference already tested with instanceof.
        ListPreference listPreference = (ListPreference) preference;
        CharSequence summary = null;

        // findIndexOfValue returns -1 for a value not among the entry values, such as "" when
        // nothing is stored. The summary then stays null, which clears the shown summary.
        int index = listPreference.findIndexOfValue(stringValue);

        // Set the summary to reflect the new value.
        if (index >= 0) {
            summary = listPreference.getEntries()[index];
        }

        return summary;
    }

    /**
     * This method return true if the stored SharedPreference has a different value than the argument newValue.
     * It returns false if both values are null or empty or if both values are the same
     */
    private static boolean hasValueChanged(Preference preference, String newValue) {
        boolean changed = true;
        // The handler runs before the new value is stored, so this still reads the previous value.
        // A missing key reads as "". Matching is case-insensitive: stored "left" against new
        // "LEFT" counts as unchanged.
        String oldValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");

        // return false if both values are null or empty
        if (TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue)) {
            changed = false;
        } else if (!TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue)
                || TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(newValue)) {
            changed = true;
        }else if(oldValue.equalsIgnoreCase(newValue)){
            changed = false;
        }

        return changed;
    }

    /**
     * Applies a change listener to the preference passed
     */
    private static void attachChangeListener(Preference preference) {
        // Unlike the bind helpers, this does not call the handler with the current value, so
        // nothing runs until the user changes the preference.
        preference.setOnPreferenceChangeListener(changeListener);
    }

    /**
     * Binds the argument string preference to a change listener
     */
    private static void bindStringPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        String currentValue = PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), "");

        // This uses the same code path as a user change, so any side effect tied to the key also
        // runs every time the fragment is created.
        changeListener.onPreferenceChange(preference, currentValue);
    }

    /**
     * Binds the argument boolean preference to a change listener
     */
    private static void bindBooleanPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);

        // Trigger the listener immediately with the preference's current value.
        String currentValue = String.valueOf(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));

        changeListener.onPreferenceChange(preference, currentValue);
    }

    /**
     * This change listener is reacts on preference state changes and updates the preference summary or performs other actions
     */
    private static class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

        /**
         * This field holds the context used to start the overlay service.
         */
        Context context;

        /**
         * Sets the argument context to the context field.
         */
        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * This method is executed when a preference value changes
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must not be null. Keys are matched case-insensitively, and the specific
            // keys are tested before the generic ListPreference branch. Moving that branch up
            // would make the slider-side lists only update their summary and never restart the
            // overlay.
            String stringValue = value.toString();

            // Start overlay for notification preference
            if (preference.getKey().equalsIgnoreCase("pref_show_notification")) {
                startOverlay(context);

            } else if (preference.getKey().equalsIgnoreCase("pref_info_slider_side")) {
                // The overlay of this sidebar type is restarted only when the side actually
                // changes. Re-selecting the same entry does nothing here.
                if (hasValueChanged(preference, stringValue)) {
                    startOverlayFor(context, SidebarType.INFO);
                }
                CharSequence summary = getEntrySummary(preference, stringValue);
                preference.setSummary(summary);

            } else if (preference.getKey().equalsIgnoreCase("pref_contact_slider_side")) {
                if (hasValueChanged(preference, stringValue)) {
                    startOverlayFor(context, SidebarType.CONTACT);
                }
                CharSequence summary = getEntrySummary(preference, stringValue);
                preference.setSummary(summary);

            } else if (preference.getKey().equalsIgnoreCase("pref_use_google_analytics")) {
                // The cast needs a Boolean value. This key is only attached, never bound, so it
                // never receives the String built by the bind helpers. Turning the preference off
                // gives optOut = true.
                boolean optOut = !((Boolean) value);
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).setAppOptOut(optOut);

            } else if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                CharSequence summary = getEntrySummary(preference, stringValue);
                preference.setSummary(summary);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the framework store the new value. Returning false would reject
            // it.
            return true;
        }


    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // setHasOptionsMenu(true) is what routes menu selections, including home, to
            // onOptionsItemSelected below. The same applies to the other fragments.
            setHasOptionsMenu(true);

            // Bind the preferences to the change listener.
            bindBooleanPreference(findPreference("pref_show_notification"));
            attachChangeListener(findPreference("pref_use_google_analytics"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean valueToReturn;

            if (id == android.R.id.home) {
                // Home opens a new SettingsActivity rather than popping the fragment.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                valueToReturn = true;
            } else {
                valueToReturn = super.onOptionsItemSelected(item);
            }

            return valueToReturn;
        }
    }

    /**
     * This fragment shows contactsidebar preferences only.
     */
    public static class ContactSidebarPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sidebar_contact);
            setHasOptionsMenu(true);

            // Bind the summaries of the preferences to their values. When their values change, their summaries are updated to reflect the new value.
            bindStringPreference(findPreference("pref_contact_show_name"));
            bindStringPreference(findPreference("pref_contact_icon_size"));
            bindStringPreference(findPreference("pref_sidebar_contact_theme"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean valueToReturn;

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                valueToReturn = true;
            } else {
                valueToReturn = super.onOptionsItemSelected(item);
            }

            return valueToReturn;
        }
    }

    /**
     * This fragment shows infosidebar preferences only.
     */
    public static class InfoSidebarPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sidebar_info);
            setHasOptionsMenu(true);

            // Bind the summaries of the preferences to their values. When their values change, their summaries are updated to reflect the new value.
            bindStringPreference(findPreference("pref_sidebar_info_theme"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean valueToReturn;

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                valueToReturn = true;
            } else {
                valueToReturn = super.onOptionsItemSelected(item);
            }

            return valueToReturn;
        }
    }

    /**
     * This fragment shows appsidebar preferences only.
     */
    public static class AppSidebarPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sidebar_app);
            setHasOptionsMenu(true);

            // Bind the summaries of the preferences to their values. When their values change, their summaries are updated to reflect the new value.
            bindStringPreference(findPreference("pref_app_icon_size"));
            bindStringPreference(findPreference("pref_sidebar_app_theme"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean valueToReturn;

            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                valueToReturn = true;
            } else {
                valueToReturn = super.onOptionsItemSelected(item);
            }

            return valueToReturn;
        }
    }
}
