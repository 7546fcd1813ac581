/*
 * Scans a purchase update for a completed full_version purchase. It acknowledges the purchase if
 * needed and then unlocks the full version through the Buy activity.
 */
package o1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.midarix.zonelauncher.activities.BuyActivity;

import java.util.List;

/**
 * The Buy screen's purchase listener: a purchased "full_version" that the billing client reports
 * is acknowledged (once) and unlocks the full version.
 */
public class BillingActivityListener implements PurchasesUpdatedListener {
    private final BuyActivity activity;

    public BillingActivityListener(BuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // 0 is BillingResponseCode.OK. Any error, including a user cancel, or a null list leaves
        // the activity unchanged.
        if (billingResult.getResponseCode() != 0 || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases have a different state, so they are skipped until a later update
            // reports them as purchased.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus().contains("full_version")) {
                if (!purchase.isAcknowledged()) {
                    activity.acknowledgePurchase(purchase);
                }
                activity.unlockFullVersion();
                // Only the first matching purchase counts; the rest of the list is not examined.
                return;
            }
        }
    }
}
