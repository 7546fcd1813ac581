/*
 * Sets up the unlock button from a product-details query. It writes the localized price into the
 * button label and installs a click handler that opens the billing flow for that product.
 */
package o1;

import android.view.View;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.midarix.zonelauncher.activities.BuyActivity;

import java.util.List;

/**
 * The Buy screen's product-details answer: with the details of "full_version" the unlock button
 * shows the price and starts the purchase flow; without them it keeps saying it can't start.
 */
public class BillingResultCallback implements SkuDetailsResponseListener {
    private final BuyActivity activity;

    public BillingResultCallback(BuyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // An error code, a null list or an empty list returns early, so the button keeps its
        // previous text and listener.
        if (billingResult.getResponseCode() != 0 || skuDetailsList == null || skuDetailsList.isEmpty()) {
            return;
        }
        // Only the first entry is used; the details are captured for the click handler.
        final SkuDetails details = skuDetailsList.get(0);
        activity.unlockButton.setText("UNLOCK NOW ( " + details.getPrice() + " )");
        // This replaces any listener the button had before, so repeated answers leave a single
        // handler.
        activity.unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client is read at click time, so a client cleared after this answer makes
                // the tap do nothing. The flow's result arrives at the client's
                // PurchasesUpdatedListener, not here.
                if (activity.billingClient != null) {
                    activity.billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(details).build());
                }
            }
        });
    }
}
