/*
 * Routes the user on at launch and then closes itself. When asked, it first shows helperService's
 * first-time message overlay. It then opens IntroActivity on a fresh install, or EditorActivity
 * otherwise, and counts non-fresh launches in the "settings" preferences.
 */
package com.midarix.zonelauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.launcher.actions.FirstTimeMessageClickListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.midarix.zonelauncher.activities.EditorActivity;

import utils.ToastUtils;

public class StarterActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intentThatStartedThisActivity = getIntent();
        // The extra defaults to false, so launches without it skip the overlay step entirely.
        boolean helperServiceIsRunning = intentThatStartedThisActivity.getBooleanExtra("helperServiceIsRunning", false);
        if (helperServiceIsRunning) {

            helperService service = helperService.instance;
            if(service != null){
                service.firstTimeMessage.setVisibility(View.VISIBLE);
                service.firstTimeMessage.setOnClickListener(new FirstTimeMessageClickListener(service));
                try {
                    // If adding the overlay fails, the launch still goes on. The user sees "Code
                    // 14" and the exception is sent to Crashlytics.
                    service.windowManager.addView(service.overlayView, helperService.overlayLayoutParams);
                } catch (Exception e){
                    ToastUtils.showMessage(App.appContext, "Code 14");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        }

        Intent homeScreenIntent;
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);

        // fresh_install defaults to true, so the intro shows until false is stored under that key.
        if (settings.getBoolean("fresh_install", true)) {
            homeScreenIntent = new Intent(StarterActivity.this, IntroActivity.class);
        } else {
            SharedPreferences settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE);
            int runTimes = settingsPrefs.getInt("run_times", 0);
            // Increments the launch counter for non-fresh starts only; for example, 4 becomes 5.
            settingsPrefs.edit().putInt("run_times", runTimes + 1).apply();
            homeScreenIntent = new Intent(StarterActivity.this, EditorActivity.class);
        }
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeScreenIntent);
        // finish removes this activity, so pressing back from the next screen does not come back
        // here.
        finish();
    }
}
