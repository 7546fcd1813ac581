package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's SkuDetails (see BillingClient in this folder). The
 * stand-in finds no product details, so none is ever made.
 */
public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
