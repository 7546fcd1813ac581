/*
 * Shows the settings screen for the edge hotspot and applies each choice at once to the layout
 * params of mainService's movable trigger view. The gravity spinner, thickness bar and length bar
 * each edit that same params object, save their values in the private "settings" file and then ask
 * the bound service to refresh the hotspot. onCreate reads mainService.instance directly, so the
 * service must already be running when this screen opens. The service binding is requested in
 * onStart and released in onStop; until onServiceConnected runs, service is null and refresh calls
 * are skipped.
 */
package com.midarix.zonelauncher.activities;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class HotspotActivity extends AppCompatActivity {

    /**
     * Range 0..200 and maps to the trigger height; see the listener below.
     */
    public SeekBar lengthSeekBar;
    /**
     * Range 0..200 and maps to the trigger width.
     */
    public SeekBar thicknessSeekBar;
    public Spinner gravitySpinner;
    /**
     * Private "settings" file holding gravity, thickness and length; it is separate from the
     * default preferences that hold the theme.
     */
    public SharedPreferences settings;

    /**
     * Set from bindService's return in onStart, set again on connect, and cleared on disconnect or
     * onStop.
     */
    public boolean bound = false;
    public mainService service;
    /**
     * service is set only by this connection. service stays null until the binding requested in
     * onStart completes.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bound = true;
            // The cast only works if mainService returns its own ServiceBinder from onBind, which
            // means the service runs in this process.
            mainService.ServiceBinder mLocalBinder = (mainService.ServiceBinder)binder;
            service = mLocalBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(App.appContext);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must come before setContentView, which is why the window is set up first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        getWindow().setNavigationBarColor(getResources().getColor(R.color.darker));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String themePref = prefs.getString("theme", "");
        // matches needs the whole string to equal "dark", so the empty default and any other value
        // fall back to AppTheme; setTheme must run before setContentView to affect the inflated
        // layout.
        if (themePref.matches("dark"))
            setTheme(R.style.Dark_AppTheme);
        else
            setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_hotspot);

        gravitySpinner = findViewById(R.id.spinner);
        lengthSeekBar = findViewById(R.id.lenght_seekbar);
        thicknessSeekBar = findViewById(R.id.thickness_seekbar);

        settings = getSharedPreferences("settings", MODE_PRIVATE);

        // The order of these labels is the position order the selection listener relies on: 0
        // topLeft through 5 bottomRight.
        ArrayList<String> categories = new ArrayList<String>();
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

        // This is the trigger view's own params object, not a copy made here, and every listener
        // below edits it in place; a missing service instance makes this line throw.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainService.instance.movableTrigger.getLayoutParams();

        // Applies the saved gravity and selects the matching spinner row; an unknown or missing
        // value falls into the default branch and is treated as centerRight.
        switch (settings.getString("gravity", "centerRight")) {
            case "bottomLeft": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gravitySpinner.setSelection(4);
                break;
            }
            case "bottomRight": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gravitySpinner.setSelection(5);
                break;
            }
            case "topLeft": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                gravitySpinner.setSelection(0);
                break;
            }
            case "topRight": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                gravitySpinner.setSelection(1);
                break;
            }
            case "centerLeft": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                gravitySpinner.setSelection(2);
                break;
            }
            default:
            case "centerRight": {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                gravitySpinner.setSelection(3);
                break;
            }
        }

        gravitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {

                // RelativeLayout rules stay set until removed, so each case clears the rules of
                // the other positions before adding its own; otherwise moving from bottomLeft to
                // topRight would leave both the top and bottom rules set.
                switch (position) {
                    case 0: {
                        settings.edit().putString("gravity", "topLeft").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        break;
                    }
                    case 1: {
                        settings.edit().putString("gravity", "topRight").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        break;
                    }
                    case 2: {
                        settings.edit().putString("gravity", "centerLeft").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        break;
                    }
                    case 3: {
                        settings.edit().putString("gravity", "centerRight").apply();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        break;
                    }
                    case 4: {
                        settings.edit().putString("gravity", "bottomLeft").apply();
                        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        break;
                    }
                    case 5: {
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
                }

                // Runs only after a connection has arrived; before that the saved value and the
                // params change still take effect but nothing asks the service to refresh.
                if (service != null) service.updateHotspot();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // A maximum of 200 with the formula below gives widths from 10 to 90 pixels.
        thicknessSeekBar.setMax(200);

        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Width is progress/100 × 40 + 10, so progress 0 gives 10, the default 100 gives
                // 50 and 150 gives 70.
                layoutParams.width = (int)(seekBar.getProgress()/(double)100 * 40) + 10;
                // Both the pixel width and the raw progress are stored; the progress is what
                // restores the bar on the next launch.
                settings.edit().putInt("thickness_value", layoutParams.width).apply();
                settings.edit().putInt("thickness_progress", seekBar.getProgress()).apply();
                if (service != null) service.updateHotspot();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Setting the saved progress fires the listener above, which recomputes and stores the
        // width; it must follow setOnSeekBarChangeListener for that to happen.
        thicknessSeekBar.setProgress(settings.getInt("thickness_progress", 100));

        // Baseline height for progress 100; the listener only applies changes relative to this, so
        // it is reset on every onCreate before the saved progress is replayed.
        layoutParams.height = 530;
        lengthSeekBar.setMax(200);

        lengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at 100 to match the 530-pixel baseline, so heights span 330 at progress 0 to
            // 730 at 200.
            public int lastProgress = 100;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Height changes by two pixels per progress step relative to the previous position
                if (seekBar.getProgress() > lastProgress) layoutParams.height += (seekBar.getProgress() - lastProgress) * 2;
                else layoutParams.height -= (lastProgress - seekBar.getProgress()) * 2;

                // Remembered so the next change is applied as a difference; for example, going
                // from 150 to 120 subtracts 60 pixels.
                lastProgress = seekBar.getProgress();

                // The stored pixel height is derived from the progress, so length_progress is the
                // value read back on launch.
                settings.edit().putInt("length_value", layoutParams.height).apply();
                settings.edit().putInt("length_progress", seekBar.getProgress()).apply();
                if (service != null) service.updateHotspot();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Replaying the saved progress against the 530 baseline rebuilds the height; for example,
        // a stored 150 gives 530 + 50 × 2 = 630.
        int progress = settings.getInt("length_progress", 100);
        // A saved zero is raised to one, so the restored height becomes 530 − 99 × 2 = 332 instead
        // of 330.
        if (progress == 0) progress = 1;
        lengthSeekBar.setProgress(progress);

        if (service != null) service.updateHotspot();
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(this, mainService.class);
        // BIND_AUTO_CREATE starts the service if needed; the return value records whether the
        // request was accepted, not whether the connection has arrived.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // bound becomes true once the binding is requested in onStart, even before the connection
        // arrives, and it is cleared here so a later onStop does not unbind again.
        if (bound) {
            // Unbinding does not call onServiceDisconnected, so service keeps its last reference
            // after this point.
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
