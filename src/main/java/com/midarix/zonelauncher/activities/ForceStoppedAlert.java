/*
 * Shows a transparent, title-less screen with four buttons that lead to settings that keep the app
 * from being stopped. The battery button opens the system battery-optimization screens and the
 * access button opens AccessibilityActivity. The hide button just closes the screen, and the kill
 * button stores a stop_force_stop_window flag in the "settings" preferences before closing.
 */
package com.midarix.zonelauncher.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.midarix.zonelauncher.R;

public class ForceStoppedAlert extends AppCompatActivity {
    public Button accessButton;
    public Button batteryButton;
    public Button hideButton;
    public Button killButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the platform call and the AppCompat call drop the title bar; feature requests must
        // come before setContentView, which otherwise throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background lets what lies behind show around the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.force_stopped_alert_layout);
        this.accessButton = findViewById(R.id.access_button);
        this.batteryButton = findViewById(R.id.batter_button);
        this.hideButton = findViewById(R.id.hide_button);
        this.killButton = findViewById(R.id.kill_button);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // show a popup to disable battery optimization of this app
        this.batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                String packageName = ForceStoppedAlert.this.getPackageName();

                PowerManager pm = (PowerManager) ForceStoppedAlert.this.getSystemService(POWER_SERVICE);
                try {
                    // When the app is already exempt, this opens the general battery optimization
                    // list. Otherwise it asks the system to exempt this package, which needs the
                    // package: URI form, for example package:com.midarix.zonelauncher.
                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    // Any failure, such as no activity handling the action, drops to the browser
                    // fallback below.
                    ForceStoppedAlert.this.startActivity(intent);
                } catch (Exception ex) {
                    // if the battery optimization settings can't be opened, open the website in a browser instead
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is set on the fallback so the browser opens in its own task.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.setData(Uri.parse("http://www.dontkillmyapp.com"));
                    ForceStoppedAlert.this.startActivity(browserIntent);
                }
            }
        });
        // open a new activity to show instrcutions for allowing the app as a accessibility service
        this.accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ForceStoppedAlert.this, AccessibilityActivity.class);
                ForceStoppedAlert.this.startActivity(intent);
            }
        });
        this.hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without writing any preference, unlike the kill button.
                ForceStoppedAlert.this.finish();
            }
        });
        this.killButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply writes in the background, so finish does not wait for the write.
                ForceStoppedAlert.this.getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("stop_force_stop_window", true).apply();
                ForceStoppedAlert.this.finish();
            }
        });
    }
}
