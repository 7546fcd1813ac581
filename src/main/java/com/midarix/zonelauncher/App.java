/*
 * Application class that publishes itself and its application context through static fields for
 * code with no Context at hand. On Android 8.0 and later it also registers the
 * "ZoneLauncherService" notification channel. The static fields stay null until onCreate runs.
 */
package com.midarix.zonelauncher;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class App extends MultiDexApplication {

    public static Context appContext = null;

    public static App instance = null;

    /**
     * The paid state: 1 once the billing client reports the full version as purchased.
     */
    public int purchaseState = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        // Notification channels exist only from API 26, and creating a channel with an existing id
        // does not add a duplicate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ZoneLauncherService",
                    "Zone Launcher Service",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex before classes are loaded from secondary dex files.
        MultiDex.install(this);
    }

}
