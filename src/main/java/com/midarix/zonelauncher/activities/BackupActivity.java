/*
 * Backs up the app's database and restores it from a file the user picks. backup copies the live
 * database file into the app's external files directory and offers the copy through a share
 * chooser. restore opens the system document picker, and onActivityResult turns the returned Uri
 * into a file path, trying a different method for each document authority. If a path is found, a
 * confirmation dialog styled by the "theme" preference hands the picked file and the live database
 * file to RestoreConfirmListener. RestoreTask reloads apps behind a progress dialog and then
 * reports success, and restartTimer stops and restarts mainService when it finishes.
 */
package com.midarix.zonelauncher.activities;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.RestoreSuccess;
import com.midarix.zonelauncher.mainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

import app.launcher.actions.ZoneDatabase;
import app.launcher.actions.DismissDialogListener;
import v1.PathResolver;
import utils.ToastUtils;

public class BackupActivity extends AppCompatActivity {
    /**
     * Runs for 1000 ms with a tick every 200 ms, but only onFinish does anything, so once started
     * the service restart happens about a second later.
     */
    public CountDownTimer restartTimer = new CountDownTimer(1000, 200) {
        public void onTick(long millisUntilFinished) {
            // not needed
        }

        public void onFinish() {
            // restart the main service
            Intent intent = new Intent(getApplicationContext(), mainService.class);
            // Any exception from stopping is swallowed so the start on the next line still runs.
            try {
                stopService(intent);
            } catch (Exception ignored) {
            }
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // below that; on 26+ the service must then call startForeground promptly.
            ContextCompat.startForegroundService( getApplicationContext(), intent);
        }
    };
    /**
     * Takes a View so it can be bound as a click handler. Each run overwrites the previous backup,
     * because the copy always has the database's own name in the same directory. Any failure is
     * only recorded to Crashlytics, and the user sees no message.
     */
    public void backup(View v){
        try {
            ZoneDatabase db = ZoneDatabase.getInstance(BackupActivity.this);

            // set location and name of backup file
            File backupFile = new File(
                    getExternalFilesDir(null), db.getDatabaseName());

            // get database file
            File dbFile = new File(getDatabasePath(db.getDatabaseName()).getAbsolutePath());

            // copy on external directory
            try (FileChannel src = new FileInputStream(dbFile).getChannel();
                 FileChannel dst = new FileOutputStream(backupFile).getChannel()) {
                // Copies the whole file in one call, from position 0 for src.size() bytes. The
                // try-with-resources block closes both channels even when the copy throws.
                dst.transferFrom(src, 0, src.size());
            }
            Uri backupUri = FileProvider.getUriForFile(
                    BackupActivity.this,
                    "com.midarix.zonelauncher.provider",
                    backupFile);
            // The subject carries the database name and the text carries a fixed label. NEW_TASK
            // is added to the send intent inside the chooser.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("file/*");
            i.putExtra(Intent.EXTRA_STREAM, backupUri);
            i.putExtra(Intent.EXTRA_SUBJECT, db.getDatabaseName());
            i.putExtra(Intent.EXTRA_TEXT, "zoneDB");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(i, "Backup Database"));
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }
    }

    /**
     * Opens the document picker. The chosen document comes back through onActivityResult under
     * request code 12, and any failure to launch it is only recorded to Crashlytics.
     */
    public void restore(View view){
        try {
            Intent intent;
         intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.putExtra("android.content.extra.SHOW_ADVANCED", true)
       .putExtra("android.provider.extra.SHOW_ADVANCED", true)
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});

        intent.setType("text/settings");

        // 12 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 12);
        } catch (Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored. A cancelled pick or missing data also does
        // nothing.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                PathResolver pathResolver = new PathResolver(this);
                // resolve the picked document to a file path
                String filePath = null;
                // External-storage document ids have the form "volume:relative/path". For example,
                // "primary:Download/zone.db" gives type "primary" and relativePath
                // "/Download/zone.db".
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    String type = split[0];
                    String relativePath = new StringBuilder("/").append(split[1]).toString();
                    String fullPath = null;
                    boolean exists = false;
                    // Only the "primary" volume is tried under the external storage directory. Any
                    // other volume, or a primary path that doesn't exist, falls through to the
                    // environment-variable roots.
                    if ("primary".equalsIgnoreCase(type)) {
                        fullPath = Environment.getExternalStorageDirectory() + relativePath;
                        exists = pathResolver.fileExists(fullPath);
                    }
                    if (!exists) {
                        fullPath = System.getenv("SECONDARY_STORAGE") + relativePath;
                        if (!pathResolver.fileExists(fullPath)) {
                            // The EXTERNAL_STORAGE root is the last guess and is kept even if
                            // fileExists reports it missing.
                            fullPath = System.getenv("EXTERNAL_STORAGE") + relativePath;
                            pathResolver.fileExists(fullPath);
                        }
                    }
                    if (!fullPath.isEmpty()) {
                        filePath = fullPath;
                    }
                } else {
                    // Set once the downloads branch has produced an answer, so the media and
                    // generic branches below are skipped.
                    boolean resolved = false;
                    // First guesses the public Download folder from the display name. That path is
                    // accepted only when the file there can be read.
                    if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        Cursor cursor = null;
                        try {
                            cursor = pathResolver.context.getContentResolver()
                                    .query(uri, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String fileName = cursor.getString(0);
                                String downloadPath = Environment.getExternalStorageDirectory().toString()
                                        + "/Download/" + fileName;
                                if (new File(downloadPath).canRead()) {
                                    filePath = downloadPath;
                                    resolved = true;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Falls back to the document id when the display-name guess didn't give a
                        // readable file.
                        if (!resolved) {
                            String documentId = DocumentsContract.getDocumentId(uri);
                            if (!TextUtils.isEmpty(documentId)) {
                                // Marked resolved before the lookup, so even a null result from
                                // getDataColumn skips the later branches and ends in the error
                                // toast.
                                resolved = true;
                                // A "raw:" id holds an absolute path:
                                // "raw:/storage/emulated/0/Download/a.db" becomes
                                // "/storage/emulated/0/Download/a.db".
                                if (documentId.startsWith("raw:")) {
                                    filePath = documentId.replaceFirst("raw:", "");
                                } else {
                                    String[] contentUriPrefixes = {"content://downloads/public_downloads",
                                            "content://downloads/my_downloads"};
                                    String contentUriPrefix = contentUriPrefixes[0];
                                    try {
                                        Uri contentUri = ContentUris.withAppendedId(
                                                Uri.parse(contentUriPrefix), Long.valueOf(documentId));
                                        filePath = pathResolver.getDataColumn(
                                                pathResolver.context, contentUri, null, null);
                                    } catch (NumberFormatException e) {
                                        // A non-numeric id makes Long.valueOf throw. The path is
                                        // then taken from the Uri itself with any leading
                                        // "/document/raw:" or "raw:" removed.
                                        filePath = uri.getPath().replaceFirst("^/document/raw:", "")
                                                .replaceFirst("^raw:", "");
                                    }
                                }
                            }
                        }
                    }
                    if (!resolved) {
                        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            // Ids look like "image:42". The type picks the MediaStore table and
                            // the number is matched against _id. Types other than image, video or
                            // audio are looked up in the files table.
                            String[] split = DocumentsContract.getDocumentId(uri).split(":");
                            String type = split[0];
                            Uri mediaUri = MediaStore.Files.getContentUri("external");
                            if ("image".equals(type)) {
                                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            // split[1] is the numeric row id that is matched against _id.
                            String[] selectionArgs = {split[1]};
                            filePath = pathResolver.getDataColumn(
                                    pathResolver.context, mediaUri, "_id=?", selectionArgs);
                        } else if (!pathResolver.requiresCopy(uri)) {
                            // Documents from this one media provider authority are copied into
                            // their own folder through copyToFolder.
                            if ("com.whatsapp.provider.media".equals(uri.getAuthority())) {
                                filePath = pathResolver.copyToFolder(uri, "whatsapp");
                            } else if (!"content".equalsIgnoreCase(uri.getScheme())) {
                                if ("file".equalsIgnoreCase(uri.getScheme())) {
                                    filePath = uri.getPath();
                                }
                            } else if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                                // For this photos authority, the last path segment is used as the
                                // path.
                                filePath = uri.getLastPathSegment();
                            } else if (!pathResolver.requiresCopy(uri)) {
                                // Q is API 29. From there on the document is copied, and below it
                                // the _data column is read.
                                filePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                        ? pathResolver.copyToFolder(uri, "userfiles")
                                        : pathResolver.getDataColumn(pathResolver.context, uri, null, null);
                                // A provider without a "_data" column gives no path, so the
                                // document is copied into the app's files, as on Android 10+.
                                if (filePath == null)
                                    filePath = pathResolver.copyToFolder(uri, "userfiles");
                            } else {
                                // Documents that PathResolver says need a copy are copied into the
                                // cache, and that path is used.
                                filePath = pathResolver.copyToCache(uri);
                            }
                        } else {
                            filePath = pathResolver.copyToCache(uri);
                        }
                    }
                }
                // The picked file is read only after the user confirms. databaseFile is the live
                // database file that the restore would replace.
                if (filePath == null) {
                    ToastUtils.showError(this);
                    return;
                }
                // Nothing is read or written here. The file is only handed to the dialog's OK
                // listener.
                final File importfile = new File(filePath);
                // Database file to overwrite
                File databaseFile = getDatabasePath(ZoneDatabase.getInstance(this).getDatabaseName());

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The default is "" when no theme is stored. matches needs the whole string to be
                // "dark", so "dark" selects the dark dialog style and "darker" does not.
                final String mode = sharedPref.getString("theme", "");

                AlertDialog alertDialog;

                if(mode.matches("dark"))
                alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DarkAlertDialog)).create();
                else
                alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.LightAlertDialog)).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage("Are you sure you want to override the current settings?");

                // The restore runs only from OK. Cancel goes to DismissDialogListener, and nothing
                // changes until one of them is pressed.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new RestoreConfirmListener(this, importfile, databaseFile));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", new DismissDialogListener(this));
                alertDialog.show();
            }
        }
    }

    /**
     * Reloads the app list on a worker thread behind a progress dialog. Only a weak reference to
     * the context is held, so the task doesn't keep it alive.
     */
    public static class RestoreTask extends AsyncTask<String, String, String> {
        /**
         * Defaults to false. Set it before execute to open RestoreSuccess when done.
         */
        public boolean launchSuccessActivity;
          /**
           * The referenced context must still be live when execute runs, and it must be able to
           * host a window, such as an Activity, for the progress dialog to show.
           */
          public WeakReference<Context> contextRef;
          public ProgressDialog progressDialog;

        public RestoreTask(Context context) {
              contextRef = new WeakReference<>(context);
          }

          @Override
          public void onPreExecute() {
              super.onPreExecute();
              progressDialog = new ProgressDialog(contextRef.get());
              // Not cancelable, so Back or a touch outside can't close the dialog while apps
              // reload.
              progressDialog.setCancelable(false);
              progressDialog.show();
          }

          @Override
          public String doInBackground(String... args) {

            // Called with true and this context's PackageManager. It publishes no progress and its
            // result is always null.
            ToastUtils.loadApps(true,
                      contextRef.get(),
                      contextRef.get().getPackageManager());
              return null;
          }

        @Override
          public void onPostExecute(String unused) {
              super.onPostExecute(unused);
              // Dismissed only if it is still showing, then dropped so it isn't used again.
              if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
                  progressDialog = null;
              }
              // "Success" is shown after every completed run. The success screen only follows when
              // launchSuccessActivity was set.
              Toast.makeText(contextRef.get(), "Success", Toast.LENGTH_SHORT).show();
              if (launchSuccessActivity) {
                  Intent intent = new Intent(contextRef.get(), RestoreSuccess.class);
                  // If RestoreSuccess is already in the task, the activities above it are
                  // closed and it is reused rather than stacked.
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  contextRef.get().startActivity(intent);
              }
          }


      }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme runs before setContentView so the chosen style applies to the inflated layout.
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String mode = sharedPref.getString("theme", "");

        if(mode.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_backup);
        ActionBar actionBar = getSupportActionBar();
        // Turns on the action bar's up arrow, which onOptionsItemSelected handles as Back.
        if ( null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A click on home acts like Back. Every item, including home, still goes on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // app icon in action bar clicked; go home
                onBackPressed();
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

}
