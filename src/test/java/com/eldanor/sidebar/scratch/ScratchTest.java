package com.eldanor.sidebar.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.ui.SidebarApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void sidebar() {
        StringBuilder apps = new StringBuilder("app: com.google.android.gm | Gmail\napp: com.google.android.apps.maps | Maps\n");
        for (char c = 'A'; c <= 'Z'; c++) apps.append("app: org.example.a" + c + " | " + c + "app\n");
        Device device = new Device(apps.toString()).apply();
        device.settle();
        SidebarApp a = Robolectric.buildActivity(SidebarApp.class).setup().get();
        device.settle();
        ViewPager pager = a.findViewById(R.id.container);
        RecyclerView list = ((ViewGroup) pager.getChildAt(1)).getId() == R.id.app_listview ? (RecyclerView) pager.getChildAt(1) : null;
        for (int i = 0; i < pager.getChildCount(); i++) System.out.println("pager child " + pager.getChildAt(i));
        LinearLayout shortcuts = a.findViewById(R.id.shortcut_inner_border);
        View n = null;
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            TextView t = shortcuts.getChildAt(i).findViewById(R.id.shortcut);
            if (t.getText().toString().equals("N")) n = shortcuts.getChildAt(i);
        }
        View container = a.findViewById(R.id.shortcut_container);
        float y = shortcuts.getTop() + n.getTop() + n.getHeight() / 2f;
        System.out.println("list top " + shortcuts.getTop() + " h " + shortcuts.getHeight() + " n top " + n.getTop() + " nh " + n.getHeight());
        System.out.println("container " + container.getWidth() + "x" + container.getHeight() + " n at " + y + " visible " + container.getVisibility());
        long t0 = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_UP, 5, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View c = pager.getChildAt(i);
            if (c instanceof RecyclerView) {
                GridLayoutManager lm = (GridLayoutManager) ((RecyclerView) c).getLayoutManager();
                System.out.println("first visible " + lm.findFirstCompletelyVisibleItemPosition() + " span " + lm.getSpanCount() + " count " + ((RecyclerView) c).getAdapter().getItemCount());
            }
        }
        // search
        a.getSharedPreferences("x", 0);
        ((EditText) a.findViewById(R.id.general_search)).setText("map");
        device.settle();
        dump(a.getWindow().getDecorView(), "");
        // resize
        View handle = a.findViewById(R.id.button_resize);
        View sidebar = a.findViewById(R.id.sidebar);
        System.out.println("sidebar width " + sidebar.getWidth());
        handle.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        MotionEvent mv = MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_MOVE, 5, 5, 0); mv.offsetLocation(-40, 0);
        handle.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_MOVE, 45, 5, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_UP, 45, 5, 0));
        device.settle();
        System.out.println("sidebar width after " + sidebar.getWidth() + " stored " + android.preference.PreferenceManager.getDefaultSharedPreferences(a).getAll());
    }

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 1) System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}
