/*
 * Lists the stored answers to the rating prompt, each with a string code that is saved in
 * preferences.
 */
package com.eldanor.sidebar.util;

public enum UserResponse {
    NEVER_ASKED("1"), USER_RATED("2"), USER_NEVER_WANTS_TO_RATE("3"), USER_WANTS_TO_RATE_LATER("4"), USER_CANCELED("5");

    private String value;

    UserResponse(String userResponse) {
        this.value = userResponse;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches codes without regard to case; a null or unknown code throws
     * IllegalArgumentException.
     */
    public static UserResponse fromValue(String userResponseValue) {
        for (UserResponse response : values()) {
            if (response.getValue().equalsIgnoreCase(userResponseValue)) {
                return response;
            }
        }

        throw new IllegalArgumentException("UserResponse not set: " + userResponseValue);
    }
}
