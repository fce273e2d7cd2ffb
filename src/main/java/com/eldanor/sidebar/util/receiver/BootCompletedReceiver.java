/*
 * After boot, clears the overlay-hidden flag and asks SidebarManager to start every sidebar type.
 */
package com.eldanor.sidebar.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldanor.sidebar.lists.types.OverlayAction;
import com.eldanor.sidebar.lists.types.SidebarType;
import com.eldanor.sidebar.util.SidebarManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startSidebars(context);
    }

    /**
     * update overlay settings and start overlays
     *
     * @param context the context
     */
    private void startSidebars(Context context) {
        SidebarManager.setOverlayHidden(context, false);
        // SidebarType.ALL makes OverlayService try to show the info, contact and app overlays in
        // turn.
        SidebarManager.startOverlay(context, SidebarType.ALL, OverlayAction.START);
    }
}
