package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's SkuDetailsResponseListener (see BillingClient in this folder). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
