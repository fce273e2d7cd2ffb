/*
 * Maps each of the INFO, CONTACT and APP sidebar types onto its own preferences through the shared
 * Preferences singleton, covering the active flag, side, vertical position, color, opacity, handle
 * size and panel width. Every per-type method switches over the type and throws
 * IllegalArgumentException for any other value, such as ALL. Several getters treat a stored -1 as
 * unset and substitute a resource default: color, handle height, handle width and the positions
 * set up by initSliderPositions. Opacity and sidebar width are returned as stored. The static
 * helpers start OverlayService with an intent that carries type and action codes, and they store
 * one global flag for hiding the overlay.
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.services.OverlayService;

public class SidebarManager {

    private Context context;
    private Preferences prefs;

    public SidebarManager(Context context) {
        this.context = context;
        this.prefs = Preferences.getInstance();
    }

    /**
     * Reads the per-type active flag; no default is applied here.
     */
    public boolean isShown(SidebarType sliderType) {
        switch (sliderType) {
            case INFO:
                return prefs.isInfoDashboardActive(context);
            case CONTACT:
                return prefs.isContactsSidebarActive(context);
            case APP:
                return prefs.isAppSidebarActive(context);
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Returns the stored side flag for the type; any type other than the three listed throws.
     */
    public boolean isOnRightSide(SidebarType sliderType) {

        switch (sliderType) {
            case INFO:
                return prefs.isInfoSliderSide(context);
            case CONTACT:
                return prefs.isContactSliderSide(context);
            case APP:
                return prefs.isAppSliderSide(context);
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * When the requested type has no stored position, the positions of all three types are reset
     * together, overwriting the other two. Example: with a display height of 1920 and a handle
     * height of 100, APP gets 380, CONTACT 860 and INFO 1340.
     */
    public int initSliderPositions(SidebarType sliderType) {

        int result = readSliderPosition(sliderType);

        // A stored -1 marks the position as unset.
        if (result == -1) {

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.swipe_button_height);

            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            // Integer division, so the screen is split into quarters and each handle is raised by
            // its own height to end above the quarter line.
            int offset = (height / 4) - buttonHeight;

            // Only the APP offset is clamped at zero; the CONTACT and INFO values are stored as
            // computed.
            if (offset < 0) {
                offset = 0;
            }

            prefs.setAppSliderPosition(context, offset);
            prefs.setContactSliderPosition(context, (height / 4 * 2) - buttonHeight);
            prefs.setInfoSliderPosition(context, (height / 4 * 3) - buttonHeight);

            // Reads the value back from preferences so that the result comes from the same getter
            // as the stored-value path.
            result = readSliderPosition(sliderType);
        }

        return result;
    }

    /**
     * Returns the raw stored value, -1 included, and leaves defaulting to initSliderPositions.
     */
    private int readSliderPosition(SidebarType sliderType) {
        switch (sliderType) {
            case INFO:
                return prefs.getInfoSliderPosition(context);
            case CONTACT:
                return prefs.getContactSliderPosition(context);
            case APP:
                return prefs.getAppSliderPosition(context);
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * A stored -1 means no color was chosen, so the type's integer resource is used instead.
     */
    public int getColor(SidebarType sliderType) {
        int colorBg;
        switch (sliderType) {
            case INFO:
                colorBg = prefs.getInfoSliderColor(context);
                if (colorBg == -1) {
                    colorBg = context.getResources().getInteger(R.integer.colorSliderInfo);
                }
                break;
            case CONTACT:
                colorBg = prefs.getContactSliderColor(context);
                if (colorBg == -1) {
                    colorBg = context.getResources().getInteger(R.integer.colorSliderContact);
                }
                break;
            case APP:
                colorBg = prefs.getAppSliderColor(context);
                if (colorBg == -1) {
                    colorBg = context.getResources().getInteger(R.integer.colorSliderApp);
                }
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }

        return colorBg;
    }

    /**
     * Stores the value getColor reads; storing -1 makes getColor fall back to the resource default
     * again.
     */
    public void setColor(SidebarType sliderType, int color) {
        switch (sliderType) {
            case INFO:
                prefs.setInfoSliderColor(context, color);
                break;
            case CONTACT:
                prefs.setContactSliderColor(context, color);
                break;
            case APP:
                prefs.setAppSliderColor(context, color);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Returns the stored opacity unchanged, with no default substitution.
     */
    public int getSliderOpacity(SidebarType sliderType) {
        int opacity;
        switch (sliderType) {
            case INFO:
                opacity = prefs.getInfoSliderOpacity(context);
                break;
            case CONTACT:
                opacity = prefs.getContactSliderOpacity(context);
                break;
            case APP:
                opacity = prefs.getAppSliderOpacity(context);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }

        return opacity;
    }

    /**
     * Stores the opacity that getSliderOpacity returns for the same type.
     */
    public void setSliderOpacity(SidebarType sliderType, int opacity) {
        switch (sliderType) {
            case INFO:
                prefs.setInfoSliderOpacity(context, opacity);
                break;
            case CONTACT:
                prefs.setContactSliderOpacity(context, opacity);
                break;
            case APP:
                prefs.setAppSliderOpacity(context, opacity);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Writes the height and the y position together, so a resized handle keeps the position it was
     * given in the same call.
     */
    public void setSliderHeight(SidebarType sliderType, int height, int yPosition) {
        switch (sliderType) {
            case INFO:
                prefs.setIntPref(context, "pref_info_slider_height", height);
                prefs.setInfoSliderPosition(context, yPosition);
                break;
            case CONTACT:
                prefs.setIntPref(context, "pref_contact_slider_height", height);
                prefs.setContactSliderPosition(context, yPosition);
                break;
            case APP:
                prefs.setIntPref(context, "pref_app_slider_height", height);
                prefs.setAppSliderPosition(context, yPosition);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Falls back to swipe_button_height, the same dimension initSliderPositions subtracts, when no
     * height is stored.
     */
    public int getSliderHeight(SidebarType sliderType) {
        int value;
        switch (sliderType) {
            case INFO:
                value = prefs.getIntPref(context, "pref_info_slider_height", -1);
                break;
            case CONTACT:
                value = prefs.getIntPref(context, "pref_contact_slider_height", -1);
                break;
            case APP:
                value = prefs.getIntPref(context, "pref_app_slider_height", -1);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }

        if (value == -1) {
            value = context.getResources().getDimensionPixelSize(R.dimen.swipe_button_height);
        }

        return value;
    }

    /**
     * Falls back to the swipe_button_width dimension when the stored width is -1.
     */
    public int getButtonWidth(SidebarType sliderType) {
        int value;
        switch (sliderType) {
            case INFO:
                value = prefs.getInfoSliderWidth(context);
                break;
            case CONTACT:
                value = prefs.getContactSliderWidth(context);
                break;
            case APP:
                value = prefs.getAppSliderWidth(context);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }

        if (value == -1) {
            value = context.getResources().getDimensionPixelSize(R.dimen.swipe_button_width);
        }

        return value;
    }

    /**
     * Stores the width that getButtonWidth reads for the same type.
     */
    public void setButtonWidth(SidebarType sliderType, int buttonWidth) {
        switch (sliderType) {
            case INFO:
                prefs.setInfoSliderWidth(context, buttonWidth);
                break;
            case CONTACT:
                prefs.setContactSliderWidth(context, buttonWidth);
                break;
            case APP:
                prefs.setAppSliderWidth(context, buttonWidth);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Returns -1 when no width is stored, with no default, so callers must handle that value
     * themselves.
     */
    public int getSidebarWidth(SidebarType sliderType) {
        int value;
        switch (sliderType) {
            case INFO:
                value = prefs.getIntPref(context, "pref_info_sidebar_width", -1);
                break;
            case CONTACT:
                value = prefs.getIntPref(context, "pref_contact_sidebar_width", -1);
                break;
            case APP:
                value = prefs.getIntPref(context, "pref_app_sidebar_width", -1);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }

        return value;
    }

    /**
     * Writes under the same per-type keys that getSidebarWidth reads.
     */
    public void setSidebarWidth(SidebarType sliderType, int sidebarWidth) {
        switch (sliderType) {
            case INFO:
                prefs.setIntPref(context, "pref_info_sidebar_width", sidebarWidth);
                break;
            case CONTACT:
                prefs.setIntPref(context, "pref_contact_sidebar_width", sidebarWidth);
                break;
            case APP:
                prefs.setIntPref(context, "pref_app_sidebar_width", sidebarWidth);
                break;
            default:
                throw new IllegalArgumentException("SidebarType not yet implemented: " + sliderType);
        }
    }

    /**
     * Sends the type and action codes to OverlayService through startService.
     */
    public static void startOverlay(Context context, SidebarType sidebarType, OverlayAction action) {
        Intent i = buildOverlayIntent(context, sidebarType, action);
        context.startService(i);
    }

    /**
     * A null type or action leaves its extra out of the intent instead of storing a placeholder
     * code.
     */
    private static Intent buildOverlayIntent(Context context, SidebarType type, OverlayAction action) {
        Intent i = new Intent(context, OverlayService.class);

        if (type != null) {
            i.putExtra("sidebartype", type.getCode());
        }

        if (action != null) {
            i.putExtra("overlayaction", action.getCode());
        }

        return i;
    }

    /**
     * Sets one global flag that is shared by all sidebar types.
     */
    public static void setOverlayHidden(Context context, boolean value) {
        Preferences.getInstance().setBooleanPref(context, "pref_hide_display_overlay", value);
    }

    /**
     * Returns false until setOverlayHidden has stored a value.
     */
    public static boolean isOverlayHidden(Context context) {
        return Preferences.getInstance().getBooleanPref(context, "pref_hide_display_overlay", false);
    }
}
