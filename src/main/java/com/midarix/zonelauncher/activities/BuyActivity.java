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
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.Unlocked_celebration;

import java.util.ArrayList;
import java.util.concurrent.Future;

import m1.m;
import m1.o_2;
import m1.u_2;
import m1.w_2;
import o1.BillingActivityListener;
import o1.BillingResultCallback;
import o1.DelayedCheckRunnable;

/**
 * Purchase screen. It queries the "full_version" in-app product through the billing client, and
 * unlockFullVersion marks the app unlocked.
 */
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
        if (applicationContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // The client needs the application context; a null context was already rejected above.
        billingClient = new BillingClientImpl(null, true, applicationContext, purchasesListener);
        queryPurchases();
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 300 ms before running the check, the same delay onResume uses.
                new Handler().postDelayed(
                        new DelayedCheckRunnable(BuyActivity.this), 300);
            }
        });
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only shows a toast; it doesn't start a purchase.
                Toast.makeText(getApplicationContext(),"CAN'T START THE PURCHASE PROCESS", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(
                new DelayedCheckRunnable(BuyActivity.this), 300);
    }
    public void cantRestore(View view){
        startActivity(
                new Intent(BuyActivity.this, RestorePurchase.class));
    }

    public void queryPurchases() {
        // When b() is called, the whole query starts again through queryPurchases.
        billingClient.d(new m1.c() {
            @Override
            public void a(m1.e_2 billingResult) {
                // Continues only when billingResult.a is 0. Otherwise nothing happens, not even
                // the log line.
                if (billingResult.a == 0) {
                    BuyActivity activity = BuyActivity.this;
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("full_version");
                    ArrayList<String> skuList1 = new ArrayList<>(skuList);
                    BillingClient billingClient = activity.billingClient;
                    BillingResultCallback listener = new BillingResultCallback(activity);

                    BillingClientImpl clientImpl =
                            (BillingClientImpl) billingClient;
                    m1.e_2 errorResult;
                    // If clientImpl.e() is false, the listener gets m.l with a null list and no
                    // query is made.
                    if(!clientImpl.e()) {
                        errorResult = m.l;
                        listener.a(errorResult,null);
                    } else {
                        String type = "inapp";
                        if (TextUtils.isEmpty(type)) {
                            n3.a_2.
                                    f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                            errorResult = m.f;
                            listener.a(errorResult,null);
                        } else {
                            ArrayList<o_2> prodList = new ArrayList<>();
                            // An empty product id throws instead of reporting an error to the
                            // listener.
                            for (String productId : skuList1)
                                if (TextUtils.isEmpty(productId))
                                    throw new IllegalArgumentException(
                                            "SKU must be set.");
                                else
                                    prodList.add(new o_2(productId));
                            ArrayList<o_2> prodList1 = prodList;
                            // The query is scheduled with a 30000 ms (30 s) limit. A null future
                            // sends clientImpl.h() to the listener with a null list.
                            Future future =
                                    clientImpl.i(new u_2(
                                                    clientImpl,
                                                    type,
                                                    prodList1,
                                                    listener),
                                            30000L,
                                            new w_2(
                                                    listener,
                                                    0),
                                            clientImpl.f()
                                    );
                            if(future == null) {
                                errorResult = clientImpl.h();
                                listener.a(errorResult,null);
                            }
                        }
                    }
                    Log.i("appName",
                            String.format(
                                    "billing setup response code  %s",
                                    billingResult.toString()
                            )
                    );
                }
            }
            @Override
            public void b() {
                queryPurchases();
            }

        });
    }
    /**
     * The purchase token must be non-null. The result passed to the listener is ignored.
     */
    public void acknowledgePurchase(Purchase purchase) {
        String s = purchase.b();
        if (s == null) throw new IllegalArgumentException("Purchase token must be set");
        m1.a_2 acknowledgeParams = new m1.a_2();
        acknowledgeParams.a = s;
        m1.b_2 listener = new m1.b_2() {
            @Override
            public void d(m1.e_2 billingResult) {
            }
        };
        billingClient.a(
                acknowledgeParams,
                listener
        );
    }
    @Override
    public void onDestroy() {
        // billingClient.b() is called in onPause, onStop and onDestroy. Only onDestroy also drops
        // the reference.
        if(billingClient != null)
            billingClient.b();
        billingClient = null;
        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        if(billingClient != null)
            billingClient.b();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(billingClient != null)
            billingClient.b();
    }
    /**
     * Sets unlockState to 1 on the shared App instance. The activity then finishes, so Back
     * doesn't return to it.
     */
    public void unlockFullVersion() {
        App.instance.unlockState = 1;
        startActivity(new Intent(BuyActivity.this, Unlocked_celebration.class));
        BuyActivity.this.finish();
    }
}
