package com.android.billingclient.api;

/** Stand-in for the Play Billing library's BillingResult (see BillingClient in this folder). */
public final class BillingResult {
    private final int responseCode;
    /**
     * The library's BillingResult also exposes getDebugMessage; here the message shows only in
     * toString.
     */
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
