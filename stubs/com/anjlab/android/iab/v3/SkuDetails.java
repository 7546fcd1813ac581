package com.anjlab.android.iab.v3;

/**
 * Stand-in for anjlab's SkuDetails (see BillingProcessor in this folder). The stand-in finds no
 * listing, so none is ever made.
 */
public class SkuDetails {
    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
