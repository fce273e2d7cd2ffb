/*
 * Sort order of an app group, stored in app_groups.order_type as its code; fromCode ignores case
 * and returns CUSTOM for null or unknown codes.
 */
package com.eldanor.sidebar.lists.types;

public enum OrderType {

    ALPHABETIC("A"),
    CUSTOM("C");

    private String code;

    OrderType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static OrderType fromCode(final String code) {
        for (OrderType val : OrderType.values()) {
            if (val.getCode().equalsIgnoreCase(code)) {
                return val;
            }
        }
        return CUSTOM;
    }

}
