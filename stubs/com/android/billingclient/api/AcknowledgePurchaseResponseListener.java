package com.android.billingclient.api;

/** Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (see BillingClient in this folder). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
