/*
 * Sells the full version through the Play Billing Library. onCreate builds a BillingClient that
 * reports purchases to BillingActivityListener, then connects and asks for the details of one
 * in-app product, which go to BillingResultCallback. The restore button and every onResume post a
 * DelayedCheckRunnable after 300 ms. acknowledgePurchase confirms a purchase by its token, and
 * unlockFullVersion marks the app as paid, shows the celebration screen and closes this one. The
 * client is created in onCreate and ended only in onDestroy.
 */
package com.midarix.zonelauncher.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.Unlocked_celebration;

import java.util.ArrayList;

import o1.BillingActivityListener;
import o1.BillingResultCallback;
import o1.DelayedCheckRunnable;

public class BuyActivity extends AppCompatActivity {
    public BillingClient billingClient;

    public Button unlockButton;
    public Button restoreButton;
    public static final int PURCHASE_STATE_NONE = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String mode = sharedPref.getString("theme", "");
        if(mode.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_buy);
        unlockButton = findViewById(R.id.unlock_button);
        restoreButton = findViewById(R.id.restore_purchase);
        Context applicationContext = getApplicationContext();
        BillingActivityListener purchasesListener = new BillingActivityListener(this);
        // Checked only after the listener is made. The check only guards the builder.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(applicationContext).setListener(purchasesListener)
                .enablePendingPurchases().build();
        // Starts the connection before the buttons are wired. Product details may arrive after the
        // user has already seen the default unlock handler.
        queryPurchases();
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A no-argument Handler posts to the thread that creates it, here the main thread,
                // and the check runs 300 ms after the tap.
                new Handler().postDelayed(
                        new DelayedCheckRunnable(BuyActivity.this), 300);
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without product details it only shows a toast; BillingResultCallback rewires it.
                Toast.makeText(getApplicationContext(),"CAN'T START THE PURCHASE PROCESS", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the delayed check fires on first launch and
        // every time the screen comes back to the front.
        new Handler().postDelayed(
                new DelayedCheckRunnable(BuyActivity.this), 300);
    }
    /**
     * Bound as a click handler, it opens the RestorePurchase screen.
     */
    public void cantRestore(View view){
        startActivity(
                new Intent(BuyActivity.this, RestorePurchase.class));
    }

    public void queryPurchases() {
        // When the service disconnects, the whole query starts again through queryPurchases.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Continues only when the response code is 0 (OK). Otherwise nothing happens, not
                // even the log line.
                if (billingResult.getResponseCode() == 0) {
                    BuyActivity activity = BuyActivity.this;
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("full_version");
                    // Only the copy, which holds the single product id, is passed to the query.
                    ArrayList<String> skuList1 = new ArrayList<>(skuList);
                    BillingClient billingClient = activity.billingClient;
                    BillingResultCallback listener = new BillingResultCallback(activity);
                    // "inapp" is the one-time product type, as opposed to a subscription.
                    SkuDetailsParams params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList1).setType("inapp").build();
                    billingClient.querySkuDetailsAsync(params, listener);
                    Log.i("appName",
                            String.format(
                                    "billing setup response code  %s",
                                    billingResult.toString()
                            )
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once with no delay or retry limit, and each attempt registers a
                // new listener.
                queryPurchases();
            }

        });
    }
    /**
     * Throws IllegalArgumentException before any billing call when the token is null. The empty
     * response listener means the outcome of the acknowledgement isn't checked.
     */
    public void acknowledgePurchase(Purchase purchase) {
        String s = purchase.getPurchaseToken();
        if (s == null) throw new IllegalArgumentException("Purchase token must be set");
        AcknowledgePurchaseParams acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(s).build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };
        billingClient.acknowledgePurchase(
                acknowledgeParams,
                listener
        );
    }
    @Override
    public void onDestroy() {
        // The connection ends here only: the purchase flow and the onResume check pause and resume
        // this screen, and an ended client can't connect again.
        if(billingClient != null)
            billingClient.endConnection();
        // Nulled after ending, so this activity can't use the client again.
        billingClient = null;
        super.onDestroy();
    }
    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Sets purchaseState (the paid state) to 1 on the shared App instance. The activity then finishes, so Back
     * doesn't return to it.
     */
    public void unlockFullVersion() {
        // Only the in-memory field on the App instance is changed here.
        App.instance.purchaseState = 1;
        startActivity(new Intent(BuyActivity.this, Unlocked_celebration.class));
        BuyActivity.this.finish();
    }
}
