package com.android.billingclient.api;

/** Stand-in for the Play Billing library's BillingClientStateListener (see BillingClient in this folder). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
