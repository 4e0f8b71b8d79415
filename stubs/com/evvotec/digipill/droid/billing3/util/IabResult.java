/*
 * Stand-in for Google Play's in-app billing helper (see IabHelper): a billing response code and
 * its message.
 */
package com.evvotec.digipill.droid.billing3.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
