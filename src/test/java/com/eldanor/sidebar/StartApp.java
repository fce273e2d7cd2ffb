/*
 * Starts one app component the way the system would, drives it with scripted taps, then reports
 * what a person would see. JVM properties pick the component, the intent extras, the device file
 * and the tap script. The component's type decides how it starts: as an activity, as a broadcast
 * receiver, or, failing both, as a service. The device settles after every step, and click runs
 * each tap, finding its target through windows and findText. Afterwards it prints the activities
 * started and the notifications posted, then draws each window to a PNG and lists its texts
 * through printTexts.
 */
package com.eldanor.sidebar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The start command (see README): starts the app as a device would and shows what it shows.
 * System properties: start (component below com.eldanor.sidebar, default ui.MainActivity; a receiver
 * gets the intent with the action and data (a URI) of the properties "action" and "data"),
 * extras ("key=value,..."; whole numbers go as int, true/false as boolean, else as text),
 * device (a device file, see {@link Device}), click (view id names or texts to click in turn,
 * "menu:id_name" for an options-menu item, "swipe:id_name" for a swipe across that view). Writes
 * target/window-N.png for every window and prints the text of the visible views. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, for the movie server stand-in
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = Device.fromFile(System.getProperty("device")).apply();
        // TheMovieDB's server, for the cinema widget (see the stand-in's comment)
        org.themoviedb.api.MovieDbServer.start(org.themoviedb.api.MovieDbServer.MOVIES);
        String name = System.getProperty("start", "ui.MainActivity");
        // The property is relative to the app's package: the default "ui.MainActivity" loads
        // com.eldanor.sidebar.ui.MainActivity, and a name with no such class fails the run with
        // ClassNotFoundException.
        Class<?> type = Class.forName("com.eldanor.sidebar." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String extras = System.getProperty("extras", "");
        // An empty property gives no extras; without this check split would yield one empty entry,
        // which has no '=' and would throw below.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            // The key ends at the first '=', so a value may hold more of them: "title=a=b" gives
            // key "title" and value "a=b". An entry with no '=' makes indexOf return -1, and
            // substring then throws.
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            // The patterns must match the whole value: "-12" goes as int, "True" stays text
            // because the match is case-sensitive, and digits beyond int range make parseInt throw
            // NumberFormatException.
            if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.matches("true|false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        device.settle();
        // Stays null for receivers and services, so a "menu:" tap, which clicks through the
        // activity, only works when an activity was started.
        Activity activity = null;
        // Activity is tested first, then BroadcastReceiver; any other class is handed to
        // startService.
        if (Activity.class.isAssignableFrom(type)) {
            // setup() drives the activity through create, start and resume until it is visible, so
            // its views exist before the first tap.
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        } else if (android.content.BroadcastReceiver.class.isAssignableFrom(type)) {
            // a receiver gets the broadcast the system would deliver: -Daction and -Ddata (a URI) set it
            intent.setAction(System.getProperty("action"));
            // Without -Ddata the intent carries no data; the receiver is then made through its
            // no-argument constructor and called once, directly, with the application as context.
            if (System.getProperty("data") != null) intent.setData(android.net.Uri.parse(System.getProperty("data")));
            ((android.content.BroadcastReceiver) type.newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
        } else {
            RuntimeEnvironment.getApplication().startService(intent);
        }
        device.settle();
        String clicks = System.getProperty("click", "");
        // Taps run in the given order and each is trimmed, so "ok, cancel" works; the device
        // settles after each one before the next.
        for (String click : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            click(activity, click.trim());
            device.settle();
        }
        // a second passes, as on a screen that is looked at: pending taps fire and animations end
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        device.settle();
        Intent next;
        // getNextStartedActivity removes each intent as it returns it, so these loops drain the
        // records and print every start once; the activity's own record is drained after the
        // application's.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            System.out.println("started activity: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
        if (activity != null) while ((next = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("started activity: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Each notification prints as "title | text"; a missing title or text prints as null.
        for (android.app.Notification shown : shadowOf(notifications).getAllNotifications())
            System.out.println("notification: " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        int n = 0;
        // Windows come bottom first, so window-1.png is the lowest one drawn.
        for (View window : windows()) {
            // A window with no size cannot back a bitmap; it is skipped without using a number, so
            // the file numbers stay consecutive.
            if (window.getWidth() == 0 || window.getHeight() == 0) continue;
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist.
            File png = new File("target/window-" + (++n) + ".png");
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels here depend on the NATIVE graphics mode set on the class.
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect on the image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window " + n + " (" + png + ", " + window.getWidth() + "x" + window.getHeight() + ")");
            printTexts(window);
        }
    }

    /**
     * Carries out one entry of the tap script: "wait:N" lets N milliseconds pass, "menu:name"
     * clicks an options-menu item, and "swipe:name" drags across a view. Anything else is a view
     * id name or, when no such id exists, a shown text. Windows are searched from the top down, so
     * a dialog is hit before the activity under it. The outcome is printed, or "not found" when no
     * window has a match.
     */
    private static void click(Activity activity, String what) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        if (what.startsWith("wait:")) { // lets that many milliseconds pass, e.g. after a single tap
            // For example, "wait:300" advances the main looper by 300 ms, running what is due
            // within that time.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(Long.parseLong(what.substring(5)), java.util.concurrent.TimeUnit.MILLISECONDS);
            return;
        }
        if (what.startsWith("menu:")) {
            int id = res.getIdentifier(what.substring(5), "id", "com.eldanor.sidebar");
            // The printed result shows whether the menu click went through.
            System.out.println("menu " + what + ": " + shadowOf(activity).clickMenuItem(id));
            return;
        }
        boolean swipe = what.startsWith("swipe:");
        if (swipe) what = what.substring(6);
        // A zero id means no id resource has that name, and the string is then matched as text, so
        // "OK" finds a view whose text is exactly OK.
        int id = res.getIdentifier(what, "id", "com.eldanor.sidebar");
        List<View> roots = windows();
        // Counting down from the last root searches the topmost window first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id != 0 ? roots.get(i).findViewById(id) : findText(roots.get(i), what);
            if (view != null && swipe) { // a finger down on the view, moved 40 px across, lifted
                long now = android.os.SystemClock.uptimeMillis();
                // The gesture starts at the view's centre in its own coordinates. A 200x100 view
                // gets the down event at (100, 50), then the move and up events at (140, 50), all
                // with the same time stamp.
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? x : x + 40, y, 0));
                System.out.println("swipe " + what);
                return;
            }
            // Climbs from the match to its nearest clickable ancestor, for example from a label to
            // the row that holds it. The climb halts just below an AdapterView, so a list row
            // stays the row.
            while (view != null && !view.isClickable() && view.getParent() instanceof View
                    && !(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
            // A row that is still not clickable goes to its list's performItemClick with its
            // position and item id, so the list's item listener runs as for a real tap.
            if (view != null && view.isShown() && !view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
                // a row of a list (calendar events, menus) is clicked through its list
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                System.out.println("click " + what + ": " + list.performItemClick(view, position, list.getItemIdAtPosition(position)));
                return;
            }
            // A hidden match is passed over and the next window down is searched; a shown one gets
            // performClick even when nothing above it was clickable.
            if (view != null && view.isShown()) {
                System.out.println("click " + what + ": " + view.performClick());
                return;
            }
        }
        System.out.println("click " + what + ": not found");
    }

    /**
     * Depth-first search in child order for the first shown TextView whose whole text equals the
     * given string. contentEquals compares characters, so styled text matches its plain content.
     * Returns null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Prints the text of every shown TextView in tree order, each on its own line indented two
     * spaces whatever its depth. Hidden views and everything under them are skipped, and so are
     * empty texts.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Check boxes, switches and other CompoundButtons get "[x] " or "[ ] " in front, so
            // their state shows in the output.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println("  " + state + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Every window on the screen, bottom first: activities, dialogs and overlay windows. */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        // Reads the window manager's private list of root views by reflection; if the class,
        // method or field cannot be reached, the call fails with IllegalStateException.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied so that windows opened or closed while the caller iterates do not change the
            // list.
            return new java.util.ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
