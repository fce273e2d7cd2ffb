/*
 * Holds one phone row of a contact as read from a contacts cursor, with read-only getters.
 */
package com.eldanor.sidebar.util.contact;

import android.database.Cursor;

public class ContactNumber  {
    long contactId;
    long phoneId;
    String number;
    int type;
    int primary;
    int superPrimary;

    /**
     * Reads columns by position, so the cursor must already be on a row whose columns are id,
     * number, type, primary and super-primary in that order, as in ContactNumberActions'
     * projection. The cursor is neither moved nor closed here.
     */
    public ContactNumber(long contactId, Cursor c) {
        this.contactId = contactId;
        this.phoneId = c.getLong(0);
        this.number = c.getString(1);
        this.type = c.getInt(2);
        this.primary = c.getInt(3);
        this.superPrimary = c.getInt(4);
    }

    public long getContactId() {
        return contactId;
    }

    public String getNumber() {
        return number;
    }

    public long getPhoneId() {
        return phoneId;
    }

    public int getPrimary() {
        return primary;
    }

    public int getSuperPrimary() {
        return superPrimary;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ContactNumber{" +
                "contactId=" + contactId +
                ", phoneId=" + phoneId +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", primary=" + primary +
                ", superPrimary=" + superPrimary +
                '}';
    }
}
