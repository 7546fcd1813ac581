/*
 * Lets the user choose where the movable trigger of the running mainService sits on screen and how
 * thick and long it is. onCreate reads the shared "settings" file and applies the saved gravity,
 * thickness and length directly to the trigger's RelativeLayout params. It then attaches spinner
 * and seek bar listeners that keep editing those same params and write each new value back to
 * "settings". The activity binds to mainService in onStart and unbinds in onStop, and the
 * connection callbacks fill boundService so the spinner can call hideWindow after a change.
 */
package com.midarix.zonelauncher;

import androidx.appcompat.app.AppCompatActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class Hotspot extends AppCompatActivity {
    public SeekBar thicknessSeekBar, lengthSeekBar;
    public Spinner gravitySpinner;
    public SharedPreferences settings;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so every use checks it for
     * null first.
     */
    public mainService boundService;
    public boolean bound = false;
    public ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast needs the binder handed back for mainService to be a
            // mainService.ServiceBinder; any other IBinder type throws ClassCastException here.
            mainService.ServiceBinder binder = (mainService.ServiceBinder) service;
            boundService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
            boundService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(App.appContext);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        getWindow().setNavigationBarColor(getResources().getColor(R.color.darker));

        SharedPreferences mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only the exact value "dark" picks the dark style; a missing key reads as the empty
        // default and falls to AppTheme.
        if (mDefaultPreferences.getString("theme", "").matches( "dark")) {
            setTheme(R.style.Dark_AppTheme);
        }
        else {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_hotspot);

        gravitySpinner = findViewById(R.id.spinner);
        lengthSeekBar = findViewById(R.id.lenght_seekbar);
        thicknessSeekBar = findViewById(R.id.thickness_seekbar);

        // The same "settings" file is read by the accessibility service and the intro screen.
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The order of these labels fixes the spinner positions both switches rely on: 0 topLeft,
        // 1 topRight, 2 centerLeft, 3 centerRight, 4 bottomLeft, 5 bottomRight.
        List<String> categories = new ArrayList<String>();
        categories.add("Top Left");
        categories.add("Top Right");
        categories.add("Center Left");
        categories.add("Center Right");
        categories.add("Bottom Left");
        categories.add("Bottom Right");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
        gravitySpinner.setAdapter(dataAdapter);

        // Edits go straight to the params object of mainService's movableTrigger, so this screen
        // needs mainService.instance to be set when it opens; every listener below captures this
        // same object.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainService.instance.movableTrigger.getLayoutParams();

        // Maps the stored key both to layout rules and to the matching spinner index; a missing or
        // unrecognised value falls to centerRight at index 3. The selection is set before the
        // listener below is attached.
        switch (settings.getString("gravity", "centerRight")) {
            case "topLeft":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                gravitySpinner.setSelection(0);
                break;
            case "centerLeft":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                gravitySpinner.setSelection(2);
                break;
            case "bottomLeft":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gravitySpinner.setSelection(4);
                break;
            case "topRight":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gravitySpinner.setSelection(1);
                break;
            case "bottomRight":
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gravitySpinner.setSelection(5);
                break;
            default:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                gravitySpinner.setSelection(3);
                break;
        }

        gravitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case saves the key, removes the three rules that could remain from another
                // corner and adds the two for the new one, so only the chosen pair is left; for
                // example, going from topLeft (0) to bottomLeft (4) drops TOP and adds BOTTOM
                // while LEFT stays.
                switch (position) {
                    case 0:
                        settings.edit().putString("gravity", "topLeft").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    case 1:
                        settings.edit().putString("gravity", "topRight").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    case 2:
                        settings.edit().putString("gravity", "centerLeft").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        break;
                    case 3:
                        settings.edit().putString("gravity", "centerRight").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        break;
                    case 4:
                        settings.edit().putString("gravity", "bottomLeft").apply();
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                    // Ends with ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT set and TOP, LEFT and
                    // CENTER_VERTICAL removed.
                    case 5:
                        settings.edit().putString("gravity", "bottomRight").apply();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                }

                // Runs only once the binding has delivered the service; before that, the change is
                // saved and applied to the params without this call.
                if (boundService != null)
                    boundService.hideWindow();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Progress runs from 0 to 200, with 100 as the midpoint default used when restoring.
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a width of 10 to 90: progress 0 gives 10, 100 gives 50 and 200
                // gives 90.
                layoutParams.width = (int) (((double) seekBar.getProgress() / 100) * 40) + 10;
                // The pixel width and the raw progress are stored separately; only the progress is
                // read back on this screen, to restore the bar's position.
                settings.edit().putInt("thickness_value", layoutParams.width).apply();
                settings.edit().putInt("thickness_progress", seekBar.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Restoring after the listener is attached lets the saved progress (default 100, width 50)
        // pass through onProgressChanged whenever it differs from the bar's current position.
        thicknessSeekBar.setProgress(settings.getInt("thickness_progress", 100));

        // Base height that corresponds to progress 100; the length listener only adds or subtracts
        // differences from this value.
        layoutParams.height = 530;
        lengthSeekBar.setMax(200);
        lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at 100 to match the base height of 530, so the first callback measures its
            // change from that point.
            public int lastProgress = 100;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds or subtracts twice the change, so after any sequence of callbacks the
                // height is 530 + 2 × (progress − 100): progress 150 gives 630, 0 gives 330 and
                // 200 gives 930.
                if (seekBar.getProgress() > lastProgress)
                    layoutParams.height += 2 * (seekBar.getProgress() - lastProgress);
                else
                    layoutParams.height -= 2 * (lastProgress - seekBar.getProgress());
                lastProgress = seekBar.getProgress();

                // Saves both the resulting height and the raw progress; only length_progress is
                // read back here.
                settings.edit().putInt("length_value", layoutParams.height).apply();
                settings.edit().putInt("length_progress", seekBar.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        int lengthProgress = settings.getInt("length_progress", 100);
        // A stored progress of 0 is restored as 1, which gives a height of 332 rather than 330.
        if (lengthProgress == 0) {
            lengthProgress = 1;
        }
        lengthSeekBar.setProgress(lengthProgress);

        if (boundService != null)
            boundService.hideWindow();
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(this, mainService.class);
        // BIND_AUTO_CREATE creates mainService if it is not already running; the result arrives
        // later through connection, not during this call.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onServiceDisconnected is not called for an explicit unbind, so the flag is reset here.
        // The binding made in onStart is released even when no connection has arrived yet.
        unbindService(connection);
        bound = false;
    }
}
