/*
 * Offers the one-time "full_version" in-app purchase and restores earlier purchases. A
 * BillingProcessor is created in every onResume and released in onPause and onDestroy, so it lives
 * only while the screen is in the foreground. The buttons always use the processor from the latest
 * resume. onBillingInitialized writes the price into the unlock button, and a completed purchase
 * or restored history stores false under "ff" in the "settings" preferences, opens EditorActivity
 * and closes this screen. The restore button runs RestorePurchaseTask, which reloads owned
 * purchases and opens EditorActivity when the reload reports success.
 */
package com.midarix.zonelauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.midarix.zonelauncher.activities.EditorActivity;

public class Buy extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    public Button unlockButton;
    public Button restoreButton;
    /**
     * Static and replaced on each resume; the nested task and the click handlers read whichever
     * instance is current.
     */
    public static BillingProcessor billingProcessor;


    @Override
    public void onResume() {
        super.onResume();
        // Recreated here rather than in onCreate because onPause releases it; this activity is
        // registered as the handler for the callbacks below.
        billingProcessor = new BillingProcessor(Buy.this, "YOUR_LICENSE_KEY", this);
        billingProcessor.initialize();
        billingProcessor.loadOwnPurchasesFromGoogle();
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        // The error code and cause are ignored, so every billing error shows the same short toast.
        String message = "Error Occurred";
        Toast.makeText(Buy.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        String version = "";
        if(billingProcessor != null) {
            // A missing price text becomes the word "null" through concatenation, which the next
            // check clears. A price text of "$1.99" gives the label "UNLOCK NOW ( $1.99 )";
            // otherwise the label is just "UNLOCK NOW".
            version = " ( " + billingProcessor.getPurchaseListingDetails("full_version").priceText + " )";
        }
        if(version.contains("null"))
            version = "";
        unlockButton.setText("UNLOCK NOW" + version);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(Buy.this, "Success", Toast.LENGTH_SHORT).show();
        Intent mStartActivity = new Intent(Buy.this, EditorActivity.class);
        // NEW_TASK lets the editor start in its own task, and finish() then removes this screen so
        // Back does not return to it.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same write happens after a restored history: "ff" is set false in the private
        // "settings" file before the editor opens.
        SharedPreferences storage = getSharedPreferences("settings", MODE_PRIVATE);
        storage.edit().putBoolean("ff", false).apply();
        startActivity(mStartActivity);
        finish();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Toast.makeText(Buy.this, "Success", Toast.LENGTH_SHORT).show();
        Intent mStartActivity = new Intent(Buy.this, EditorActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SharedPreferences storage = getSharedPreferences("settings", MODE_PRIVATE);
        storage.edit().putBoolean("ff", false).apply();
        startActivity(mStartActivity);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
            setTheme(R.style.Dark_AppTheme);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_buy);


        unlockButton =  findViewById(R.id.unlock_button);
        restoreButton = findViewById(R.id.restore_purchase);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks that the billing service exists on the device before starting a purchase;
                // the outcome arrives later through onProductPurchased or onBillingError.
                if(!BillingProcessor.isIabServiceAvailable(getApplicationContext())){
                    Toast.makeText(Buy.this, "Not available", Toast.LENGTH_SHORT).show();
                }else {
                    // The processor is null only before the first onResume, and a tap then does
                    // nothing.
                    if(billingProcessor != null)
                        billingProcessor.purchase(Buy.this, "full_version");
                }
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RestorePurchaseTask().execute();
            }
        });




    }
    public class RestorePurchaseTask extends AsyncTask<String, Void, SparseArray>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public SparseArray doInBackground(String... params)
        {
            // Runs the reload on a worker thread; the returned SparseArray is always null and
            // unused.
            if(billingProcessor != null)
                billingProcessor.loadOwnPurchasesFromGoogle();
            return null;
        }

        @Override
        public void onPostExecute(SparseArray result)
        {
            super.onPostExecute(result);
            // Success is decided by a second reload on the main thread, using its boolean result.
            // Unlike the purchase callbacks, this path neither writes "ff" nor finishes the
            // activity.
            if(billingProcessor != null && billingProcessor.loadOwnPurchasesFromGoogle())
            {
                Intent mStartActivity = new Intent(Buy.this, EditorActivity.class);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mStartActivity);
                Toast.makeText(Buy.this, "Restore success", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Reloads once more before reporting failure.
                if(billingProcessor != null)
                    billingProcessor.loadOwnPurchasesFromGoogle();
                Toast.makeText(Buy.this, "Couldn't restore purchase", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onDestroy() {
        if (billingProcessor != null)
            billingProcessor.release();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // Releasing here pairs with the creation in onResume, so each foreground period gets its
        // own processor.
        if (billingProcessor != null)
            billingProcessor.release();
        super.onPause();
    }
}
