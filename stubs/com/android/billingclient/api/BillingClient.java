package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library's BillingClient (4.x API), which is not served here.
 * The billing service is unavailable: a connection never becomes ready, nothing is purchased, no
 * product details are found and no purchase flow starts.
 *
 * TEST HOOK: {@link #testReportPurchase(String)} is the ONLY way to make this stand-in report a
 * purchase, and only a test may call it; {@link #testReset()} forgets it again. Nothing in the app
 * calls either.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Purchases that a test reported; empty in the app. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    /** Clients whose connection was not ended; a reported purchase goes to their listeners. */
    private static final List<BillingClient> OPEN = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        OPEN.add(this);
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, while the library's builder keeps it to reach the Play
        // service.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the library's 4.x builder, which throws unless enablePendingPurchases was called,
         * this build checks only the listener, and enablePendingPurchases does nothing.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** TEST HOOK (tests only): the service now holds a purchase of {@code sku}, reported to every open client. */
    public static Purchase testReportPurchase(String sku) {
        Purchase purchase = new Purchase(sku, "test-token-" + sku);
        OWNED.add(purchase);
        List<Purchase> update = new ArrayList<>();
        update.add(purchase);
        for (BillingClient client : new ArrayList<>(OPEN)) {
            client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), update);
        }
        return purchase;
    }

    /** TEST HOOK (tests only): forgets reported purchases and clients. */
    public static void testReset() {
        OWNED.clear();
        OPEN.clear();
    }

    private boolean isOpen() {
        return OPEN.contains(this);
    }

    /**
     * Every listener here is called before the method returns, while the library answers
     * asynchronously; onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener listener) {
        if (!isOpen()) {
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED,
                    "Client was already closed and can't be reused."));
            return;
        }
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                "Billing service unavailable on device."));
    }

    public void endConnection() {
        OPEN.remove(this);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""), null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (!isOpen()) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""), purchases);
        } else if (OWNED.isEmpty() || !"inapp".equals(skuType)) {
            // With nothing owned, this answers BILLING_UNAVAILABLE, whereas the connected library
            // answers OK with an empty list.
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, ""), purchases);
        } else {
            purchases.addAll(OWNED);
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isOpen()) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, ""));
            return;
        }
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                return;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, ""));
    }
}
