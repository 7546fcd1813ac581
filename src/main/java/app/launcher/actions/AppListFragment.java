/*
 * Shows a list of entries to pick from. For the "app" category, a background task loads installed
 * apps from the database, filters them by label prefix as the user types, and attaches icons from
 * the chosen icon pack or from the system. Any other category gets an adapter built from the
 * category alone, and the search field is hidden. The fragment sets the static packageManager,
 * useCustomIcons and iconPack before starting a task, and the task reads them on its worker
 * thread.
 */
package app.launcher.actions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppListFragment extends Fragment {
    /**
     * Set by newInstance. An empty category takes the non-app branch in onCreateView.
     */
    public String category = "";
    public AppListAdapter adapter;
    public static PackageManager packageManager;
    public static boolean useCustomIcons;
    public static IconPack iconPack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selection_fragment, container, false);

        final RecyclerView list = view.findViewById(R.id.appsListRecycler);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setHasFixedSize(true);

        // The background task uses this to load system icons, so it must be set before any
        // AppLoadTask runs.
        packageManager = App.appContext.getPackageManager();

        String iconPackName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("iconsPackPreference", "");
        // matches() takes a regular expression, and an empty pattern matches only the empty
        // string. Custom icons are used only when a pack other than "system_default" is chosen.
        // useCustomIcons and iconPack are static and shared by every instance and task.
        if (!iconPackName.matches("") && !iconPackName.matches("system_default")) {
            useCustomIcons = true;
            iconPack = new IconPack();
            iconPack.context = getContext();
            iconPack.packName = iconPackName;
        } else {
            useCustomIcons = false;
        }

        EditText searchField = view.findViewById(R.id.search_field);

        // In the app branch the adapter field is still null here. The task gets a null adapter and
        // builds its own adapter in onPostExecute.
        if (category.matches("app")) {
            new AppLoadTask(getContext(), adapter, list, null).execute();
        } else {
            adapter = new AppListAdapter(getContext(), category);
            list.setAdapter(adapter);
            searchField.setVisibility(View.GONE);
        }

        // The watcher is added in both branches, but it only acts for the "app" category.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (category.matches("app")) {
                    // Each text change starts a separate task with the whole current text. The
                    // tasks run independently, and each one that finishes replaces the list's
                    // adapter.
                    new AppLoadTask(getContext(), adapter, list, s.toString()).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return view;
    }

    /**
     * Sets the category directly on the new fragment; onCreateView reads it to choose which branch
     * to take.
     */
    public static AppListFragment newInstance(String category) {
        AppListFragment fragment = new AppListFragment();
        fragment.category = category;
        return fragment;
    }

    /**
     * Reads every app row and keeps those whose label starts with the filter, ignoring case; with
     * a null filter it keeps all rows. It sets an icon on each entry, then installs a fresh
     * adapter on the main thread. It holds only weak references to the context, adapter and list,
     * so they can be collected once the screen is gone.
     */
    public static class AppLoadTask extends AsyncTask<String, Void, String> {
        public ZoneDatabase database;
        public Cursor cursor;
        public ArrayList<AppEntry> entries;
        public WeakReference<Context> contextRef;
        public WeakReference<AppListAdapter> adapterRef;
        public String filter;
        public WeakReference<RecyclerView> listRef;

        public AppLoadTask(Context context, AppListAdapter adapter, RecyclerView list, String filter) {
            contextRef = new WeakReference<>(context);
            adapterRef = new WeakReference<>(adapter);
            listRef = new WeakReference<>(list);
            this.filter = filter;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            database = ZoneDatabase.getInstance(App.appContext);
            entries = new ArrayList<>();
        }

        @Override
        public String doInBackground(String... arg0) {
            cursor = database.queryAllApps();
            entries = new ArrayList<>();

            // With no rows, moveToFirst fails and isAfterLast reports true, so the loop body never
            // runs and an empty list is shown.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AppEntry appInfo = new AppEntry();

                String name = cursor.getString(cursor.getColumnIndex("name"));
                appInfo.name = name;

                appInfo.activity = cursor.getString(cursor.getColumnIndex("activity"));
                appInfo.label = cursor.getString(cursor.getColumnIndex("app_label"));

                // Example: the filter "ca" keeps the label "Camera" but drops "Music Cam", because
                // the match is a prefix match after lowercasing both sides.
                if (filter != null) {
                    if(cursor.getString(cursor.getColumnIndex("app_label")).toLowerCase().startsWith(filter.toLowerCase())) {
                        entries.add(appInfo);
                    }
                }
                else
                {
                    entries.add(appInfo);
                }

                // The stored package and activity are resolved to an ActivityInfo. If the activity
                // no longer resolves, the entry is left with no icon drawable.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(appInfo.name, appInfo.activity));
                ActivityInfo activityInfo = intent.resolveActivityInfo(App.appContext.getPackageManager(), intent.getFlags());

                // A pack icon is used only when the activity resolves and the pack returns an icon
                // for the package name. Otherwise the activity's own icon is loaded through the
                // static packageManager.
                if (useCustomIcons && activityInfo != null && iconPack.getIcon(name) != null) {
                    appInfo.iconDrawable = iconPack.getIcon(name);
                } else if (activityInfo != null) {
                    appInfo.iconDrawable = activityInfo.loadIcon(packageManager);

                }
                cursor.moveToNext();
            }

            cursor.close();
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // A new adapter is built from the loaded entries; the adapter passed to the
            // constructor is not updated. Nothing is shown once the screen's list is gone.
            if (contextRef.get() == null || listRef.get() == null) return;
            adapterRef = new WeakReference<>(new AppListAdapter(contextRef.get(), entries, "app"));
            listRef.get().setAdapter(adapterRef.get());
        }
    }
}
