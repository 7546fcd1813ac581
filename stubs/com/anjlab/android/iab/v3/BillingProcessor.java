package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for anjlab's in-app billing processor (android-inapp-billing-v3 1.x), which is not
 * served here. The Play billing service is unavailable: initialize() reports error 113 (bind to
 * the Play Store failed), nothing is purchased, no listing is found and no purchase starts.
 *
 * TEST HOOK: {@link #testReportPurchase(String)} is the ONLY way to make this stand-in report a
 * purchase, and only a test may call it; {@link #testReset()} forgets it again. Nothing in the app
 * calls either.
 */
public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public static final int BILLING_ERROR_BIND_PLAY_STORE_FAILED = 113;

    /** Products that a test reported as purchased; empty in the app. */
    private static final Set<String> OWNED = new LinkedHashSet<>();
    /** Processors not released yet; a reported purchase goes to their handlers. */
    private static final List<BillingProcessor> LIVE = new ArrayList<>();

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        LIVE.add(this);
    }

    /** TEST HOOK (tests only): {@code productId} is now purchased, reported to every live processor. */
    public static void testReportPurchase(String productId) {
        OWNED.add(productId);
        for (BillingProcessor processor : new ArrayList<>(LIVE)) {
            processor.handler.onProductPurchased(productId, new TransactionDetails(productId));
        }
    }

    /** TEST HOOK (tests only): forgets reported purchases and processors. */
    public static void testReset() {
        OWNED.clear();
        LIVE.clear();
    }

    /**
     * Always false in this stub, whereas the library reports whether the Play Store's billing
     * service can be bound on the device.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return false;
    }

    /**
     * The error reaches the handler during this call, before initialize() returns; the library
     * binds to the Play Store and reports through the handler later, once the bind completes or
     * fails.
     */
    public void initialize() {
        if (handler != null) {
            handler.onBillingError(BILLING_ERROR_BIND_PLAY_STORE_FAILED, null);
        }
    }

    public boolean loadOwnPurchasesFromGoogle() {
        return LIVE.contains(this) && !OWNED.isEmpty();
    }

    public boolean isPurchased(String productId) {
        return OWNED.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    public void release() {
        LIVE.remove(this);
    }
}
