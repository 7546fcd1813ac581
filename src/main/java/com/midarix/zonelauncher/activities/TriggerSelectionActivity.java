/*
 * Shows the stored triggers in a vertical list and lets the user add new ones. loadTriggers reads
 * every row of the trigger table into one list that the adapter also holds, so a reload followed
 * by notifyDataSetChanged refreshes the screen. The add button either inserts a row with default
 * size values for a chosen screen edge or, when purchaseState is not 1, shows an upgrade dialog.
 * After an insert, a running overlay service is restarted through a one-second timer. The activity
 * binds to that service while resumed and unbinds when paused, stopped or destroyed.
 */
package com.midarix.zonelauncher.activities;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.IMainService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;

import java.util.ArrayList;

import app.launcher.actions.AppEntry2;
import app.launcher.actions.BuyDialogListener;
import app.launcher.actions.DismissDialogListener;
import app.launcher.actions.ShortcutActions;
import app.launcher.actions.TriggerAdapter;
import app.launcher.actions.ZoneDatabase;

public class TriggerSelectionActivity extends AppCompatActivity {


    /**
     * Our local copy of the service.
     */
    public IMainService service;


    /**
     * CLass for interacting with the main interface of the service.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the raw binder into a callable IMainService; this is the only place the field
            // is set.
            TriggerSelectionActivity.this.service = IMainService.Stub.asInterface(service);

        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };


    public RecyclerView recyclerView;

    /**
     * Delay timer for service restart
     */
    public CountDownTimer serviceRestartTimer = new CountDownTimer(1000, 200) {

        public void onTick(long millisUntilFinished) {


        }

        public void onFinish() {
            Intent serviceInt = new Intent(getApplicationContext(), mainService.class);

            try {
                // Stops any running instance first so the start below creates a new instance
                // rather than only redelivering a start command to the old one.
                stopService(serviceInt);
            } catch (Exception ignored){}
            // ContextCompat picks startForegroundService or plain startService depending on the
            // platform level.
            ContextCompat.startForegroundService(getApplicationContext(), serviceInt);


        }
    };


    public ZoneDatabase database;
    /**
     * Shared with the adapter by reference; loadTriggers refills it in place rather than replacing
     * it, so the adapter keeps seeing the current rows.
     */
    public ArrayList<AppEntry2> triggers;
    public TriggerAdapter adapter;
    public Button addButton;



    /**
     * Precondition: triggers must already exist, as onCreate creates it just before the first
     * call. The database field is reassigned from the shared instance on each call.
     */
    public void loadTriggers(){

        database = ZoneDatabase.getInstance(getApplicationContext());   // get database

        Cursor data = database.queryTriggers();

        triggers.clear();

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and the list stays empty.
        data.moveToFirst();
        // for each trigger found
        while(!data.isAfterLast()) {

            AppEntry2 trigger = new AppEntry2();

            trigger.id =  data.getString(data.getColumnIndexOrThrow("trigger_id"));
            trigger.target =  data.getString(data.getColumnIndexOrThrow("trigger_target"));
            trigger.position =  data.getString(data.getColumnIndexOrThrow("trigger_position"));
            // The enabled flag is stored as text and parsed, so "1" becomes 1; a non-numeric value
            // throws NumberFormatException out of loadTriggers.
            trigger.enabled =  Integer.parseInt(data.getString(data.getColumnIndexOrThrow("trigger_enabled")));
            trigger.length =  data.getString(data.getColumnIndexOrThrow("trigger_length"));
            trigger.thickness =  data.getString(data.getColumnIndexOrThrow("trigger_thickness"));
            trigger.offset =  data.getString(data.getColumnIndexOrThrow("trigger_offset"));

            // add trigger to the list
            triggers.add(trigger);

            // move to next trigger
            data.moveToNext();



        }

        // The parsed values already live in the AppEntry2 objects, so the cursor is no longer
        // needed.
        data.close();

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load theme
        String theme =  PreferenceManager.getDefaultSharedPreferences(this)
                .getString("theme", "");
        // matches is a whole-string regex test, so only exactly "dark" selects the dark style; the
        // empty default and any other value fall back to the light one. The theme must be set
        // before setContentView so the inflated views use it.
        if (theme.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
        } else {
            setTheme(R.style.AppTheme);
        }

        // get the content view
        setContentView(R.layout.activity_trigger_selection);

        // get material design app bar object
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // setup style
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        }


        recyclerView = findViewById(R.id.recyclerView);

        addButton = findViewById(R.id.add_trigger);

