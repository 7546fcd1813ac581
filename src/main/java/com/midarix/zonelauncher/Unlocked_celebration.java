/*
 * Plays a two-second bounce animation on the celebration icon, then opens the editor and closes
 * itself. At the same time it builds a Play Billing client whose update listener sets
 * App.instance.purchaseState to 1 when a purchased item arrives, starts the connection, and 300 ms
 * later asks for in-app purchases through a PurchasesQueryCallback. The connection listener
 * connects again whenever the service drops.
 */
package com.midarix.zonelauncher;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.midarix.zonelauncher.activities.EditorActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;
import java.util.Objects;

import util.PurchasesQueryCallback;

public class Unlocked_celebration extends AppCompatActivity {


    public ImageView celebIcon;
    public BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = prefs.getString("theme","");
        boolean dark = theme.matches("dark");
        if (dark) setTheme(R.style.Dark_AppTheme);
        else setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_unlocked_celebration);
        celebIcon=findViewById(R.id.celeb_icon);
        // The onEnd callback fires only when the 2000 ms animation is over, so the editor appears
        // after the full bounce, and finish() removes this screen from the back stack.
        YoYo.with(Techniques.BounceInUp)
                .duration(2000)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        Intent i = new Intent(Unlocked_celebration.this, EditorActivity.class);
                        startActivity(i);
                        finish();

                    }
                })
                .playOn(celebIcon);

        PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // Response code 0 is the billing library's OK and purchase state 1 is PURCHASED;
                // any other result leaves purchaseState as it was, and one purchased item in a
                // longer list is enough to set it.
                if (result.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : purchases){
                        if (purchase.getPurchaseState() == 1){
                          App.instance.purchaseState=1;
                       }

                    }
                }

            }
        };
        Context context=getApplicationContext();
        if (context == null){
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(context).setListener(purchasesListener)
                .enablePendingPurchases().build();
        connectBilling();
        // The query is posted after a fixed 300 ms, not from onBillingSetupFinished, so it does
        // not wait for setup to report back; the callback receives this Runnable and 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync("inapp", new PurchasesQueryCallback(this,0));
            }
          },300);

    }
    public void connectBilling(){
        // Setup completion is only null-checked; each disconnect calls connectBilling again at
        // once, which starts a new connection attempt with the same listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                Objects.requireNonNull(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectBilling();

            }
        });
    }




}
