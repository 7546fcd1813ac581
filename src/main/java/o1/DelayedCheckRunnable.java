/*
 * Queries the in-app purchases the user owns and runs the answer through a new
 * BillingActivityListener. Owned purchases therefore follow the same acknowledge-and-unlock path
 * as fresh ones.
 */
package o1;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.midarix.zonelauncher.activities.BuyActivity;

import java.util.List;

/**
 * The Buy screen's purchase check (on resume and on restore): asks the billing client for the
 * owned in-app purchases and hands them to the purchase listener, which unlocks on "full_version".
 */
public class DelayedCheckRunnable implements Runnable {
    private final BuyActivity activity;

    public DelayedCheckRunnable(BuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BillingClient billingClient = activity.billingClient;
        // Without a client, or once the activity is finishing, no query is sent.
        if (billingClient == null || activity.isFinishing()) {
            return;
        }
        // "inapp" is the billing library's in-app product type, as opposed to subscriptions.
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // A fresh listener is created for each answer; it holds only the activity, so no
                // state carries over between checks.
                new BillingActivityListener(activity).onPurchasesUpdated(billingResult, purchases);
            }
        });
    }
}
