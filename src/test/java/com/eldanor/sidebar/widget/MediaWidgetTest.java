/*
 * Robolectric tests of the recent-media widget. Each test describes the device in text, including
 * media lines of kind, time, colour and title, and opens SidebarInfo. items() then walks every
 * adapter position, scrolling each into view, and reduces it to its thumbnail's centre colour, a
 * play mark or the premium label. tap() reports what a click starts. The device field set by
 * open() is reused by the helpers to settle the UI after each scroll.
 */
package com.eldanor.sidebar.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.eldanor.sidebar.Device;
import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.ExtendedVersionActivity;
import com.eldanor.sidebar.ui.SidebarInfo;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaWidgetTest {

    /**
     * Device text with the widget and the storage read permission already granted; tests append
     * media lines to it.
     */
    private static final String GRANTED = "widget: RECENT_MEDIA\ngrant: " + Manifest.permission.READ_EXTERNAL_STORAGE + "\n";

    private Device device;

    private SidebarInfo open(String deviceText) {
        device = new Device(deviceText).apply();
        SidebarInfo activity = Robolectric.buildActivity(SidebarInfo.class).setup().get();
        device.settleAndWait();
        return activity;
    }

    /** Each item as it shows: its thumbnail's colour (#rrggbb), "+play" for a video, or the premium label. */
    private List<String> items(SidebarInfo activity) {
        List<String> items = new ArrayList<>();
        // Loops over the adapter's count rather than the children, since only three items are on
        // screen at once.
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.widget_media_list)).getAdapter().getItemCount(); i++) {
            View item = item(activity, i);
            ImageView image = item.findViewById(R.id.widget_media_image);
            if (item.findViewById(R.id.get_premium).isShown()) {
                items.add("premium");
            } else {
                // The thumbnail is a RoundedDrawable, and its source bitmap holds the media's
                // plain colour.
                Bitmap bitmap = ((RoundedDrawable) image.getDrawable()).getSourceBitmap();
                // Masking with 0xffffff drops the alpha byte, so 0xff4caf50 prints as "#4caf50".
                items.add(String.format("#%06x", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff)
                        + (item.findViewById(R.id.widget_media_play).isShown() ? "+play" : ""));
            }
        }
        return items;
    }

    /** The item at this position, scrolled into view (the list shows three). */
    private View item(SidebarInfo activity, int position) {
        RecyclerView list = activity.findViewById(R.id.widget_media_list);
        list.scrollToPosition(position);
        device.settleAndWait();
        // The position must be laid out after the scroll, otherwise
        // findViewHolderForAdapterPosition gives null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String tap(SidebarInfo activity, int position) {
        item(activity, position).performClick();
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        // A media item starts an intent with data, reported as action and URI; the premium label
        // starts a component, reported by class name.
        return started.getData() != null ? started.getAction() + " " + started.getData() : started.getComponent().getClassName();
    }

    @Test
    public void theNewestImagesAndVideosShowAsThumbnailsAndOpenOnATap() {
        SidebarInfo activity = open(GRANTED + "media: image | today-2 08:00 | #ff9800 | Sunset\n"
                + "media: image | today 09:00 | #4caf50 | Beach\nmedia: video | today-1 18:30 | #3f51b5 | Party");
        // Newest first: Beach today, the Party video yesterday, Sunset two days ago. Media ids
        // follow the lines' order, so Beach is image 2 and Party is video 3.
        assertEquals("[#4caf50, #3f51b5+play, #ff9800]", items(activity).toString());
        assertEquals("android.intent.action.VIEW content://media/external/images/media/2", tap(activity, 0));
        assertEquals("android.intent.action.VIEW content://media/external/video/media/3", tap(activity, 1));
    }

    @Test
    public void withoutPremiumFiveItemsShowThenThePremiumLabelWhichOpensTheExtendedVersion() {
        StringBuilder media = new StringBuilder(GRANTED);
        // For i = 1 this appends an image from yesterday with colour "#000011"; i = 7 gives
        // "#000017".
        for (int i = 1; i <= 7; i++) media.append("media: image | today-" + i + " 12:00 | #0000" + (i + 10) + "\n");
        SidebarInfo activity = open(media.toString());
        // Five thumbnails are shown, then the premium label at position 5 in place of the last two
        // images.
        assertEquals("[#000011, #000012, #000013, #000014, #000015, premium]", items(activity).toString());
        assertEquals(ExtendedVersionActivity.class.getName(), tap(activity, 5));
    }

    @Test
    public void withoutThePermissionTheInfoTextShowsAndOnceAllowedWithNoMediaTheNoDataText() {
        SidebarInfo activity = open("widget: RECENT_MEDIA");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionInfoText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.widget_media_no_data).getVisibility());

        // the system's permission screen answers the widget's request: allowed
        android.content.Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, names[0]);
        // Granting in the shadow and sending result 0, PERMISSION_GRANTED, answers the request as
        // the system screen would.
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        device.settleAndWait();
        assertEquals(View.GONE, activity.findViewById(R.id.permissionInfoText).getVisibility());
        // Allowed but without any media, the list is gone and the no-data text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_media_no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.widget_media_list).getVisibility());
    }
}
