/*
 * Screen for exporting and importing the ZoneDatabase file. backup copies the live database into
 * the app's external files directory and shares it through FileProvider. restore opens a file
 * picker, and onActivityResult maps the returned Uri to a file path based on its provider
 * authority. After confirmation, the chosen file overwrites the database and RestoreTask runs
 * ToastUtils.loadApps in the background before opening RestoreSuccess. WRITE_EXTERNAL_STORAGE is
 * requested through TedPermission when the screen opens and again from a button.
 */
package com.midarix.zonelauncher;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import app.launcher.actions.ZoneDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.List;

import utils.ToastUtils;
import v1.PathResolver;

public class Backup extends AppCompatActivity {

    public Button setPermissionsButton;
    public RelativeLayout permissionLayout;

    /**
     * Copies the database byte for byte and offers the copy through a share chooser. Any exception
     * is only printed, so the user sees no message when this fails.
     */
    public void backup(View view) {
        try {
            SQLiteOpenHelper db = ZoneDatabase.getInstance(this);
            // The export file has the database's own name, so each backup replaces the previous
            // one in that directory.
            File databaseFile = new File(getExternalFilesDir(null), db.getDatabaseName());
            String dbPath = getDatabasePath(db.getDatabaseName()).getAbsolutePath();
            File dbFile = new File(dbPath);

            FileChannel src = new FileInputStream(dbFile).getChannel();
            FileChannel dst = new FileOutputStream(databaseFile).getChannel();
            // The copy is finished before the share intent is built, so the shared file reflects
            // the database at this moment.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();


            // now share it
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("file/*");

            // FileProvider turns the file into a content URI under this authority so the receiving
            // app can read it. The authority must match the provider declared for the app.
            Uri fileUri = FileProvider.getUriForFile(Backup.this, "com.midarix.zonelauncher.provider", databaseFile);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, fileUri);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, db.getDatabaseName());
            intentShareFile.putExtra(Intent.EXTRA_TEXT, db.getDatabaseName());

            intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intentShareFile, "Backup Database"));

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 12 links the picker result back to onActivityResult.
     */
    public void restore(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "select file"), 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null result does nothing.
        if (requestCode == 12){

            if (resultCode == RESULT_OK && data != null) {

                Uri path = data.getData();
                PathResolver pathResolver = new PathResolver(this);
                String filePath = null;

                // resolve the picked document to a file system path
                if ("com.android.externalstorage.documents".equals(path.getAuthority())) {
                    // An external-storage document id looks like "primary:Backup/zone.db", giving
                    // the type "primary" and the relative path "/Backup/zone.db", which is
                    // appended to the primary storage root. For other types, or when that file is
                    // missing, the SECONDARY_STORAGE and then the EXTERNAL_STORAGE environment
                    // roots are tried.
                    String[] split = DocumentsContract.getDocumentId(path).split(":");
                    String type = split[0];
                    String relativePath = "/" + split[1];
                    String storagePath = null;
                    if ("primary".equalsIgnoreCase(type)) {
                        storagePath = Environment.getExternalStorageDirectory() + relativePath;
                    }
                    if (storagePath == null || !pathResolver.fileExists(storagePath)) {
                        storagePath = System.getenv("SECONDARY_STORAGE") + relativePath;
                        if (!pathResolver.fileExists(storagePath)) {
                            storagePath = System.getenv("EXTERNAL_STORAGE") + relativePath;
                            pathResolver.fileExists(storagePath);
                        }
                    }
                    if (storagePath != "") {
                        filePath = storagePath;
                    }
                } else {
                    // Marks that the Downloads branch produced a path or a usable document id, so
                    // the media and generic branches below are skipped.
                    boolean resolved = false;
                    if ("com.android.providers.downloads.documents".equals(path.getAuthority())) {
                        Cursor cursor = null;
                        try {
                            cursor = pathResolver.context.getContentResolver()
                                    .query(path, new String[]{"_display_name"}, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                String fileName = cursor.getString(0);
                                // The path is built from the display name alone, and taken only
                                // when that file in the public Download folder can be read.
                                String downloadPath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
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

                        if (!resolved) {
                            String documentId = DocumentsContract.getDocumentId(path);
                            if (!TextUtils.isEmpty(documentId)) {
                                resolved = true;
                                if (documentId.startsWith("raw:")) {
                                    filePath = documentId.replaceFirst("raw:", "");
                                } else {
                                    String contentUriPrefix = (new String[]{"content://downloads/public_downloads",
                                            "content://downloads/my_downloads"})[0];
                                    try {
                                        Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(documentId));
                                        filePath = pathResolver.getDataColumn(pathResolver.context, contentUri, null, null);
                                    } catch (NumberFormatException e) {
                                        filePath = path.getPath().replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "");
                                    }
                                }
                            }
                        }
                    }

                    if (!resolved) {
                        if ("com.android.providers.media.documents".equals(path.getAuthority())) {
                            // An id such as "image:42" selects the images table and row _id 42.
                            // Any type other than image, video or audio is looked up in the
                            // files table.
                            String[] split = DocumentsContract.getDocumentId(path).split(":");
                            String type = split[0];
                            Uri contentUri = MediaStore.Files.getContentUri("external");
                            if ("image".equals(type)) {
                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            } else if ("video".equals(type)) {
                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            } else if ("audio".equals(type)) {
                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            }
                            String[] selectionArgs = {split[1]};
                            filePath = pathResolver.getDataColumn(pathResolver.context, contentUri, "_id=?", selectionArgs);
                        } else if (!pathResolver.requiresCopy(path)) {
                            // A WhatsApp media Uri is copied into a "whatsapp" folder and the
                            // copy's path is used.
                            if ("com.whatsapp.provider.media".equals(path.getAuthority())) {
                                filePath = pathResolver.copyToFolder(path, "whatsapp");
                            } else if (!"content".equalsIgnoreCase(path.getScheme())) {
                                if ("file".equalsIgnoreCase(path.getScheme())) {
                                    filePath = path.getPath();
                                }
                            } else if ("com.google.android.apps.photos.content".equals(path.getAuthority())) {
                                // For this authority the last path segment is taken as the path.
                                filePath = path.getLastPathSegment();
                            } else if (!pathResolver.requiresCopy(path)) {
                                // From Android 10 the content is copied into a "userfiles" folder;
                                // earlier versions query the provider's data column.
                                filePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                        ? pathResolver.copyToFolder(path, "userfiles")
                                        : pathResolver.getDataColumn(pathResolver.context, path, null, null);
                            } else {
                                filePath = pathResolver.copyToCache(path);
                            }
                        } else {
                            filePath = pathResolver.copyToCache(path);
                        }
                    }
                }

                // A null path ends the restore with an error toast, and the database is left
                // untouched.
                if (filePath == null) {
                    ToastUtils.showError(this);
                    return;
                }
                // file and dbFile are captured by the dialog's click listener, so they must stay
                // effectively final.
                File file = new File(filePath);
                File dbFile = getDatabasePath(ZoneDatabase.getInstance(this).getDatabaseName());

                AlertDialog.Builder builder;
                // The confirmation dialog follows the same "theme" preference as the activity.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
                {
                    ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.DarkAlertDialog);
                    builder = new AlertDialog.Builder(cw);
                } else {
                    ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.LightAlertDialog);
                    builder = new AlertDialog.Builder(cw);
                }

                AlertDialog alertDialog = builder.create();

                alertDialog.setTitle("Alert");
                // set the dialog message
                alertDialog.setMessage("Are you sure you want to override the current settings?");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // Overwrites the live database file byte for byte with the
                                    // chosen file. If the copy throws, an error is shown and
                                    // RestoreTask does not start.
                                    FileChannel src = new FileInputStream(file).getChannel();
                                    FileChannel dst = new FileOutputStream(dbFile).getChannel();
                                    dst.transferFrom(src, 0, src.size());
                                    src.close();
                                    dst.close();

                                    // Built on this activity with showSuccess set, so the task
                                    // ends by opening RestoreSuccess.
                                    RestoreTask restoreTask = new RestoreTask(Backup.this);
                                    restoreTask.showSuccess = true;

                                    restoreTask.execute();

                                } catch(Exception e) {
                                    e.printStackTrace();
                                    ToastUtils.showError(Backup.this);
                                }

                                // The dialog closes whether the copy succeeded or failed.
                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();



            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so the layout is inflated with it.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
        {
            setTheme(R.style.Dark_AppTheme);
        } else  {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_backup);

        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));
        }

        permissionLayout = findViewById(R.id.permission);
        setPermissionsButton = findViewById(R.id.set_permissions);
        // Lets the user run the same permission request again, for example after denying it the
        // first time.
        setPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TedPermission.Builder permissionBuilder = TedPermission.with(Backup.this);
                permissionBuilder.setPermissionListener(permissionListener);
                permissionBuilder.setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]");
                permissionBuilder.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionBuilder.check();
            }
        });

        FirebaseAnalytics.getInstance(App.appContext);

        // The permission is checked as soon as the screen opens, and permissionListener hides or
        // shows permissionLayout based on the outcome.
        TedPermission.Builder permissionBuilder = TedPermission.with(this);
        permissionBuilder.setPermissionListener(permissionListener);
        permissionBuilder.setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]");
        permissionBuilder.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionBuilder.check();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home triggers back navigation, and the call still falls through to the superclass
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Granted hides the permission layout. Denied shows the layout and a toast naming the denied
     * permissions.
     */
    public PermissionListener permissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            permissionLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            permissionLayout.setVisibility(View.VISIBLE);
            Toast.makeText(Backup.this, "Permission Denied" + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs ToastUtils.loadApps off the main thread behind a non-cancelable progress dialog after a
     * restore. The context is held through a WeakReference so a pending task does not keep the
     * activity from being garbage-collected.
     */
    public static class RestoreTask extends AsyncTask<String, Void, String> {

        public WeakReference<Context> contextRef;
        /**
         * When true, the task opens RestoreSuccess after it finishes.
         */
        public boolean showSuccess;

        public RestoreTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        /**
         * Created in onPreExecute, and set back to null in onPostExecute once dismissed.
         */
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The theme preference is read through App.appContext, so this lookup does not depend
            // on the weak reference.
            if (PreferenceManager.getDefaultSharedPreferences(App.appContext).getString("theme", "").matches("dark"))
            {
                progressDialog = new ProgressDialog(new ContextThemeWrapper(contextRef.get(), R.style.DarkAlertDialog));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else  {
                progressDialog = new ProgressDialog(new ContextThemeWrapper(contextRef.get(), R.style.LightAlertDialog));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }


        }

        @Override
        public String doInBackground(String... strings) {

            // Runs on a worker thread; the result type is unused and null is returned.
            ToastUtils.loadApps(true, contextRef.get(), contextRef.get().getPackageManager());

            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // The dialog is dismissed before the context check, so it closes even when the context
            // has been collected.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // If the context has been collected, no toast is shown and no activity is started.
            if (contextRef.get() == null) return;

            Toast.makeText(contextRef.get(), "Success",Toast.LENGTH_SHORT).show();

            if (showSuccess) {
                // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing RestoreSuccess in
                // the task and brings it forward instead of stacking a second copy.
                Intent intent = new Intent(contextRef.get(), RestoreSuccess.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contextRef.get().startActivity(intent);
            }
        }
    }

}
