/*
 * Opens a system screen matching the tapped stats view: RAM launches the app package saved in
 * preferences as task manager, disk opens internal storage settings, battery opens power usage.
 * Other view ids do nothing, and an intent that no installed activity can handle is dropped
 * instead of started.
 */
package com.eldanor.sidebar.stats;

import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.Preferences;

public class InfoClickListener implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {		
		Intent intent = null;			
		if (v.getId() == R.id.ram) {
			String infoTaskManager = Preferences.getInstance().getInfoTaskManager(v.getContext());
			if (!TextUtils.isEmpty(infoTaskManager)) {
				intent = v.getContext().getPackageManager().getLaunchIntentForPackage(infoTaskManager);
			}
			// Reached when no package is saved or the saved one has no launch intent, so RAM falls
			// back to the application settings list.
			if (intent == null) {
				intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
			}
		} else if (v.getId() == R.id.disk) {
			intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        } else if (v.getId() == R.id.battery) {
        	intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        } else {
        	return;
        }
        if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
        	v.getContext().startActivity(intent);
        }
	}
}
