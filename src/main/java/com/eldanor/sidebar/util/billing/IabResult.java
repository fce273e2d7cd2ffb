/*
 * Holds a billing response code and a message that always ends with the code's description.
 */
package com.eldanor.sidebar.util.billing;

/**
 * Outcome of a billing operation: the response code and a message that describes it.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Example: 0 with "Setup successful." gives "Setup successful. (response: 0:OK)".
        this.message = message + " (response: " + IabHelper.getResponseDescription(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only code 0 counts as success; IabHelper's negative codes are failures.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
