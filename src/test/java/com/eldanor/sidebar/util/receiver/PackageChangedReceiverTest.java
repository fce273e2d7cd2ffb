/*
 * Checks how package broadcasts reach the stored app list and the groups. An install with a
 * launcher entry adds the app, and a full removal drops it from the list and from the groups. An
 * update replaces the stored label. Each test first applies and settles a device so that stored
 * apps and groups exist. It then changes the package manager and hands the matching broadcast
 * straight to a new receiver. A package without a launcher entry, and the removal half of an
 * update, leave everything as it was.
 */
package com.eldanor.sidebar.util.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.adapter.AppDataProvider;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the system delivers (Robolectric drops the manifest filter's "package" scheme, so it is handed over here). */
    private void broadcast(String action, String packageName, boolean replacing) {
        // The package name travels as the data URI, and EXTRA_REPLACING tells an update apart from
        // a plain install or removal.
        new PackageChangedReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    private static String labels(List<AppEntry> entries) {
        List<String> labels = new ArrayList<>();
        for (AppEntry entry : entries) labels.add(entry.getLabel());
        return labels.toString();
    }

    @Test
    public void installsUninstallsAndUpdatesReachTheStoredAppsAndGroups() {
        new Device("app: com.google.android.gm | Gmail\napp: org.example.notes | Notes").apply().settle();
        AppDataProvider apps = AppDataProvider.getInstance(app);
        // The groups are fetched once and read again after each broadcast, so the changes must
        // reach these same group objects.
        List<AppGroup> groups = GroupManager.getInstance(app).getGroups();

        // The package is installed before the broadcast so the receiver can look it up; Atlas
        // sorts first by label.
        Device.installApp("org.example.maps", "Atlas");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.maps", false);
        assertEquals("[Atlas, Gmail, Notes, Sidebar]", labels(apps.getApps()));
        // Group 0 lists every stored app here, and the new one joins it.
        assertEquals("[Atlas, Gmail, Notes, Sidebar]", labels(groups.get(0).getApps()));

        shadowOf(app.getPackageManager()).removePackage("com.google.android.gm");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.google.android.gm", false);
        assertEquals("[Atlas, Notes, Sidebar]", labels(apps.getApps()));
        assertEquals("[Atlas, Notes, Sidebar]", labels(groups.get(0).getApps()));
        assertEquals("[]", labels(groups.get(1).getApps()));

        Device.installApp("org.example.notes", "Jotter");
        // An update arrives as ADDED with replacing set. The stored entry takes the new label, so
        // Jotter takes Notes' place in the sorted list.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.notes", true);
        assertEquals("[Atlas, Jotter, Sidebar]", labels(apps.getApps()));
    }

    @Test
    public void appsWithoutLauncherEntryAndHalfAnUpdateChangeNothing() {
        new Device("app: org.example.notes | Notes").apply().settle();
        AppDataProvider apps = AppDataProvider.getInstance(app);
        List<AppGroup> groups = GroupManager.getInstance(app).getGroups();

        // A bare PackageInfo that declares no activities, so the package has no launcher entry to
        // store.
        android.content.pm.PackageInfo service = new android.content.pm.PackageInfo();
        service.packageName = "org.example.service";
        service.applicationInfo = new android.content.pm.ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        shadowOf(app.getPackageManager()).installPackage(service);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.service", false);
        // The removal half of an update keeps the app and its places.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.notes", true);
        // Neither broadcast changed the list or group 0.
        assertEquals("[Notes, Sidebar]", labels(apps.getApps()));
        assertEquals("[Notes, Sidebar]", labels(groups.get(0).getApps()));
    }
}
