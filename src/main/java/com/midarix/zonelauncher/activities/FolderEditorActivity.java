/*
 * Shows a folder-editing screen with a name field, a list of installed apps read from
 * ZoneDatabase, and a save button. onCreate picks the theme and resolves the folder name: the
 * default folder label, or the stored app_label of the item row when an existing folder id is
 * passed. It then starts LoadFolderItemsTask and collects the activities already in the folder
 * into activityNames. The task reads every app row off the main thread and, back on the main
 * thread, swaps its own adapter into the RecyclerView in place of the empty one set at the end of
 * onCreate. Saving is handed to FolderSaveListener with the folder id.
 */
package com.midarix.zonelauncher.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.lang.ref.WeakReference;
import android.database.SQLException;
import java.util.ArrayList;

import app.launcher.actions.AppEntry;
import app.launcher.actions.ShortcutActions;
import app.launcher.actions.ZoneDatabase;

import listeners.FolderSaveListener;

import adapters.AppListAdapter;

public class FolderEditorActivity extends AppCompatActivity {
    /**
     * Builds the app list in the background and holds the adapter and RecyclerView through weak
     * references; the owner is held directly because onPreExecute and doInBackground need its
     * application context.
     */
    public static class LoadFolderItemsTask extends AsyncTask<String, Void, String> {
        public WeakReference<AppListAdapter> adapterRef;
        public ZoneDatabase dbHelper;
        public Cursor cursor;
        public String filterText;
        public WeakReference<RecyclerView> recyclerViewRef;
        public FolderEditorActivity owner;
        public ArrayList<AppEntry> matchingItems;

        public LoadFolderItemsTask(FolderEditorActivity owner, AppListAdapter itemAdapter, RecyclerView recyclerView, String filterText) {
            this.adapterRef = new WeakReference<>(itemAdapter);
            this.recyclerViewRef = new WeakReference<>(recyclerView);
            // The filter starts as null here whatever the argument is, so every row passes the
            // label check in doInBackground and the list holds all apps.
            this.filterText = null;
            this.owner = owner;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Fetched on the main thread before doInBackground runs, so the worker thread reuses
            // the shared database instance.
            dbHelper = ZoneDatabase.getInstance(owner.getApplicationContext());
            matchingItems = new ArrayList<>();
        }

        @Override
        public String doInBackground(String[] queries) {
            cursor = dbHelper.queryAllApps();
            matchingItems = new ArrayList<>();
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body is
            // skipped and matchingItems stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AppEntry appInfo = new AppEntry();
                appInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                appInfo.activity = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
                appInfo.label = cursor.getString(cursor.getColumnIndexOrThrow("app_label"));
                // Matching is a case-insensitive substring test on app_label; for example a filter
                // of "cam" keeps a row labelled "Camera".
                if (filterText == null || cursor.getString(cursor.getColumnIndexOrThrow("app_label")).toLowerCase().contains(filterText.toLowerCase())) {
                    matchingItems.add(appInfo);
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(appInfo.name, appInfo.activity));
                intent.resolveActivityInfo(owner.getApplicationContext().getPackageManager(), 132224);

                cursor.moveToNext();
            }
            // The returned String is always null, and onPostExecute only passes it on to super.
            cursor.close();
            return null;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            // Runs on the main thread; a new adapter over matchingItems replaces whatever was
            // passed to the constructor, and the RecyclerView keeps it alive rather than the weak
            // reference.
            adapterRef = new WeakReference<AppListAdapter>(new AppListAdapter(owner.getApplicationContext(), owner, matchingItems));

