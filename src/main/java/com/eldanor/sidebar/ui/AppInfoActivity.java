/*
 * Shows a dialog-style screen about one installed package named by the APP_INFO_PACKAGE extra: its
 * icon, label, package name, version, install and update dates and the labels of its requested
 * permissions. Buttons open its system settings page or its store page, launch it, or close the
 * screen. onCreate sets the theme and wires the views; then PackageInfoLoadTask reads the package
 * on a background thread through loadPackageInfo into a PackageDetails holder, and showPackageInfo
 * binds it on the UI thread. On Lollipop and later the enter transition is postponed in onCreate.
 * waitForDraw starts it only once the icon, which carries the passed transition name, is about to
 * draw.
 */
package com.eldanor.sidebar.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.BulletTextBuilder;
import com.eldanor.sidebar.util.Preferences;

import java.util.Locale;

public class AppInfoActivity extends AppCompatActivity implements View.OnClickListener {

    String packageName;
    String transitionName;

    /**
     * Medium date style in the device's default locale, fixed when the activity is created; print
     * takes epoch milliseconds as kept in PackageDetails.
     */
    org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.mediumDate().withLocale(Locale.getDefault());

    private View dialogContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        packageName = extras.getString("APP_INFO_PACKAGE");
        transitionName = extras.getString("APP_INFO_TRANSITION_NAME");
        boolean calledFromSidebar = extras.getBoolean("CALLED_FROM_SIDEBAR");

        // configure style based on preferences
        Preferences preferences = Preferences.getInstance();
        // The dark theme is used only when the screen is opened from the sidebar and the theme
        // preference is not the default one; every other case gets the light theme.
        if (calledFromSidebar && !preferences.isAppThemeDefault(this)){
            // called from the sidebar while the dark theme is selected
            setTheme(R.style.AppThemeDark_Sidebar_Transparent_AppInfo);
        } else {
            // otherwise use the light theme
            setTheme(R.style.AppTheme_Sidebar_Transparent_AppInfo);
        }

        setContentView(R.layout.activity_app_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Held until the icon has been bound and is about to draw, at which point waitForDraw
            // starts it.
            postponeEnterTransition();
        }

        View root = findViewById(R.id.root);
        dialogContainer = findViewById(R.id.dialog_container);
        final View appInfos = findViewById(R.id.app_infos);
        final Button settingsButton = (Button) findViewById(R.id.button_settings);
        final Button storeButton = (Button) findViewById(R.id.button_store);
        final Button launchButton = (Button) findViewById(R.id.button_launch);
        Button okButton = (Button) findViewById(R.id.button_ok);

