package com.eldanor.sidebar.ui;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;

import com.eldanor.sidebar.R;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class AboutAppActivity extends com.eldanor.sidebar.ui.misc.AppCompatPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		addPreferencesFromResource(R.xml.about_app);
		// bind the summaries
		bindSummary(findPreference("pref_about_version"));
		bindSummary(findPreference("pref_about_copyright"));	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the plain PreferenceFragment class may be attached to this activity; any other
		// fragment name is refused.
		return PreferenceFragment.class.getName().equals(fragmentName);
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {				
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			handled = true;
			// If the superclass does not handle Up, NavUtils.navigateUpFromSameTask(this) is called, and the item counts as
			// handled either way.
			if (!super.onMenuItemSelected(featureId, item)) {
				NavUtils.navigateUpFromSameTask(this);
			}
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}
	
	/**
	 * The listener is static and holds no activity, so it works only through each preference's own
	 * context.
	 */
	private static Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			if (preference.getKey().equalsIgnoreCase("pref_about_version")) {
				try {
			        String versionName = preference.getContext().getPackageManager().getPackageInfo(preference.getContext().getPackageName(), 0).versionName;
			        preference.setSummary(versionName);
			    } catch (PackageManager.NameNotFoundException e) {
			    	// When the package lookup fails, the summary stays as it was.
			    	Log.w(getClass().getSimpleName(), e.getLocalizedMessage(), e);
			    }
			} else if (preference.getKey().equalsIgnoreCase("pref_about_copyright")) {
				String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
				// String.replace swaps every literal "%s" and leaves other format characters
				// untouched, unlike String.format.
				preference.setSummary(preference.getContext().getString(R.string.about_copyright_summary).replace("%s", year));
			}
			// Returning true lets a real change be saved.
			return true;
		}
	};

	private static void bindSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(changeListener);
		// Setting a listener does not fire it, so it is called directly here. The stored string,
		// or "" when none is saved, is passed but not used.
		changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
}
