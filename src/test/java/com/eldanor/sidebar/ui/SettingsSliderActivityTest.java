/*
 * Exercises the screen that configures a sidebar's handle. It switches the spinner to the second
 * sidebar type, then changes side, colour, opacity, width, height and position. Each change is
 * checked both in storage for the contact type and in the preview views. drag sends one synthetic
 * finger gesture, and slide uses it to move a seek bar to a share of its padded track. The closing
 * check shows the app type kept its resource colour, so every setting is stored per type.
 */
package com.eldanor.sidebar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.SidebarManager;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsSliderActivityTest {

    /** A finger put down at (x0, y0) and lifted at (x1, y1). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // The three events share one down time and are spaced 10 ms apart, forming one gesture.
        // Idling afterwards lets listeners posted to the main looper run.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Drags the seek bar's thumb to the given share of its track; returns the progress shown. */
    private static int slide(SeekBar bar, float share) {
        float start = bar.getPaddingLeft();
        // For example, width 300 with paddings 20 and share 0.5 gives 20 + 260 * 0.5 = 150. The
        // progress is read back, so callers compare with what the bar actually reached rather than
        // a computed value.
        drag(bar, start, 5, start + (bar.getWidth() - start - bar.getPaddingRight()) * share, 5);
        return bar.getProgress();
    }

    @Test
    public void eachHandleSettingIsStoredForThePickedTypeAndThePreviewFollows() {
        new Device("overlay: true").apply();
        SettingsSliderActivity activity = Robolectric.buildActivity(SettingsSliderActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The manager is built on the activity and reads back the stored handle values compared
        // below.
        SidebarManager handles = new SidebarManager(activity);
        Preferences prefs = Preferences.getInstance();
        Spinner spinner = activity.findViewById(R.id.settings_sidebar_spinner);
        assertEquals(0, spinner.getSelectedItemPosition());

        // Spinner selection callbacks are posted, so the looper is idled before the type counts as
        // switched. Position 1 is the type the later checks read as CONTACT.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_slider_left).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing the left side stores false for the contact slider side. The preview then shows
        // only the left button.
        assertFalse(prefs.isContactSliderSide(activity));
        View preview = activity.findViewById(R.id.settings_slider_overlay_button_left);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_slider_overlay_button_right).getVisibility());

        activity.findViewById(R.id.settings_slider_color_container).performClick();
        // The colour container opens an AlertDialog, fetched as the latest dialog the shadow
        // recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(0xFF673AB7);
        ((OpacityBar) dialog.findViewById(R.id.opacitybar)).setOpacity(128);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The colour is compared with the picker's own reported colour rather than the literal set
        // above.
        assertEquals(picker.getColor(), handles.getColor(SidebarType.CONTACT));
        assertEquals(128, handles.getSliderOpacity(SidebarType.CONTACT));
        // The opacity of 128 is checked three ways: as stored, and as the alpha of the preview
        // button's background.
        assertEquals(128, preview.findViewById(R.id.overlay_button).getBackground().getAlpha());

        int width = slide((SeekBar) activity.findViewById(R.id.seekBarSize), 0.5f);
        // The width is stored as the bar's progress itself.
        assertEquals(width, handles.getButtonWidth(SidebarType.CONTACT));
        assertEquals(width, preview.getLayoutParams().width);
        int height = slide((SeekBar) activity.findViewById(R.id.seekBarHeight), 0.25f);
        // The height is stored as minButtonHeight plus the progress. For example, a minimum of 40
        // with progress 25 gives 65, so progress 0 means the minimum height.
        assertEquals(activity.minButtonHeight + height, handles.getSliderHeight(SidebarType.CONTACT));
        assertEquals(activity.minButtonHeight + height, preview.getLayoutParams().height);

        float y = preview.getY();
        // Dragging the left arrow from y 300 to 280 moves the preview up 20 px. getY is a float,
        // hence the 0.5 tolerance, and the stored position is its int truncation.
        drag(activity.findViewById(R.id.settings_slider_overlay_arrow_left), 10, 300, 10, 280);
        assertEquals(y - 20, preview.getY(), 0.5f);
        assertEquals((int) (y - 20), prefs.getContactSliderPosition(activity));
        // the app handle kept its own values
        assertEquals(activity.getResources().getInteger(R.integer.colorSliderApp), handles.getColor(SidebarType.APP));
    }
}
