/*
 * Holds one favorite contact read from a contacts cursor row, together with a WidgetConfig that is
 * set separately and stays null until setWidgetConfig is called.
 */
package com.eldanor.sidebar.favorite;

import android.database.Cursor;

import com.eldanor.sidebar.model.WidgetConfig;

public class FavoriteContactItem {
    private long contactId;
    private String displayName;
    private String lookupKey;
    private String thumbnailUri;
    private WidgetConfig widgetConfig;

    /**
     * Reads columns by position, in the order of ContactSelectionDialog's CONTACT_PROJECTION, so
     * the cursor passed in must use that column order.
     */
    public FavoriteContactItem(Cursor cursor) {
        thumbnailUri = cursor.getString(3);
        displayName = cursor.getString(2);
        contactId = cursor.getLong(0);
        lookupKey = cursor.getString(1);
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public WidgetConfig getWidgetConfig() {
        return widgetConfig;
    }

    public void setWidgetConfig(WidgetConfig widgetConfig) {
        this.widgetConfig = widgetConfig;
    }

    @Override
    public String toString() {
        return "FavoriteContactItem{" +
                "contactId=" + contactId +
                ", displayName='" + displayName + '\'' +
                ", lookupKey='" + lookupKey + '\'' +
                ", thumbnailUri='" + thumbnailUri + '\'' +
                ", widgetConfig=" + widgetConfig +
                '}';
    }
}
