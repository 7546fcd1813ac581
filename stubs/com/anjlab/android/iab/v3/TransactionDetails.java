package com.anjlab.android.iab.v3;

/**
 * Stand-in for anjlab's TransactionDetails (see BillingProcessor in this folder). Only
 * BillingProcessor's test hook creates one.
 */
public class TransactionDetails {
    public final String productId;

    TransactionDetails(String productId) {
        this.productId = productId;
    }
}
