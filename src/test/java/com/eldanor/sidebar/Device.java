/*
 * Builds the device state for Robolectric tests and drives the app until it is idle. The
 * constructor clears the app's static caches, routes AsyncTasks to one counted background thread,
 * and parses the text into keyword rows. apply then pushes those rows into the package manager,
 * settings, sticky broadcasts, storage and memory stats, and the calendar, media and contacts
 * providers. settle loops over the main looper, the AsyncTasks, the loader pools and the service
 * starts and stops recorded by the shadow application, creating and destroying ServiceControllers
 * as it goes. The order is: construct, apply, start the component under test, then settle.
 */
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
    /**
     * Maps each keyword to its value rows in file order; a repeated keyword adds rows, so two app
     * lines give two rows under "app".
     */
    private final Map<String, List<String[]>> entries = new HashMap<>();
    /**
     * One controller per service class, kept between starts so later starts reach the same
     * instance until settle sees the service stopped and destroys it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The app's AsyncTasks run in turn on this thread, as AsyncTask.execute runs them; settle() waits for them. */
    private static final java.util.concurrent.ExecutorService ASYNC_TASKS =
            java.util.concurrent.Executors.newSingleThreadExecutor(work -> {
                // A daemon thread, so a task that never ends does not keep the test JVM from
                // exiting.
                Thread thread = new Thread(work, "AsyncTask");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Static like the executor, it counts every AsyncTask handed over since the class loaded;
     * settle compares it with the count it last waited for.
     */
    private static final java.util.concurrent.atomic.AtomicInteger asyncTasksStarted =
            new java.util.concurrent.atomic.AtomicInteger();

    public static Device fromFile(String path) throws IOException {
        // A null or empty path gives a device with no entries; a file is read as UTF-8.
        return path == null || path.isEmpty() ? new Device("")
                : new Device(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public Device(String text) {
        // Runs before parsing, so nothing left by an earlier test is visible to this device's
        // apply.
        resetApp();
        // Each AsyncTask the app executes is counted first and queued after, so settle knows a new
        // task exists even before it has started.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasksStarted.incrementAndGet();
            ASYNC_TASKS.execute(task);
        });
        for (String line : text.split("\n")) {
            line = line.trim();
            // Only the first colon splits the line, so values may contain colons: "event: Dentist
            // | today 10:00 | today 11:00" gives keyword "event" and the values "Dentist", "today
            // 10:00" and "today 11:00".
            int colon = line.indexOf(':');
            // Blank lines, # comments and lines without a colon are skipped silently.
            if (line.isEmpty() || line.startsWith("#") || colon < 0) continue;
            // The bar is escaped because split takes a regex, where a bare | would be an empty
            // alternative.
            String[] values = line.substring(colon + 1).split("\\|");
            for (int i = 0; i < values.length; i++) values[i] = values[i].trim();
            get(line.substring(0, colon).trim()).add(values);
        }
    }

    /** Robolectric keeps static state between tests: the app's caches start empty again. */
    private static void resetApp() {
        // Each row names a class under com.eldanor.sidebar, followed by the static fields to
        // reset: boolean fields become false and all others null.
        String[][] fields = {{"adapter.GroupManager", "instance", "initialized"},
                {"adapter.AppDataProvider", "instance", "initialized"}, {"adapter.ItemStore", "instance"},
                {"adapter.WidgetCatalog", "instance"}, {"util.PermissionUtils", "requestPending"}};
        try {
            for (String[] entry : fields) {
                Class<?> type = Class.forName("com.eldanor.sidebar." + entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    Field field = type.getDeclaredField(entry[i]);
                    // setAccessible lets set write fields that are not public.
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
            // These two static collections are emptied in place rather than set to null.
            Field apps = Class.forName("com.eldanor.sidebar.adapter.AppDataProvider").getDeclaredField("apps");
            Field byPackage = Class.forName("com.eldanor.sidebar.adapter.AppDataProvider").getDeclaredField("appsByPackage");
            apps.setAccessible(true);
            byPackage.setAccessible(true);
            ((List<?>) apps.get(null)).clear();
            ((Map<?, ?>) byPackage.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing class or field fails the test here instead of leaving stale
            // state behind.
            throw new IllegalStateException(e);
        }
        com.android.vending.billing.InAppBillingService.reset();
    }

    public List<String[]> get(String keyword) {
        // Creates an empty list on first use, so get never returns null. apply's loops then run
        // zero times for absent keywords, and tests can add rows before apply.
        if (!entries.containsKey(keyword)) entries.put(keyword, new ArrayList<String[]>());
        return entries.get(keyword);
    }

    /** Sets the device's state; call before the component starts. */
    public Device apply() {
        Application app = RuntimeEnvironment.getApplication();
        // With one value, the package name doubles as the label.
        for (String[] appEntry : get("app")) installApp(appEntry[0], appEntry.length > 1 ? appEntry[1] : appEntry[0]);
        // Every overlay line sets the same flag, so the last one wins.
        for (String[] overlay : get("overlay")) ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(overlay[0]));
        for (String[] grant : get("grant")) shadowOf(app).grantPermissions(grant);
        // issue 10 (dashboard widgets): "widget: CALENDAR" a widget stored on the dashboard (a WidgetType, in order)
        com.eldanor.sidebar.database2.WidgetDao widgets = new com.eldanor.sidebar.database2.WidgetDao(app);
        // Opened for this loop and closed after it; WidgetType.valueOf throws on an unknown name,
        // so a misspelt widget fails apply.
        widgets.open();
        for (String[] widget : get("widget")) widgets.addWidget(com.eldanor.sidebar.lists.types.WidgetType.valueOf(widget[0]));
        widgets.close();
        // "battery: 76 | 31.5" level in % and temperature in °C; "storage: 65536 | 14336" and "memory: 4096 | 1536"
        // the data partition's and the memory's total and free MB
        for (String[] battery : get("battery")) {
            // Sent sticky, so receivers registered after apply still get the last battery state;
            // the temperature goes in tenths of a degree, 31.5 becoming 315.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(android.os.BatteryManager.EXTRA_LEVEL, Integer.parseInt(battery[0]))
                    .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, Math.round(Float.parseFloat(battery[1]) * 10)));
        }
        for (String[] storage : get("storage")) {
            // MB become blocks at 256 a MB, that is 4096-byte blocks: 65536 MB is 16777216 blocks.
            // Free and available get the same count.
            org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(),
                    Integer.parseInt(storage[0]) * 256, Integer.parseInt(storage[1]) * 256, Integer.parseInt(storage[1]) * 256);
        }
        for (String[] memory : get("memory")) {
            android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
            // Parsed as long because shifting by 20 turns MB into bytes, and 4096 MB gives
            // 4294967296, more than an int holds.
            info.totalMem = Long.parseLong(memory[0]) << 20;
            info.availMem = Long.parseLong(memory[1]) << 20;
            shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        }
        // the calendar and media providers, with "event: Dentist | today 10:00 | today 11:00" (or "event: Trip | today
        // | today+2 | all-day", to its last day) and "media: video | today-1 18:30 | #3f51b5 | Party" (image or video,
        // added when, its thumbnail's colour, title); a time is "today[+-days] [HH:MM]" or "yyyy-MM-dd [HH:MM]"
        com.android.providers.calendar.CalendarProvider2 calendar = Robolectric.setupContentProvider(
                com.android.providers.calendar.CalendarProvider2.class, android.provider.CalendarContract.AUTHORITY);
        for (String[] event : get("event")) {
            // The fourth value must be exactly "all-day"; anything else gives a timed event.
            boolean allDay = event.length > 3 && event[3].equals("all-day");
            // An all-day end gets one day added, so "today | today+2 | all-day" ends at midnight
            // UTC after today+2 and covers its last day.
            calendar.addEvent(event[0], time(event[1], allDay), time(event[2], allDay) + (allDay ? 86400000L : 0), allDay);
        }
        com.android.providers.media.MediaProvider media = Robolectric.setupContentProvider(
                com.android.providers.media.MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        List<String[]> files = get("media");
        for (int i = 0; i < files.size(); i++) {
            // The time goes in seconds, hence the division by 1000; an untitled row is named
            // "media" plus its index among the media lines, for example media0.
            media.addMedia(files.get(i)[0].equals("video"), time(files.get(i)[1], false) / 1000,
                    android.graphics.Color.parseColor(files.get(i)[2]), files.get(i).length > 3 ? files.get(i)[3] : "media" + i);
        }
        // issue 7, "pref: KEY | VALUE": a stored preference; true/false go as boolean, whole numbers as int, else text
        for (String[] pref : get("pref")) {
            android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
            // Checked in this order: "true" is stored as boolean, "-3" as int, "3.5" or "abc" as
            // text; digits beyond the int range make parseInt throw.
            if (pref[1].matches("true|false")) editor.putBoolean(pref[0], Boolean.parseBoolean(pref[1]));
            else if (pref[1].matches("-?\\d+")) editor.putInt(pref[0], Integer.parseInt(pref[1]));
            else editor.putString(pref[0], pref[1]);
            // commit writes synchronously, so the value is stored before the component reads it.
            editor.commit();
        }
        // contact: Alice Smith | starred | photo | +49 30 1234 mobile default, +49 170 555 work
        // (see ContactsProvider2.addContact); feature: android.hardware.telephony (a system feature)
        com.android.providers.contacts.ContactsProvider2 contacts = Robolectric.setupContentProvider(
                com.android.providers.contacts.ContactsProvider2.class, android.provider.ContactsContract.AUTHORITY);
        // The whole value row is passed on unchanged.
        for (String[] contact : get("contact")) contacts.addContact(contact);
        for (String[] feature : get("feature")) shadowOf(app.getPackageManager()).setSystemFeature(feature[0], true);
        // handler: ACTION | SCHEME | PACKAGE, an activity of PACKAGE that handles ACTION on SCHEME: data
        for (String[] handler : get("handler")) {
            IntentFilter filter = new IntentFilter(handler[0]);
            // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so it is
            // always added.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // An empty scheme leaves the filter without data, so it matches only intents that
            // carry no URI.
            if (!handler[1].isEmpty()) filter.addDataScheme(handler[1]);
            // The activity name is made from the package, for example org.example.mail.Handler,
            // and is registered if not already present.
            ComponentName handlerActivity = new ComponentName(handler[2], handler[2] + ".Handler");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handlerActivity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handlerActivity, filter);
        }
        return this;
    }

    /** issue 10: a time of the device file in milliseconds, local; for all-day events midnight UTC of its day. */
    private static long time(String text, boolean allDay) {
        // The date and the optional HH:MM are split on runs of spaces.
        String[] parts = text.split(" +");
        java.util.Calendar today = java.util.Calendar.getInstance();
        // "today" uses the current local date; any other text is read as year, month and day split
        // on "-".
        String[] ymd = parts[0].startsWith("today") ? new String[]{"" + today.get(java.util.Calendar.YEAR),
                "" + (today.get(java.util.Calendar.MONTH) + 1), "" + today.get(java.util.Calendar.DAY_OF_MONTH)} : parts[0].split("-");
        // All-day times are built in UTC, the others in the default time zone.
        java.util.Calendar time = allDay ? java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
                : java.util.Calendar.getInstance();
        // clear zeroes every field, so seconds and milliseconds are 0 and a missing HH:MM means
        // midnight.
        time.clear();
        // The offset after "today" is added to the day, so "today-1" gives the day before;
        // Calendar's leniency rolls over month ends.
        time.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2])
                + (parts[0].matches("today.+") ? Integer.parseInt(parts[0].substring(5)) : 0));
        if (parts.length > 1) {
            time.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(parts[1].split(":")[0]));
            time.set(java.util.Calendar.MINUTE, Integer.parseInt(parts[1].split(":")[1]));
        }
        return time.getTimeInMillis();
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
        // A MAIN/LAUNCHER filter on a MainActivity of the package, so queries for launchable apps
        // list it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Runs the main looper, every service the app starts or stops and its AsyncTasks, until things settle. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // -1 differs from any count, so the first round always waits once for AsyncTasks.
        int tasksAwaited = -1;
        // At most 100 rounds; if the app never settles, settle returns without error after the
        // last one.
        for (int round = 0; round < 100; round++) {
            // Runs every message now due on the main looper, including AsyncTask results posted
            // back to it.
            ShadowLooper.idleMainLooper();
            if (asyncTasksStarted.get() != tasksAwaited) {
                // once the AsyncTasks have ended, their results wait on the main looper
                tasksAwaited = asyncTasksStarted.get();
                awaitAsyncTasks();
                // Starts a new round so the main looper first handles what the tasks posted.
                continue;
            }
            // Stops are handled before starts, so a service stopped and started again is destroyed
            // and then built anew.
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                // A stop for a service never built here has no controller and is only dropped.
                ServiceController<? extends Service> controller = services.remove(serviceClass(stopped));
                if (controller != null) controller.destroy();
                continue;
            }
            // settle returns only when no start is pending, no background pool was busy and the
            // main looper is idle; a busy pool forces another round.
            Intent started = shadowOf(app).getNextStartedService();
            // issue 10: the app's AsyncTasks and loaders run on threads; their results come through the main looper
            if (started == null && !waitForBackground() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (started == null) continue;
            Class<? extends Service> type = serviceClass(started);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // Built and created once per class; the raw Class cast is why the method
                // suppresses unchecked warnings.
                controller = Robolectric.buildService((Class) type, started).create();
                services.put(type, controller);
            }
            // The startId is round + 1, so each start within one settle call gets a distinct id.
            controller.withIntent(started).startCommand(0, round + 1);
            // An IntentService handles its work on its own looper, which must also be idled for
            // onHandleIntent to run now.
            if (controller.get() instanceof IntentService) shadowOf(serviceLooper(controller.get())).idle();
        }
    }

    /** Waits (at most 30 s) until the AsyncTasks started so far have ended. */
    private static void awaitAsyncTasks() {
        try {
            // An empty task queued behind the others on the single thread; once it has run, every
            // earlier task has ended.
            ASYNC_TASKS.submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, an interruption or a failed task all fail the test.
            throw new IllegalStateException("AsyncTasks did not end", e);
        }
    }

    /** issue 10: waits (up to 10 s) while an AsyncTask or a support loader's task runs; true if one ran. */
    private static boolean waitForBackground() {
        boolean waited = false;
        try {
            // getField finds only public fields; the support loader pool is reached through
            // reflection.
            java.lang.reflect.Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR");
            loaders.setAccessible(true);
            for (Object executor : new Object[]{android.os.AsyncTask.THREAD_POOL_EXECUTOR, loaders.get(null)}) {
                java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) executor;
                // Polls every 5 ms while the pool has running or queued work, up to 2000 polls,
                // that is 10 s per pool; after that it moves on without error.
                for (int i = 0; i < 2000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                    Thread.sleep(5);
                    waited = true;
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return waited;
    }

    /** settle(), then a second passes, as on a screen that is looked at: pending taps fire and animations end. */
    public void settleAndWait() {
        settle();
        // Advances the main looper's clock by one second, running everything scheduled within it.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        // Null if settle never started the service, or destroyed it after a stop.
        return controller == null ? null : type.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit component; the class is loaded by the name the intent carries.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper serviceLooper(Service service) {
        try {
            // The private IntentService field that holds its worker looper.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
