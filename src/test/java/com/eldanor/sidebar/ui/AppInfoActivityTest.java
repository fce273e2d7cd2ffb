/*
 * Checks the app details screen for a single package. The Device text and the shadowed PackageInfo
 * fix what the screen reads, and an inline executor lets background tasks finish during the looper
 * idle. Each field is then compared with the expected text, and each button is checked for the
 * intent it starts or for finishing the screen.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    @Test
    public void showsThePackagesDetailsAndItsButtonsOpenSettingsStoreAndTheApp() {
        // Declares the app Notes and registers com.android.settings as the handler for the
        // details-settings action, so the settings button's intent has an activity to go to.
        new Device("app: org.example.notes | Notes\n"
                + "handler: " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " | package | com.android.settings").apply();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.example.notes");
        // The fields are set on the package manager's mutable record, so the screen reads these
        // values when it loads.
        info.versionCode = 42;
        info.firstInstallTime = 1584273600000L; // 2020-03-15 12:00 UTC
        info.lastUpdateTime = 1602676800000L; // 2020-10-14 12:00 UTC
        info.requestedPermissions = new String[]{"android.permission.INTERNET", "org.example.notes.SYNC"};
        // AsyncTask work then runs on the calling thread, so after the looper idles below the
        // loaded details are already in the views.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppInfoActivity.class)
                .putExtra("APP_INFO_PACKAGE", "org.example.notes").putExtra("APP_INFO_TRANSITION_NAME", "icon");
        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Parallel arrays: field i must show shown[i]. The times appear as dates without a time of
        // day, and the permissions appear one per line.
        int[] fields = {R.id.app_name, R.id.app_package, R.id.app_version_name, R.id.app_version_code,
                R.id.app_install_date, R.id.app_update_date, R.id.app_permissions};
        String[] shown = {"Notes", "org.example.notes", "1.0", "42", "Mar 15, 2020", "Oct 14, 2020",
                "android.permission.INTERNET\norg.example.notes.SYNC"};
        for (int i = 0; i < fields.length; i++)
            assertEquals(shown[i], ((TextView) activity.findViewById(fields[i])).getText().toString());
        // Each permission gets its own BulletSpan: two permissions give two spans.
        Spanned permissions = (Spanned) ((TextView) activity.findViewById(R.id.app_permissions)).getText();
        assertEquals(2, permissions.getSpans(0, permissions.length(), BulletSpan.class).length);

        // The buttons are checked in order: settings with a package URI, store with a market URI,
        // launch aimed at the package, and OK finishing the screen. Each getNextStartedActivity
        // call takes one started intent.
        activity.findViewById(R.id.button_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.example.notes", settings.getDataString());
        activity.findViewById(R.id.button_store).performClick();
        assertEquals("market://details?id=org.example.notes", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.button_launch).performClick();
        assertEquals("org.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        activity.findViewById(R.id.button_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
