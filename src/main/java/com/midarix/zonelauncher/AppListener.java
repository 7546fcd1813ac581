/*
 * Broadcast receiver for package installs and removals. An install calls ToastUtils.loadApps(true,
 * ...). Removing any package other than this app deletes that package's rows from the all_apps
 * table.
 */
package com.midarix.zonelauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.launcher.actions.ZoneDatabase;

import java.util.Objects;

import utils.ToastUtils;

public class AppListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SQLiteOpenHelper dbHelper = ZoneDatabase.getInstance(App.appContext);

        // Intents without a data URI are ignored. For package broadcasts the URI is
        // "package:<name>", and its scheme-specific part is the package name. A null action throws
        // from requireNonNull.
        if(intent.getData() != null) {
            if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_PACKAGE_ADDED)) {

                ToastUtils.loadApps(true, context, context.getPackageManager());

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

                // The app's own removal is skipped, so only other packages' rows are deleted.
                if(!intent.getData().getSchemeSpecificPart()
                        .equals(context.getApplicationContext().getPackageName())) {

                    String packageName = intent.getData().getSchemeSpecificPart();

                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    String selection = "name= ?";
                    String[] selectionArgs = {packageName};
                    db.delete("all_apps", selection, selectionArgs);
                }
            }
        }
    }

}
