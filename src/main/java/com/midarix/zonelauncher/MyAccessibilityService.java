/*
 * Watches window changes through the accessibility service, remembers the last foreground
 * activity, and shows or hides mainService's triggers depending on whether that app's package is
 * listed under "blacklist" in the "settings" file. On connect it publishes itself in the static
 * instance, loads "settings" and, unless both enable flags are off, starts mainService and records
 * enable_service as true. onUnbind clears instance again.
 */
package com.midarix.zonelauncher;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyAccessibilityService extends AccessibilityService {
    public static MyAccessibilityService instance;

    public String lastPackage = "";
    public String lastClassName = "";

    public SharedPreferences settings;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            boolean correctLaunch = false;

            if (event.getPackageName() == null || event.getClassName() == null)
                return;
            // Resolving the component as an activity keeps only windows that belong to a declared
            // activity; a failed lookup leaves correctLaunch false, so the event changes nothing.
            ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());

            ActivityInfo activityInfo;
            try {
                activityInfo = getPackageManager().getActivityInfo(componentName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                activityInfo = null;
            }
            correctLaunch = activityInfo != null;
            // The recents screen is never recorded as the last app; the record also changes only
            // when the stored class name does not match the new package name.
            if (correctLaunch && !event.getClassName().toString().matches( "com.android.systemui.recents.RecentsActivity")
                    && !lastClassName.matches(event.getPackageName().toString())) {
                lastPackage = event.getPackageName().toString();
                lastClassName = event.getClassName().toString();
            }
            if(correctLaunch) {
                // The blacklist is a comma-separated list of package names. Listed packages hide
                // the triggers and all others show them.
                if (java.util.Arrays.asList(settings.getString("blacklist", "").split(",")).contains(event.getPackageName().toString())) {
                    if (mainService.instance != null)
                        mainService.instance.setTriggerVisibility(true);
                } else {
                    if (mainService.instance != null)
                        mainService.instance.setTriggerVisibility(false);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;

        settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns early only when both enable_service and allow_running are false; settings has
        // already been loaded, so event handling still works in that case.
        if (!mDefaultPreferences.getBoolean("enable_service", false) && !settings.getBoolean("allow_running", true))
            return;

        Intent serviceIntent = new Intent(this, mainService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Marking enable_service true means that, on the next connect, this early return can no
        // longer apply.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("enable_service", true).apply();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }
}