        if (root != null) {
            // Any touch on the root, that is outside the dialog, closes the screen just as Back
            // does.
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onBackPressed();
                    return true;
                }
            });
        }

        if (dialogContainer != null) {
            // Consumes touches on the dialog itself so they never reach the root's close-on-touch
            // listener.
            dialogContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        okButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        launchButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);

        // Entry animations run only on a fresh start, once the dialog has been laid out; the
        // listener removes itself after that first pass.
        if (savedInstanceState == null) {
            dialogContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    dialogContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    AnimationHelper.animateStartUp(settingsButton, AppInfoActivity.this, 1);
                    AnimationHelper.animateStartUp(storeButton, AppInfoActivity.this, 2);
                    AnimationHelper.animateStartUp(launchButton, AppInfoActivity.this, 3);
                    AnimationHelper.animateStartUp(appInfos, AppInfoActivity.this, 4);

                }
            });
        }

        // load package info
        new PackageInfoLoadTask().execute(packageName);
    }


    /**
     * Runs on the background thread. An empty or null name, or a package that cannot be found,
     * yields a PackageDetails with null fields and zero times. The missing-package exception is
     * caught here, so the caller always gets an object.
     */
    private PackageDetails loadPackageInfo(String pkgName){

        PackageDetails details = new PackageDetails();

        try {
            if (!TextUtils.isEmpty(pkgName)) {

                PackageInfo pi = getPackageManager().getPackageInfo(
                        pkgName, PackageManager.GET_PERMISSIONS);
                ApplicationInfo ai = pi.applicationInfo;

                details.versionName = pi.versionName;
                details.versionCode = String.valueOf(pi.versionCode);
                details.firstInstallTime = pi.firstInstallTime;
                details.lastUpdateTime = pi.lastUpdateTime;
                details.icon = ai.loadIcon(getPackageManager());
                details.label = ai.loadLabel(getPackageManager());
                details.packageName = pkgName;

                String[] requestedPermissions = pi.requestedPermissions;
                // Each requested permission is turned into its display label, and one the system
                // cannot resolve keeps its raw name, so the array keeps the requested length and
                // order.
                if (requestedPermissions != null)
                {
                    String[] permissions = new String[requestedPermissions.length];
                    for (int i = 0; i < requestedPermissions.length; i++)
                    {
                        // get permission label
                        try {
                            PermissionInfo permissionInfo = getPackageManager().getPermissionInfo(requestedPermissions[i], PackageManager.GET_META_DATA);
                            permissions[i] = permissionInfo.loadLabel(getPackageManager()).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            permissions[i] = requestedPermissions[i];
                        }
                    }

                    details.permissions = permissions;
                }

            }
            // Sent whenever the lookup does not throw, including for an empty name, but not when
            // the package is missing.
            AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return details;
    }



    private void showPackageInfo(PackageDetails packageDetails){
        TextView appVersionName = (TextView)findViewById(R.id.app_version_name);
        TextView appPermissions = (TextView)findViewById(R.id.app_permissions);
        TextView appPermissionsTitle = (TextView)findViewById(R.id.app_permissions_title);
        TextView appVersionCode = (TextView)findViewById(R.id.app_version_code);
        TextView appInstallDate = (TextView)findViewById(R.id.app_install_date);
        TextView appUpdateDate = (TextView)findViewById(R.id.app_update_date);
        TextView appName = (TextView)findViewById(R.id.app_name);
        TextView appPackage = (TextView)findViewById(R.id.app_package);
        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);

        appIcon.setImageDrawable(packageDetails.icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Gives the icon the name passed by the caller so it can act as the shared element of
            // the enter transition.
            appIcon.setTransitionName(transitionName);
        }

        appName.setText(packageDetails.label);
        appPackage.setText(packageDetails.packageName);
        appVersionName.setText(packageDetails.versionName);
        appVersionCode.setText(packageDetails.versionCode);

        appInstallDate.setText(dateFormatter.print(packageDetails.firstInstallTime));
        appUpdateDate.setText(dateFormatter.print(packageDetails.lastUpdateTime));

        // The list and its title are both hidden when the package requests no permissions.
        if (packageDetails.permissions != null && packageDetails.permissions.length != 0){
            appPermissions.setText(BulletTextBuilder.bulletList(20, packageDetails.permissions));
            appPermissions.setVisibility(View.VISIBLE);
            appPermissionsTitle.setVisibility(View.VISIBLE);
        } else {
            appPermissions.setText("");
            appPermissions.setVisibility(View.GONE);
            appPermissionsTitle.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            waitForDraw(appIcon);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // The settings intent is started only if some activity can resolve it; otherwise
        // showMessage is called instead.
        if (v.getId() == R.id.button_settings) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
            try {
                if (canHandle(intent)) {
                    startActivity(intent);
                } else {
                    showMessage("NOT CALLABLE");
                }
            } catch (ActivityNotFoundException ex) {
                Log.w("AppInfoActivity", "start activity failed", ex);
            }
        } else if (v.getId() == R.id.button_store) {
            // open store
            try {
                // Tries a store app first; when none can handle the scheme, the
                // ActivityNotFoundException sends the user to the store's web page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                // Fallback to the google play web app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                );
            }
        } else if (v.getId() == R.id.button_launch) {
            // launch package
            Intent i = getPackageManager().getLaunchIntentForPackage(packageName);

            // getLaunchIntentForPackage returns null for packages without a launcher activity, and
            // then the button does nothing.
            if (i != null) {
                startActivity(i);
            }
        } else if (v.getId() == R.id.button_ok) {
            onBackPressed();
        }

    }

    private boolean canHandle(Intent intent) {
        // Asks the package manager for activities that match the intent with the default category;
        // an empty result means startActivity would find no target.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private void showMessage(String msg) {
        // currently does nothing
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void waitForDraw(final View view) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }


    /**
     * Runs loadPackageInfo for the first argument off the UI thread and passes the result to
     * showPackageInfo on the UI thread.
     */
    private class PackageInfoLoadTask extends AsyncTask<String, Void, PackageDetails> {

        @Override
        protected PackageDetails doInBackground(String... params) {
            return loadInfo(params);
        }

        @Override
        protected void onPostExecute(PackageDetails packageDetails) {
            showInfo(packageDetails);
        }

        protected PackageDetails loadInfo(String...params){
            return loadPackageInfo(params[0]);
        }

        protected void showInfo(PackageDetails packageDetails){
            showPackageInfo(packageDetails);
        }

    }

    /**
     * Holder filled on the background thread and read on the UI thread; times are milliseconds
     * since the epoch, and the version code is kept as text for direct display.
     */
    private class PackageDetails {

        String versionName;
        String versionCode;
        String packageName;
        long firstInstallTime;
        long lastUpdateTime;

        CharSequence label;
        CharSequence[] permissions;
        Drawable icon;
    }
}
