/*
 * Shows the apps that have a launcher entry in a list with BlacklistAdapter. onCreate applies the
 * theme, installs an empty adapter, shows a progress dialog, resets the shared list, and only then
 * starts LoadAppsTask. The task queries launcher activities on a worker thread, records each one's
 * label and package name, and sorts them. Back on the main thread it closes the dialog and
 * replaces the adapter with one over the filled list. The static package manager and list must be
 * set before the task runs, because the task reads them directly.
 */
package com.midarix.zonelauncher.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.launcher.actions.AppEntry;
import app.launcher.actions.AppNameComparator;
import app.launcher.actions.BlacklistAdapter;

/**
 * Lists launcher apps sorted with AppNameComparator. The list and package manager are static so
 * the static LoadAppsTask can reach them.
 */
public class BlacklistAppsActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public BlacklistAdapter adapter;
    public ProgressDialog progressDialog;
    /**
     * Assigned in onCreate before the task starts. doInBackground reads it on the worker thread,
     * so the task must not run before onCreate.
     */
    public static PackageManager packageManager;
    public static List<ResolveInfo> resolveInfos;
    /**
     * Replaced with a new, empty list on each onCreate.
     */
    public static ArrayList<AppEntry> appEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String mode = sharedPref.getString("theme", "");

        if(mode.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_blacklist_apps);
        packageManager = getApplicationContext().getPackageManager();
        recyclerView = findViewById(R.id.recyclerView);
        // Starts empty, so the list shows nothing until the task finishes. The task installs a new
        // adapter and doesn't update this field.
        adapter = new BlacklistAdapter(getApplicationContext(), new ArrayList<AppEntry>());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        ContextThemeWrapper context;
        // The dark dialog style is used when the theme is exactly "dark". Otherwise the app theme
        // is used.
        if(mode.matches("dark"))
            context = new ContextThemeWrapper(
                    BlacklistAppsActivity.this,
                    R.style.DarkAlertDialog);
        else
            context = new ContextThemeWrapper(
                    BlacklistAppsActivity.this,
                    R.style.AppTheme);
        // Shown before the task starts and dismissed in onPostExecute.
        progressDialog = new ProgressDialog(context);
        progressDialog.show();

        progressDialog.setTitle("Loading..");

        // This must come before the task is built, because the task's entries field takes whatever
        // list is current at construction.
        appEntries = new ArrayList<>();

        // load apps' labels and package names in background using AsyncTask
        new LoadAppsTask(
                getApplicationContext(),
                adapter,
                recyclerView,
                progressDialog).execute();
    }

    /**
     * Holds only weak references so it doesn't keep the views alive. onPostExecute skips the list
     * when the RecyclerView is already gone. Each task fills the list that was current when it was
     * created, so a task from an earlier onCreate never adds to a later one's list.
     */
    public static class LoadAppsTask extends AsyncTask<String, String, String> {

        /**
         * since the context is a reference to avoid memory leaks
         * using WeakReference object
         */
        public WeakReference<Context> contextRef;
        public WeakReference<BlacklistAdapter> adapterRef;
        public WeakReference<RecyclerView> recyclerRef;
        public WeakReference<ProgressDialog> dialogRef;
        /**
         * Taken at construction, so this task keeps filling this list even if appEntries is later
         * replaced.
         */
        public ArrayList<AppEntry> entries = appEntries;

        public LoadAppsTask(Context context,
                                    BlacklistAdapter adapter,
                                    RecyclerView recyclerView,
                                    ProgressDialog progressDialog) {
            contextRef = new WeakReference<>(context);
            adapterRef = new WeakReference<>(adapter);
            recyclerRef = new WeakReference<>(recyclerView);
            dialogRef = new WeakReference<>(progressDialog);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();


        }

        /**
         * Runs on a worker thread because loading each label can be slow. One entry is added for
         * each launchable activity, so a package with two launcher activities shows up twice with
         * the same package name.
         */
        @Override
        public String doInBackground(String... args) {
            // get apps list
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveInfos =
                    packageManager.queryIntentActivities(mainIntent, 0);
            for (int i = 0; i < resolveInfos.size(); i++) {
                AppEntry appInfo = new AppEntry();
                appInfo.label =
                        resolveInfos.get(i).activityInfo.loadLabel(packageManager).toString();
                appInfo.name = resolveInfos.get(i).activityInfo.packageName;
                entries.add(appInfo);
            }

            // The list is sorted in place before it is handed to the adapter, and the comparator
            // receives this task.
            Collections.sort(entries, new AppNameComparator(this));

            return null;
        }

        @Override
        public void onPostExecute(String unused) {
            super.onPostExecute(unused);
            // The dialog reference is cleared once the dialog is dismissed.
            if (dialogRef.get() != null && dialogRef.get().isShowing()) {
                dialogRef.get().dismiss();
                dialogRef = null;
            }
            adapterRef = new WeakReference<>(
                    new BlacklistAdapter(
                            contextRef.get(),
                            entries));
            RecyclerView recyclerView = recyclerRef.get();
            // If the RecyclerView has been collected, the loaded list isn't shown anywhere.
            if (recyclerView != null)
                recyclerView.setAdapter(adapterRef.get());
        }

    }

    }
