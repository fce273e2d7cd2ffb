/*
 * Sidebar variants, each with a lookup code and a display title. fromCode finds a constant by code
 * ignoring case, so "APP" yields APP. It throws IllegalArgumentException for null or unknown
 * codes.
 */
package com.eldanor.sidebar.lists.types;

public enum SidebarType {

    ALL("all", "Sidebar All"),
    INFO("info", "Sidebar Info"),
    CONTACT("contact", "Sidebar Contact"),
    APP("app", "Sidebar App");

    private String code;
    private String title;

    SidebarType(String code, String title) {
        this.code = code;
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public static SidebarType fromCode(final String code) {
        for (SidebarType val : SidebarType.values()) {
            if (val.getCode().equalsIgnoreCase(code)) {
                return val;
            }
        }
        throw new IllegalArgumentException("SidebarType not set: " + code);
    }

}
