package com.eldanor.sidebar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device that the app runs on under Robolectric: its state comes from a device file (the start
 * command's) or a test's text, one entry a line, "keyword: value | value ...":
 * <pre>
 * app: com.google.android.gm | Gmail      an installed app with a launcher entry
 * overlay: true                           the overlay permission is granted
 * grant: android.permission.READ_CONTACTS a runtime permission is granted
 * handler: android.intent.action.SENDTO | mailto | org.example.mail   an app handling that action and scheme
 * </pre>
 * Lines starting with # are comments. {@link #settle()} does the system's part that Robolectric
 * only records: it runs each service that the app starts until nothing is left to do.
 */
public class Device {
    private final Map<String, List<String[]>> entries = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public static Device fromFile(String path) throws IOException {
        return path == null || path.isEmpty() ? new Device("")
                : new Device(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public Device(String text) {
        resetApp();
        for (String line : text.split("\n")) {
            line = line.trim();
            int colon = line.indexOf(':');
            if (line.isEmpty() || line.startsWith("#") || colon < 0) continue;
            String[] values = line.substring(colon + 1).split("\\|");
            for (int i = 0; i < values.length; i++) values[i] = values[i].trim();
            get(line.substring(0, colon).trim()).add(values);
        }
    }

    /** Robolectric keeps static state between tests: the app's caches start empty again. */
    private static void resetApp() {
        String[][] fields = {{"adapter.GroupManager", "instance", "initialized"},
                {"adapter.AppDataProvider", "instance", "initialized"}, {"adapter.ItemStore", "instance"},
                {"adapter.WidgetCatalog", "instance"}, {"util.PermissionUtils", "requestPending"}};
        try {
            for (String[] entry : fields) {
                Class<?> type = Class.forName("com.eldanor.sidebar." + entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    Field field = type.getDeclaredField(entry[i]);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
            Field apps = Class.forName("com.eldanor.sidebar.adapter.AppDataProvider").getDeclaredField("apps");
            Field byPackage = Class.forName("com.eldanor.sidebar.adapter.AppDataProvider").getDeclaredField("appsByPackage");
            apps.setAccessible(true);
            byPackage.setAccessible(true);
            ((List<?>) apps.get(null)).clear();
            ((Map<?, ?>) byPackage.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.android.vending.billing.InAppBillingService.reset();
    }

    public List<String[]> get(String keyword) {
        if (!entries.containsKey(keyword)) entries.put(keyword, new ArrayList<String[]>());
        return entries.get(keyword);
    }

    /** Sets the device's state; call before the component starts. */
    public Device apply() {
        Application app = RuntimeEnvironment.getApplication();
        for (String[] appEntry : get("app")) installApp(appEntry[0], appEntry.length > 1 ? appEntry[1] : appEntry[0]);
        for (String[] overlay : get("overlay")) ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(overlay[0]));
        for (String[] grant : get("grant")) shadowOf(app).grantPermissions(grant);
        // handler: ACTION | SCHEME | PACKAGE, an activity of PACKAGE that handles ACTION on SCHEME: data
        for (String[] handler : get("handler")) {
            IntentFilter filter = new IntentFilter(handler[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (!handler[1].isEmpty()) filter.addDataScheme(handler[1]);
            ComponentName handlerActivity = new ComponentName(handler[2], handler[2] + ".Handler");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handlerActivity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handlerActivity, filter);
        }
        return this;
    }

    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Runs the main looper and every service the app starts or stops, until things settle. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> controller = services.remove(serviceClass(stopped));
                if (controller != null) controller.destroy();
                continue;
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return;
            Class<? extends Service> type = serviceClass(started);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService((Class) type, started).create();
                services.put(type, controller);
            }
            controller.withIntent(started).startCommand(0, round + 1);
            if (controller.get() instanceof IntentService) shadowOf(serviceLooper(controller.get())).idle();
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper serviceLooper(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
