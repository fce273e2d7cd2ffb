/*
 * Actions identified by a string code. fromCode matches the code case-insensitively and throws
 * IllegalArgumentException when no constant matches, including for null, so callers must handle
 * that exception.
 */
package com.eldanor.sidebar.lists.types;

public enum OverlayAction {

    START("start"),
    STOP(""),
    CHECK("check");

    private String code;

    OverlayAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static OverlayAction fromCode(final String code) {
        for (OverlayAction val : OverlayAction.values()) {
            if (val.getCode().equalsIgnoreCase(code)) {
                return val;
            }
        }
        throw new IllegalArgumentException("OverlayAction not set: " + code);
    }

}
