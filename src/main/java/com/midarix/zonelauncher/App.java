package com.midarix.zonelauncher;

import a.r.a_2;
import a.r.b_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Keeps a static application context for code that has no Context of its own. It stays null until
 * onCreate runs.
 */
public class App extends b_2 {

    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Notification channels exist only from API 26. Notifications posted to the
        // "ZoneLauncherService" id appear under this channel.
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
        a_2.b(this);
    }

}
