/*
 * Shows the screen that follows a successful restore, then restarts the app from its continue
 * button. An alarm launches StarterActivity about 100 ms after the current process ends.
 */
package com.midarix.zonelauncher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class RestoreSuccess extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must run before setContentView so the inflated views get the chosen style. Any
        // value other than exactly "dark" gives the light theme, including the "" read when no
        // theme is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String app_theme = prefs.getString("theme", "");
        if (app_theme.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.activity_restore_success);
    }

    public void goContinue(View v) {

        // Schedule a relaunch shortly after the process exits
        Intent mStartActivity = new Intent(this, StarterActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code and
        // target, so repeated taps schedule only one relaunch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC counts wall-clock time and does not wake the device. The 100 ms gap lets System.exit
        // run before the alarm fires.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);

    }
}
