/*
 * Shows a static layout under the light or dark theme chosen in the default preferences.
 */
package com.midarix.zonelauncher.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.R;

/**
 * Help screen opened from the Buy screen's "cantRestore": what to do when a purchase does not
 * restore.
 */
public class RestorePurchase extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so the inflated views use it. matches
        // needs the whole value to be "dark", and a missing key (default "") gives the light
        // theme.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
            setTheme(R.style.Dark_AppTheme);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_restore_purchase);
    }
}
