/*
 * Lists every launcher-visible activity on the device in a vertical list, loading them off the
 * main thread. onCreate applies the saved theme and shows the list with an empty BlacklistAdapter.
 * It then stores the package manager and a fresh entry list in static fields and starts
 * LoadAppsTask. The task shows a progress dialog, queries and sorts the entries in the background,
 * and on completion swaps in a new adapter over the filled list. The static fields must be set
 * before the task is built and run, because the task reads them instead of taking them as
 * arguments.
 */
package com.midarix.zonelauncher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.launcher.actions.AppEntry;
import app.launcher.actions.AppNameComparator;
import app.launcher.actions.BlacklistAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlacklistApps extends AppCompatActivity {

    /**
     * Static so the static nested task can read it; onCreate sets it before the task starts, and
     * the background thread uses it.
     */
    public static PackageManager packageManager;
    public static List<ResolveInfo> resolvedActivities;
    public static ArrayList<AppEntry> appEntries;

    public BlacklistAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // matches is a whole-string regex test, so only a value of exactly "dark" picks the dark
        // theme, while a missing key gives "" and the light theme. The theme must be set before
        // setContentView so the layout inflates with it.
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
            setTheme(R.style.Dark_AppTheme);
        else
            setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_blacklist_apps);

        FirebaseAnalytics.getInstance(App.appContext);

        packageManager = App.appContext.getPackageManager();

        recyclerView = findViewById(R.id.recyclerView);

        // Starts empty so the list can be shown at once; onPostExecute replaces it with a new
        // adapter rather than filling this one.
        adapter = new BlacklistAdapter(this, new ArrayList<>());
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Must be assigned before the task is constructed on the next line, because the task's
        // entries field copies this reference when the task is created.
        appEntries = new ArrayList<>();

      new LoadAppsTask(BlacklistApps.this, adapter, recyclerView).execute();

    }

    public static class LoadAppsTask extends AsyncTask<String, Void, String>
    {
        /**
         * Weak references let the activity and its views be collected if the screen goes away
         * while loading.
         */
        public WeakReference<Context> contextRef;
        public WeakReference<BlacklistAdapter> adapterRef;
        public WeakReference<RecyclerView> recyclerViewRef;
        public ProgressDialog progressDialog;
        // The list made for this task's screen; a recreated screen's task fills its own.
        public ArrayList<AppEntry> entries = appEntries;

        public LoadAppsTask(Context ctx, BlacklistAdapter adapter, RecyclerView recyclerView)
        {
            contextRef = new WeakReference<>(ctx);
            adapterRef = new WeakReference<>(adapter);
            recyclerViewRef = new WeakReference<>(recyclerView);
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            ContextThemeWrapper themedContext;
            // Same exact-"dark" test as onCreate, here choosing the style for the progress dialog.
            if(PreferenceManager.getDefaultSharedPreferences(App.appContext).getString("theme", "").matches("dark"))
                themedContext = new ContextThemeWrapper(contextRef.get(), R.style.DarkAlertDialog);
            else
                themedContext = new ContextThemeWrapper(contextRef.get(), R.style.AppTheme);
            progressDialog = new ProgressDialog(themedContext);
            progressDialog.show();
            progressDialog.setTitle("Loading..");
        }

        @Override
        public String doInBackground(String... params)
        {
            // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities shown in a home screen's
            // app list, so a package with two such activities yields two entries with the same
            // name.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            resolvedActivities = packageManager.queryIntentActivities(mainIntent, 0);

            for(int i = 0; i < resolvedActivities.size(); i++)
            {
                AppEntry appEntry = new AppEntry();
                appEntry.label = resolvedActivities.get(i).activityInfo.loadLabel(packageManager).toString();
                appEntry.name = resolvedActivities.get(i).activityInfo.packageName;
                entries.add(appEntry);
            }

            // Sorting here, off the main thread, means the list appears already ordered; the
            // comparator is handed this task.
            Collections.sort(entries, new AppNameComparator(this));
            // The String result is unused; onPostExecute reads entries directly.
            return null;
        }

        @Override
        public void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The guard skips a dialog that is already gone, and clearing the field drops the
            // reference to the activity's context.
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Builds a new adapter over the filled entries and replaces the empty one from
            // onCreate; the adapter given to the constructor is never filled.
            adapterRef = new WeakReference<>( new BlacklistAdapter(contextRef.get(), entries) );

            recyclerViewRef.get().setAdapter(adapterRef.get());
        }


    }

}