        triggers = new ArrayList<AppEntry2>();
        loadTriggers();

        // A vertical list; false means not reversed.
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter = new TriggerAdapter(triggers, this);


        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any purchaseState other than 1 takes the upgrade-dialog branch, so no row is
                // inserted.
                if (App.instance.purchaseState == 1) { // for full version


                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(TriggerSelectionActivity.this);

                    builderSingle.setTitle("Select trigger position");


                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TriggerSelectionActivity.this, android.R.layout.simple_list_item_1);


                    arrayAdapter.add("Left");
                    arrayAdapter.add("Right");
                    arrayAdapter.add("Bottom");
                    arrayAdapter.add("Top");

                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // get selected position as string
                            if (arrayAdapter.getItem(which) != null) {
                                ZoneDatabase db = database;
                                // Lower-casing turns the label into the stored value, e.g. "Left"
                                // becomes "left", so the stored position depends on the spelling
                                // of the four labels above.
                                String position = arrayAdapter.getItem(which).toLowerCase();

                                // add a new trigger with default settings
                                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("trigger_position", position);
                                // New-trigger defaults, stored as strings like the values
                                // loadTriggers reads back: length 0.35, thickness 70, offset
                                // 0.325, enabled 1.
                                values.put("trigger_length", "0.35");
                                values.put("trigger_thickness", "70");
                                values.put("trigger_offset", "0.325");
                                values.put("trigger_enabled", "1");
                                // Points the new trigger at the first category; concatenation with
                                // the empty string turns the id into text, e.g. an id of 3 becomes
                                // "3".
                                values.put("trigger_target", "" + db.getFirstCategoryId());
                                writableDatabase.insert("triggers_table", null, values);
                            }

                            // Runs even when no row was inserted; the restart waits for the timer,
                            // while the reload and notify below update the list at once.
                            restart_service();
                            loadTriggers();
                            adapter.notifyDataSetChanged();

                            // Posted 100 ms later on the UI thread, to the last row after the
                            // reload.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After an insert the list has at least one row and size minus
                                    // one is the last index, e.g. three triggers scroll to index
                                    // 2.
                                    recyclerView.scrollToPosition(triggers.size() - 1);
                                }
                            }, 100);


                        }
                    });

                    builderSingle.show();


                } else {

                    TriggerSelectionActivity context = TriggerSelectionActivity.this;

                    String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getString("theme", "");


                    AlertDialog.Builder builderSingle;

                    if (theme.matches("dark")) {
                        // The dialog style follows the same theme preference as the activity; the
                        // ContextThemeWrapper applies it to this dialog only.
                        builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DarkAlertDialog));
                    } else {
                        builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.LightAlertDialog));
                    }

                    AlertDialog dialog = builderSingle.create();

                    dialog.setTitle( "Sorry");


                    dialog.setMessage("Free version is limited to 1 trigger only. Upgrade now to get unlimited triggers.");


                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DismissDialogListener(context));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "GET FULL VERSION", new BuyDialogListener(context));

                    dialog.show();



                }
            }
        });


    }



    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // After the default back handling, also navigates to the parent activity declared for this
        // one, clearing activities above it in the task.
        NavUtils.navigateUpFromSameTask(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            // unbindService throws when the connection is not bound, and onPause or onStop may
            // have unbound it already; the empty catch absorbs that so the repeated unbinding does
            // not crash.
            unbindService(serviceConnection);
        } catch (Exception ignored){}
    }

    public void restart_service() {

        // Restarts only when the service is already running and overlay permission is granted, so
        // adding a trigger never starts a stopped service.
        if (ShortcutActions.isServiceRunning(mainService.class, getApplicationContext()) && Settings.canDrawOverlays(getApplicationContext())) {


            if (serviceRestartTimer!=null) {
                // Cancelling before starting resets the countdown, so several calls within one
                // second lead to a single restart one second after the last call.
                serviceRestartTimer.cancel();
                serviceRestartTimer.start();
            }


        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up arrow set in onCreate arrives as android.R.id.home; returning true marks the
            // event handled.
            case android.R.id.home:

                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStop() {
        try{
            unbindService(serviceConnection);
        } catch (Exception ignored){}
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            unbindService(serviceConnection);
        } catch (Exception ignored){}
    }

    @Override
    public void onResume() {
        super.onResume();

        // Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service; onServiceConnected
        // fires only while the service exists, and the unbind in onPause pairs with this call.
        bindService(new Intent(this, mainService.class), serviceConnection, 0);
    }
}
