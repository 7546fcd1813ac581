/*
 * Shows an HTML disclosure from the app's assets and lets the user agree or cancel. Agreeing
 * stores "disclosure_agreed" as true in the "settings" preferences, opens the system accessibility
 * settings and closes this screen. Cancelling acts like the back button and stores nothing.
 */
package com.midarix.zonelauncher.ui.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.midarix.zonelauncher.R;

public class ProminentDisclosureActivity extends AppCompatActivity {

    public WebView webView;
    public Button agreeButton;
    public Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prominent_disclosure);

        webView = findViewById(R.id.webView);
        agreeButton = findViewById(R.id.agree_button);
        cancelButton = findViewById(R.id.cancel_button);

        // Load the HTML file into the WebView
        webView.loadUrl("file:///android_asset/accessibility_disclosure.html");
        // A transparent background lets the layout behind show through the loaded page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Set the click listener for the agree button
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so finish() below does not wait for the write.
                sharedPreferences.edit().putBoolean("disclosure_agreed", true).apply();

                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task, so it stays
                // open after this activity finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // User has agreed, finish the activity
                finish();
            }
        });
    }
}
