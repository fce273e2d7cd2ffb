/*
 * Kind of app group, stored in app_groups.group_type as its one-letter code. fromCode matches
 * case-insensitively and, for null or unknown codes, logs and falls back to CUSTOM.
 */
package com.eldanor.sidebar.lists.types;

import android.util.Log;

public enum GroupType {

    AUTOMATIC("A"),
    CUSTOM("C");

    private String code;

    GroupType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static GroupType fromCode(final String code) {
        for (GroupType val : GroupType.values()) {
            if (val.getCode().equalsIgnoreCase(code)) {
                return val;
            }
        }
        Log.i("GroupType", "GroupType not set: " + code);
        return CUSTOM;
    }

}
