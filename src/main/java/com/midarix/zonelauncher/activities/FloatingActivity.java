/*
 * Shows the apps stored in one folder in a titleless window with a transparent background. The
 * folder id comes from the "folder_id" intent extra and is queried through ZoneDatabase. Each row
 * becomes an AppEntry with package name, activity and label, and the entries fill the static
 * folderApps list that FolderAppAdapter shows in a vertical RecyclerView. An empty folder shows an
 * "EMPTY" toast and closes the window.
 */
package com.midarix.zonelauncher.activities;

import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;

import java.util.ArrayList;

import app.launcher.actions.AppEntry;
import app.launcher.actions.ZoneDatabase;
import p1.FolderAppAdapter;

public class FloatingActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public static ArrayList<AppEntry> folderApps;
    public FolderAppAdapter adapter;

    public String folderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request is made to both the framework and the support library, and any
        // support action bar is then hidden.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.activity_floating);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // get extras from intent
        folderId = getIntent().getStringExtra("folder_id");

        recyclerView = findViewById(R.id.recyclerView);

        ZoneDatabase db = ZoneDatabase.getInstance(this);
        Cursor cursor = null;
        try {
            // If the query throws, cursor stays null, so neither the toast nor finish happens and
            // an empty list is shown.
            cursor = db.queryItemsByFolder(folderId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.getCount() == 0) {
            Toast.makeText(getApplicationContext(), "EMPTY", Toast.LENGTH_SHORT).show();
            // finish does not return from onCreate, so the rest still runs and binds an empty
            // adapter.
            FloatingActivity.this.finish();
        }
         folderApps = new ArrayList<>();
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                AppEntry appInfo = new AppEntry();
                // If a column is missing, the exception is swallowed. The entry is still added
                // with only the fields read before the failure.
                try {
                    appInfo.name =
                            cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    appInfo.activity =
                            cursor.getString(cursor.getColumnIndexOrThrow("activity"));
                    appInfo.label =
                            cursor.getString(cursor.getColumnIndexOrThrow("app_label"));
                } catch (Exception e) {
                }

                folderApps.add(appInfo);
            }
            // Closed only after every row is copied into folderApps.
            cursor.close();
        }

        adapter = new FolderAppAdapter(
                FloatingActivity.this,
                folderApps);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

    }
}
