/*
 * Publishes the favorite contact list as an in-process local broadcast with action "fav_contact"
 * and extra "contact_list".
 */
package com.eldanor.sidebar.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class ContactBroadcaster {

    public static void sendFavoriteContacts(List<String> contacts, Context context) {
        Intent intent = new Intent("fav_contact");
        // The cast needs an ArrayList; any other List type throws ClassCastException.
        intent.putStringArrayListExtra("contact_list", (ArrayList<String>) contacts);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
