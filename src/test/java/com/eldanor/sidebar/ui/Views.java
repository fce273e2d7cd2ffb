/*
 * Test helpers that open the app-group screens, read the texts they show, and play touches and
 * drags on them. open builds a device, makes AsyncTask work synchronous, and starts the activity
 * with a group id in its intent. find and rows search only views that are shown, and row climbs
 * from a matched text up to the row that holds it. touch and drag send raw MotionEvents and then
 * advance the main looper, so that the work the gesture posted has run before the caller checks
 * anything.
 */
package com.eldanor.sidebar.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldanor.sidebar.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the app-group screens show, and a user's touches on them. */
class Views {

    /**
     * Runs the background part of each AsyncTask at once on the calling thread (call it after new Device, which sets its own); its result still
     * waits for the main looper. Without this the tests would race the tasks' real threads.
     */
    static void tasksAtOnce() {
        // Every task's background part runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The shown view with this text, or null. */
    static View find(View view, String text) {
        // isShown also looks at the ancestors, so nothing inside a hidden subtree can match.
        if (!view.isShown()) return null;
        // contentEquals compares characters against any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The search is depth-first in child order, so the first shown match is the one returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the view with this id in each row of the list, in adapter order. */
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Positions that have not been laid out have no holder and are skipped, so the list
            // can come back shorter than the item count.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            View view = holder == null ? null : holder.itemView.findViewById(id);
            // The view with this id is cast to TextView, so the id must name a text view.
            if (view != null && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The row of the list that shows this text. */
    static View row(RecyclerView list, String text) {
        View view = find(list, text);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    /** A first start on a device with SidebarAppTest.APPS, then the screen opens with the group id under this key. */
    static <T extends Activity> T open(Class<T> type, String key, int groupId) {
        Device device = new Device(SidebarAppTest.APPS).apply();
        tasksAtOnce();
        device.settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, groupId);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Two seconds of idling run the posted task results and any delayed work the screen
        // schedules while opening.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /** A finger down at (x, y) on the view, moved by dx, dy and lifted there. */
    static void touch(View view, float x, float y, float dx, float dy) {
        // All three events share one down time, and their event times are 0, 10 and 20 ms after
        // it.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The single move goes halfway; for example, x=10 and dx=100 moves to 60 and lifts at 110.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The class of the next activity that the activity started, or null. */
    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Presses the handle, drags it by dy pixels in small steps and lets go; the row must stay inside the list. */
    static void drag(RecyclerView list, View handle, int dy) {
        int[] at = new int[2], listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The start point is the handle's centre in the list's own coordinates; for example, a
        // 48x48 handle at window y 340 in a list at window y 100 gives y = 240 + 24 = 264.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f, y = at[1] - listAt[1] + handle.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each add dy/10; for example, dy=200 moves to 20, 40 and so on up
        // to 200, with idling between moves so that the work each move posts runs before the next
        // one.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The lift comes at 200 ms, and the following second of idling lets the row finish
        // settling.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