            RecyclerView.Adapter adapter = adapterRef.get();
            recyclerViewRef.get().setAdapter(adapter);
        }
    }
    public EditText folderNameInput;
    public Button saveButton;
    public RecyclerView recyclerView;
    public AppListAdapter itemAdapter;
    public ZoneDatabase dbHelper;
    /**
     * Activity names of the apps already stored in this folder, filled in onCreate from
     * queryItemsByFolder.
     */
    public ArrayList<String> activityNames;
    
    public ArrayList<AppEntry> appItems;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // matches needs the whole string to equal "dark", so the default empty string picks the
        // normal theme; IntroWizardActivity stores "dark" under this key. The theme is set before
        // setContentView so the inflated views use it.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else {
            setTheme(R.style.AppTheme);
        }
    
        setContentView(R.layout.activity_folder_editor);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        folderNameInput = findViewById(R.id.folder_name_input);
        saveButton = findViewById(R.id.save_button);
        recyclerView = findViewById(R.id.recyclerView);
        dbHelper = ZoneDatabase.getInstance(FolderEditorActivity.this);
        
        activityNames = new ArrayList<>();
        appItems = new ArrayList<>();

        // get intent extra
        int id = getIntent().getIntExtra("folder_id", -1);
        // Default name kept for new folders or when no usable stored label is found.
        String folderName = ShortcutActions.getActionLabel("folder");
        
        // Only an existing folder, with an id given and new_folder not true, reads its stored
        // name; id -1 means the folder_id extra was absent.
        if(id != -1 && !getIntent().getBooleanExtra("new_folder", false)){
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String folderId = id + "";
            String table = "items_table";
            String where = "item_id = ?";
            String[] whereArgs = {folderId + ""};
            // Selects all columns of items_table rows whose item_id equals the folder id; for
            // example id 12 queries with the argument "12".
            Cursor folderQueryCursor = db.query(table, null,where, whereArgs, null, null, null);
            
            folderQueryCursor.moveToFirst();
            String folderNameDB = null;

            if(folderQueryCursor.getCount() > 0){
                // Each pass reads the same first row, so folderNameDB ends up as that row's
                // app_label whatever the column count. The name, item_id and folder_id reads
                // require those columns, since getColumnIndexOrThrow throws
                // IllegalArgumentException otherwise.
                for (int i = 0; i < folderQueryCursor.getColumnCount(); i++) {
                    folderQueryCursor.getString(folderQueryCursor.getColumnIndexOrThrow("name"));
                    folderNameDB = folderQueryCursor.getString(folderQueryCursor.getColumnIndexOrThrow("app_label"));
                    folderQueryCursor.getString(folderQueryCursor.getColumnIndexOrThrow("item_id"));
                    folderQueryCursor.getString(folderQueryCursor.getColumnIndexOrThrow("folder_id"));
                }
            }
            folderQueryCursor.close();
            // Only a non-null, non-blank app_label replaces the default name taken from ShortcutActions.
            if(folderNameDB != null)
            if(!folderNameDB.trim().matches(""))
            folderName = folderNameDB;
        }


        // itemAdapter is still null here. The task's onPostExecute is posted to the main thread
        // and runs only after onCreate returns, so its adapter replaces the empty one set below.
        new LoadFolderItemsTask(this, itemAdapter, recyclerView, null).execute();
        // Set the folder name input text and show keyboard
        folderNameInput.setText(folderName);
        // Asks the window to show the keyboard when it gains focus, together with the explicit
        // showSoftInput call below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        folderNameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.showSoftInput(folderNameInput,
                InputMethodManager.SHOW_IMPLICIT);

        // Set up item recyclerView
        // Create a new AppListAdapter instance with an empty list
        getApplicationContext().getPackageManager();
        itemAdapter = new AppListAdapter(
                getApplicationContext(), 
                this, 
                new ArrayList<AppEntry>());
                
                
                // Initialize an empty ArrayList to hold the activity names in the folder
        ArrayList<String> activityNames = new ArrayList<>();

        try {
            // Use the queryItemsByFolder() method in the ZoneDatabase class to retrieve the activity names using the folder ID
            Cursor cursor = dbHelper.queryItemsByFolder(id + "");
            // A null cursor is skipped and the list stays empty; with id -1 the query runs with
            // the argument "-1".
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String item = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
                    activityNames.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // An SQLException is only logged, and the activity goes on with whatever names were
            // read before it.
            e.printStackTrace();
        }
        // The local list shadows the field until this point, so the field is replaced only once
        // the query has finished.
        this.activityNames = activityNames;

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(itemAdapter);
        // Zooms the list in over 200 ms. The save listener set next receives the same id, which is
        // -1 when no folder_id extra was given.
        YoYo.with(Techniques.ZoomIn).duration(200).playOn(recyclerView);
        
        // Set up save button click listener
        saveButton.setOnClickListener(new FolderSaveListener(this, id));
    }

}
