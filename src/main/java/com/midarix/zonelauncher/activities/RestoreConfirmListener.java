/*
 * Handles a confirmed restore. It replaces the live database file with the chosen file and then
 * starts the activity's RestoreTask with its success-screen flag set. Errors are only reported,
 * and the dialog is closed either way.
 */
package com.midarix.zonelauncher.activities;

import android.content.DialogInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * The OK button of the restore dialog: copies the chosen file over the database, then runs
 * RestoreTask, which reloads the apps and opens the success screen.
 */
public class RestoreConfirmListener implements DialogInterface.OnClickListener {

    public BackupActivity activity;
    public File importFile;
    public File databaseFile;

    public RestoreConfirmListener(BackupActivity activity, File importFile, File databaseFile) {
        this.activity = activity;
        this.importFile = importFile;
        this.databaseFile = databaseFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Overwrites the live database file byte for byte with the chosen file. If the copy
            // throws, RestoreTask does not start.
            FileChannel src = new FileInputStream(importFile).getChannel();
            FileChannel dst = new FileOutputStream(databaseFile).getChannel();
            // FileOutputStream truncates the database file when it opens, so a smaller backup
            // leaves none of the old bytes behind. Copying starts at offset 0 for the source's
            // full size.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            BackupActivity.RestoreTask restoreTask = new BackupActivity.RestoreTask(activity);
            // With this flag set, the task opens the success screen when it finishes.
            restoreTask.launchSuccessActivity = true;
            restoreTask.execute();
        } catch (Exception e) {
            // The failure goes to Crashlytics; the user gets no message, and the dialog below
            // still closes.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        dialog.dismiss();
    }
}
