package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's PurchasesResponseListener (see BillingClient in this folder). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
