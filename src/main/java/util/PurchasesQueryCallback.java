package util;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.midarix.zonelauncher.App;

import java.util.List;

/**
 * Answer to a query of the owned purchases: a purchased item sets the paid state
 * (App.instance.purchaseState = 1). The owner and kind given by the caller don't change the check.
 */
public class PurchasesQueryCallback implements PurchasesResponseListener {

    public PurchasesQueryCallback(Object owner, int kind) {
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != 0 || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                App.instance.purchaseState = 1;
            }
        }
    }
}
