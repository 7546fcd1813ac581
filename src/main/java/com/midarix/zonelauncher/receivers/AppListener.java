/*
 * Keeps the launcher's app table in step with package install and removal broadcasts. For an added
 * package it lists every activity that answers MAIN with the LAUNCHER category and stores those
 * that belong to the new package through ZoneDatabase.addApp. For a removed package other than
 * this app, it deletes the rows of the all_apps table whose name equals the package name. Both
 * branches then call restartService, which acts only while mainService is running and overlay
 * permission is granted.
 */
package com.midarix.zonelauncher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.midarix.zonelauncher.mainService;

import app.launcher.actions.ShortcutActions;
import app.launcher.actions.ZoneDatabase;

import java.util.List;
import java.util.Objects;

import s1.RestartServiceTask;

public class AppListener extends BroadcastReceiver {

    /**
     * Index the resolve-info loop starts from; 0 covers every entry.
     */
    public static final int startIndex = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        final ZoneDatabase database = ZoneDatabase.getInstance(context);
        // Broadcasts without a data URI are ignored, since the package name comes from its
        // scheme-specific part, e.g. "package:com.example" gives "com.example".
        if (intent.getData() != null){
            switch (Objects.requireNonNull(intent.getAction())) {
                case Intent.ACTION_PACKAGE_ADDED:
                    String packageName = intent.getData().getSchemeSpecificPart();
                    Intent launcherIntent = new Intent(Intent.ACTION_MAIN,null);
                    launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    PackageManager packageManager = context.getPackageManager();
                    // The query returns launcher activities of all installed packages, so the loop
                    // filters by package name; a new package with two launcher activities adds two
                    // rows.
                    final List<ResolveInfo> infoList = packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL);
                    for (int i =startIndex;i<infoList.size();i++){
                      Log.d("VVVVVVVVVV","onReceiveee: "+infoList.get(i).activityInfo.loadLabel(packageManager).toString()+"  "+infoList.get(i).activityInfo.packageName+"   £££   "+infoList.get(i).activityInfo.name);
                        if(infoList.get(i).activityInfo.packageName.equals(packageName))
                        database.addApp(infoList.get(i).activityInfo.packageName,  infoList.get(i).activityInfo.name  ,infoList.get(i).activityInfo.loadLabel(packageManager).toString()) ;
                    }
                    restartService(context);
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        // The delete is skipped when the removed package is this app itself.
                        if (!intent.getData().getSchemeSpecificPart().equals(context.getApplicationContext().getPackageName())) {
                            final String name = intent.getData().getSchemeSpecificPart();
                            database.getReadableDatabase()
                                    .delete("all_apps", "name= ?", new String[]{name});
                        }
                        restartService(context);
                    }
                    break;
            }
        }
    }

    // Stops the running overlay service and starts it again after a short delay
    public void restartService(Context context){
        if (ShortcutActions.isServiceRunning(mainService.class, context) && Settings.canDrawOverlays(context)){
            final Intent serviceIntent = new Intent(context,mainService.class);
            try {
                // Any exception from stopping is swallowed so that the delayed task is still
                // posted.
                context.stopService(serviceIntent);
            }catch (Exception ex){
            }
            final Handler handler = new Handler();
            // The task runs on this thread's looper 500 ms after the stop request, not straight
            // away.
            handler.postDelayed(new RestartServiceTask(context,serviceIntent),500);
        }
    }
}
