package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's PurchasesUpdatedListener (see BillingClient in this folder). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
