/*
 * On every broadcast it receives, clears the shared overlay-hidden flag and then asks
 * SidebarManager to run an overlay check.
 */
package com.eldanor.sidebar.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.util.SidebarManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        updateSidebars(context);
    }

    /**
     * check and update sidebars
     *
     * @param context the context
     */
    private void updateSidebars(Context context) {
        SidebarManager.setOverlayHidden(context, false);
        // The CHECK action needs no sidebar type, so null is passed; OverlayService reads a type
        // only for START and STOP.
        SidebarManager.startOverlay(context, null, OverlayAction.CHECK);
    }
}
