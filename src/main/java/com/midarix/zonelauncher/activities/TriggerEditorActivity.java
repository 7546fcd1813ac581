/*
 * Edits one stored trigger bar: its screen edge, thickness, length, offset and target category.
 * onCreate loads the triggers_table row whose trigger_id comes from the "triggerNumber" intent
 * extra. applyPosition lays out either the vertical or the horizontal bar and its handles from
 * that row or from defaults, and save writes the bar's measured geometry back as fractions of the
 * screen size. While bound to mainService the activity asks the service to hide its triggers, and
 * shows them again on pause or disconnect. After a save, a one-second timer restarts a running
 * service before the trigger list opens.
 */
package com.midarix.zonelauncher.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.BaseTriggerEditor;
import com.midarix.zonelauncher.IMainService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Objects;

import app.launcher.actions.AppEntry2;
import app.launcher.actions.BottomHandleTouchListener;
import app.launcher.actions.DragTouchListener;
import app.launcher.actions.LeftHandleTouchListener;
import app.launcher.actions.PanelDragListener;
import app.launcher.actions.RightHandleTouchListener;
import app.launcher.actions.ShortcutActions;
import app.launcher.actions.TopHandleTouchListener;
import app.launcher.actions.TriggerOption;
import app.launcher.actions.TriggerResizeListener;
import app.launcher.actions.TriggerSlideListener;
import app.launcher.actions.ZoneDatabase;

public class TriggerEditorActivity extends BaseTriggerEditor {
    /**
     * Null until onServiceConnected runs and reset to null on disconnect, so every remote call
     * below first checks it.
     */
    public IMainService service;
    public Spinner positionsSpinner;
    public Spinner targetsSpinner;
    public ArrayAdapter<String> positionAdapter;
    public ArrayAdapter<String> targetAdapter;
    /**
     * True for top and bottom edges; only applyPosition sets it, and save reads it to decide which
     * bar to measure.
     */
    public boolean horizontal;

    /**
     * Row loaded in onCreate; length and offset are stored as fractions of a screen dimension,
     * thickness as pixels, all as strings.
     */
    public AppEntry2 trigger;

    /**
     * categories and categoryNames are filled in the same loop, so spinner index i in
     * targetsSpinner maps to categories.get(i); save relies on this to turn the selection into a
     * cat_id.
     */
    public ArrayList<TriggerOption> categories;
    public ArrayList<String> categoryNames;
    /**
     * Used as trigger_id both when reading the row in onCreate and when updating it in save.
     */
    public int triggerNumber;

    public RelativeLayout mainBackground;
    public ZoneDatabase database;
    /**
     * Lowercase edge name written to trigger_position by save; applyPosition overwrites it from
     * the spinner.
     */
    public String position = "right";
    // Restarts the service once the timer runs out
    public CountDownTimer stopServiceTimer = new CountDownTimer(1000, 200) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {

            Intent serviceIntent = new Intent(getApplicationContext(), mainService.class);
            // stopService is wrapped so that any failure there still lets the foreground start
            // below run.
            try {
                stopService(serviceIntent);
            } catch (Exception e) {
            }
            ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
        }
    };

    /**
     * Sets horizontal, atRight and atBottom from the spinner, shows one bar with its handles and
     * hides the other set, then sizes and places the bar. With isFirst false it uses defaults: 70
     * px thick, 35% of the screen long, starting at 32.5%, which centres it; on a 1080 px width
     * that is 378 px wide at x 351, ending at 729. With isFirst true the stored values replace
     * these defaults.
     */
    public void applyPosition(boolean isFirst) {

        // Spinner labels are capitalized, so they are lowercased to match the cases; any unmatched
        // value falls through to the left layout.
        position = positionsSpinner.getSelectedItem().toString().toLowerCase();
        switch (position) {
            case "right":
                horizontal = false;
                atRight = true;
                atBottom = false;
                break;
            case "bottom":
                horizontal = true;
                atRight = false;
                atBottom = true;
                break;
            case "top":
                horizontal = true;
                atRight = false;
                atBottom = false;
                break;
            case "left":
            default:
                horizontal = false;
                atRight = false;
                atBottom = false;
                break;
        }

        RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) triggerBar.getLayoutParams();
        RelativeLayout.LayoutParams hLayoutParams = (RelativeLayout.LayoutParams) horizontalTriggerBar.getLayoutParams();

        if (horizontal) {
            horizontalSensitivityButton.setVisibility(View.VISIBLE);
            horizontalTriggerBar.setVisibility(View.VISIBLE);
            expandRight.setVisibility(View.VISIBLE);
            expandLeft.setVisibility(View.VISIBLE);

            triggerBar.setVisibility(View.GONE);
            sensitivityButton.setVisibility(View.GONE);
            expandDown.setVisibility(View.GONE);
            expandUp.setVisibility(View.GONE);

            // height is kept as a local because it also places the bar against the far edge and
            // places the button; isFirst replaces it with the stored thickness.
            float height = 70;
            hLayoutParams.height = (int) height;
            hLayoutParams.width = (int) (float) (screenWidth * 0.35);
            horizontalTriggerBar.setX(screenWidth * 0.325F);

            if (isFirst) {
                // thickness, length and offset must hold numeric strings here, or parseFloat
                // throws.
                height = Float.parseFloat(trigger.thickness);
                horizontalTriggerBar.getLayoutParams().height = (int) height;

                // Stored length is a fraction of the screen width: 0.35 on a 1080 px screen gives
                // 378 px.
                float width = Float.parseFloat(trigger.length);
                horizontalTriggerBar.getLayoutParams().width = (int) (screenWidth * width);

                float offset = Float.parseFloat(trigger.offset);
                horizontalTriggerBar.setX(screenWidth * offset);
            }
            if (atBottom) {
                // Placing the bar at screenHeight minus its thickness makes it sit flush with the
                // bottom edge; the handles sit above it.
                horizontalTriggerBar.setY(screenHeight - height);
                expandRight.setRotation(90F);
                expandLeft.setRotation(90F);
                horizontalSensitivityButton.setY(screenHeight - height - horizontalSensitivityButton.getHeight());
            } else {
                horizontalTriggerBar.setY(0);
                horizontalSensitivityButton.setY(height);
                expandRight.setRotation(-90F);
                expandLeft.setRotation(-90F);
            }

            // getLayoutParams returns the same params object that the isFirst branch wrote to, so
            // the stored sizes override the defaults set above when this applies them.
            horizontalTriggerBar.setLayoutParams(hLayoutParams);

            // The handle positioners read getWidth and getHeight, which only reflect the new bar
            // size after a layout pass, hence the 100 ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    positionExpandRight();
                    positionExpandLeft();
                    positionHorizontalSensitivity();
                }
            }, 100);
        } else {
            float height = 70;
            // For side edges, length runs along the screen height and thickness along the width.
            vLayoutParams.height = (int) (screenHeight * 0.35F);
            vLayoutParams.width = (int) height;

            triggerBar.setY(screenHeight * 0.325F);
            if (isFirst) {
                height = Float.parseFloat(trigger.thickness);
                vLayoutParams.width = (int) height;
                triggerBar.getLayoutParams().width = (int) height;

                float width = Float.parseFloat(trigger.length);
                triggerBar.getLayoutParams().height = (int) (screenHeight * width);
                vLayoutParams.height = (int) (width * screenHeight);

                float offset = Float.parseFloat(trigger.offset);
                triggerBar.setY(screenHeight * offset);
            }

            triggerBar.setVisibility(View.VISIBLE);
            sensitivityButton.setVisibility(View.VISIBLE);
            expandDown.setVisibility(View.VISIBLE);
            expandUp.setVisibility(View.VISIBLE);
            horizontalSensitivityButton.setVisibility(View.GONE);
            horizontalTriggerBar.setVisibility(View.GONE);
            expandRight.setVisibility(View.GONE);
            expandLeft.setVisibility(View.GONE);

            // Right edge: x is screenWidth minus thickness, so the bar touches the right border;
            // left-edge handles are rotated 180 degrees to point the other way.
            if (atRight) {
                triggerBar.setX(screenWidth - height);
                expandUp.setRotation(0);
                expandDown.setRotation(0);
            } else {
                triggerBar.setX(0);
                expandUp.setRotation(-180);
                expandDown.setRotation(-180);
            }
            triggerBar.setLayoutParams(vLayoutParams);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    positionExpandUp();
                    positionExpandDown();
                    positionSensitivityButton();
                }
            }, 100);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // matches needs the whole preference string to be "dark"; the theme is set before
        // setContentView so the layout inflates with it.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.darkest));
        } else {
            setTheme(R.style.AppTheme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.ligh_gray));
        }

        setContentView(R.layout.activity_trigger_editor);
        Objects.requireNonNull(getSupportActionBar()).hide();
        expandDown = findViewById(R.id.expandDown);
        expandUp = findViewById(R.id.expandUp);
        sensitivityButton = findViewById(R.id.sensitivityButton);
        triggerBar = findViewById(R.id.triggerBar);
        positionsSpinner = findViewById(R.id.positions_spinner);
        targetsSpinner = findViewById(R.id.targets_spinner);
        horizontalTriggerBar = findViewById(R.id.horizontal_triggerBar);
        expandLeft = findViewById(R.id.expandLeft);
        expandRight = findViewById(R.id.expandRight);
        mainBackground = findViewById(R.id.mainBG);
        horizontalSensitivityButton = findViewById(R.id.horizontal_sensitivityButton);

        if (getIntent() != null) {
            // The extra must be present and hold an integer string, or parseInt throws.
            triggerNumber = Integer.parseInt(getIntent().getStringExtra("triggerNumber"));
        }

        database = ZoneDatabase.getInstance(this);

        AppEntry2 loadedTrigger = new AppEntry2();
        SQLiteDatabase readableDatabase = database.getReadableDatabase();
        // The query matches on trigger_id. If no row is found, the fields of loadedTrigger are
        // left as AppEntry2 sets them.
        Cursor triggerCursor = readableDatabase.query("triggers_table", null, "trigger_id = ? ",
                new String[]{triggerNumber + ""}, null, null, null);
        // The getCount check keeps an empty result from being read.
        triggerCursor.moveToFirst();
        if (triggerCursor.getCount() > 0) {
            for (int i = 0; i < triggerCursor.getColumnCount(); i++) {
                triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_NAME"));
                loadedTrigger.id = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_id"));
                loadedTrigger.length = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_length"));
                loadedTrigger.thickness = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_thickness"));
                loadedTrigger.offset = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_offset"));
                loadedTrigger.position = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_position"));
                loadedTrigger.target = triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_target"));
                loadedTrigger.enabled = Integer.parseInt(triggerCursor.getString(triggerCursor.getColumnIndexOrThrow("trigger_enabled")));
            }
        }
        triggerCursor.close();
        trigger = loadedTrigger;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // These pixel sizes are the denominators save uses to turn bar geometry into fractions.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        // Prefer the measured layout height when it exceeds the display metrics
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This delayed call is the only one that passes isFirst true, so stored geometry
                // is applied here; spinner selections pass false and reset the bar to defaults.
                if (mainBackground.getHeight() > screenHeight) {
                    screenHeight = mainBackground.getHeight();
                }
                applyPosition(true);
            }
        }, 200);


        // Labels are capitalized; applyPosition lowercases them before matching.
        ArrayList<String> positions = new ArrayList<>();
        positions.add("Right");
        positions.add("Left");
        positions.add("Bottom");
        positions.add("Top");

        positionAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, positions);

        positionAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

        positionsSpinner.setAdapter(positionAdapter);

        positionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyPosition(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        position = trigger.position;
        // Turns a stored value such as "bottom" into "Bottom" to find its adapter index; position
        // must be non-empty or charAt throws.
        positionsSpinner.setSelection((positionAdapter).getPosition(position.toUpperCase().charAt(0) + position.substring(1)));

        categories = new ArrayList<>();
        categoryNames = new ArrayList<>();

        // Categories are added in cursor order, keeping the two lists index-aligned.
        Cursor cursor = database.queryCategories();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            TriggerOption category = new TriggerOption();
            category.id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("cat_id")));
            category.name = cursor.getString(cursor.getColumnIndexOrThrow("cat_name"));
            category.color = cursor.getString(cursor.getColumnIndexOrThrow("cat_color"));
            categories.add(category);

            categoryNames.add(cursor.getString(cursor.getColumnIndexOrThrow("cat_name")));

            cursor.moveToNext();
        }
        cursor.close();

        targetAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categoryNames);

        targetAdapter.setDropDownViewResource(R.layout.custom_spinner_item);

        targetsSpinner.setAdapter(targetAdapter);
        int position = 0;

        // Picks the category whose id, as a string, equals the stored target; if none match, the
        // first category stays selected.
        for (int i = 0; i < categories.size(); i++) {
            if (trigger.target.equals(categories.get(i).id + "")) {
                position = i;
                break;
            }
        }
        targetsSpinner.setSelection(position);

        targetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                targetAdapter.notifyDataSetChanged();
                String target = (categoryNames.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each handle and bar gets its own touch listener, constructed with this activity.
        sensitivityButton.setOnTouchListener(new TriggerResizeListener(this));
        expandUp.setOnTouchListener(new PanelDragListener(this));
        expandDown.setOnTouchListener(new TopHandleTouchListener(this));
        horizontalSensitivityButton.setOnTouchListener(new BottomHandleTouchListener(this));
        expandLeft.setOnTouchListener(new LeftHandleTouchListener(this));
        expandRight.setOnTouchListener(new RightHandleTouchListener(this));
        triggerBar.setOnTouchListener(new DragTouchListener(this));
        horizontalTriggerBar.setOnTouchListener(new TriggerSlideListener(this));
    }

    /**
     * Stores length and offset as fractions and thickness in pixels. For example, a vertical bar
     * 672 px high at y 624 on a 1920 px screen saves length "0.35" and offset "0.325". The target
     * is read by spinner index, so at least one category must exist. The update matches
     * trigger_id, and no row changes if none has that id.
     */
    public void save(View view) {
        String length;
        String thickness;
        String offset;
        if (horizontal) {
            length = horizontalTriggerBar.getWidth() / (float) screenWidth + "";
            thickness = horizontalTriggerBar.getHeight() + "";
            offset = horizontalTriggerBar.getX() / screenWidth + "";
        } else {
            length = triggerBar.getHeight() / (float) screenHeight + "";
            thickness = triggerBar.getWidth() + "";
            offset = triggerBar.getY() / screenHeight + "";
        }

        String target = categories.get(targetsSpinner.getSelectedItemPosition()).id + "";
        SQLiteDatabase writableDatabase = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trigger_position", position);
        values.put("trigger_length", length);
        values.put("trigger_thickness", thickness);
        values.put("trigger_offset", offset);
        values.put("trigger_target", target);
        writableDatabase.update("triggers_table", values, "trigger_id = ? ", new String[]{triggerNumber + ""});

        // Only a running service that can draw overlays is restarted. Cancelling before start
        // resets the one-second countdown, so several saves within a second lead to one restart.
        if (ShortcutActions.isServiceRunning(mainService.class, getApplicationContext())
                && Settings.canDrawOverlays(getApplicationContext())) {
            if (stopServiceTimer != null) {
                stopServiceTimer.cancel();
                stopServiceTimer.start();
            }
        }

        Intent intent = new Intent(getApplicationContext(), TriggerSelectionActivity.class);
        // NEW_TASK lets the start use the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Centres the button on the bar: with bar x 351, width 378 and button width 100, x = 351 + 189
     * - 50 = 490; the divisions are integer divisions.
     */
    public void positionHorizontalSensitivity() {
        horizontalSensitivityButton.setX(horizontalTriggerBar.getX() + (horizontalTriggerBar.getWidth() / 2) - horizontalSensitivityButton.getWidth() / 2);
        if (atBottom) {
            horizontalSensitivityButton.setY(horizontalTriggerBar.getY() - horizontalSensitivityButton.getHeight());
        } else {
            // A top bar sits at y 0, so its height is where the space below it begins.
            horizontalSensitivityButton.setY(horizontalTriggerBar.getHeight());
        }
    }

    /**
     * Centres the button vertically on the bar and puts it on the side away from the screen edge.
     */
    public void positionSensitivityButton() {
        sensitivityButton.setY(triggerBar.getY() + (triggerBar.getHeight() / 2) - sensitivityButton.getHeight() / 2);
        if (atRight) {
            sensitivityButton.setX(triggerBar.getX() - sensitivityButton.getWidth());
        } else {
            sensitivityButton.setX(triggerBar.getWidth());
        }
    }

    public void positionExpandDown() {
        // The +15 here and the -15 in positionExpandUp make the end handles reach 15 px past the
        // bar's ends.
        expandDown.setY(triggerBar.getY() + triggerBar.getHeight() - expandDown.getHeight() + 15);
        if (atRight) {
            expandDown.setX(triggerBar.getX() - expandDown.getWidth());
        } else {
            expandDown.setX(triggerBar.getWidth());
        }
    }

    public void positionExpandLeft() {
        expandLeft.setX(horizontalTriggerBar.getX());
        if (atBottom) {
            expandLeft.setY(horizontalTriggerBar.getY() - expandRight.getHeight());
        } else {
            expandLeft.setY(horizontalTriggerBar.getHeight());
        }
    }

    public void positionExpandRight() {
        // Right-aligns the handle with the bar's right end.
        expandRight.setX(horizontalTriggerBar.getX() + horizontalTriggerBar.getWidth() - expandRight.getWidth());
        if (atBottom) {
            expandRight.setY(horizontalTriggerBar.getY() - expandRight.getHeight());
        } else {
            expandRight.setY(horizontalTriggerBar.getHeight());
        }
    }

    public void positionExpandUp() {
        expandUp.setY(triggerBar.getY() - 15);
        if (atRight) {
            expandUp.setX(triggerBar.getX() - expandUp.getWidth());
        } else {
            expandUp.setX(triggerBar.getWidth());
        }
    }

    /**
     * unbindService throws when nothing is bound, which can happen here because onPause and onStop
     * may already have unbound, so the exception is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * Triggers are made visible before unbinding so the overlay is back once the editor leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (service != null) {
            try {
                service.setTriggersVisible(true);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * Binding with flags 0 omits BIND_AUTO_CREATE, so the connection only completes if mainService
     * is already running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, mainService.class);
        bindService(intent, serviceConnection, 0);

        if (getIntent() != null) {
            // Re-reads the extra; save uses this value as the update key.
            triggerNumber = Integer.parseInt(getIntent().getStringExtra("triggerNumber"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, mainService.class);
        bindService(intent, serviceConnection, 0);
    }

    /**
     * Tells the service the editor has stopped, then unbinds; a remote failure is only printed.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (service != null) {
                service.onEditorStopped();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
    }

    /**
     * On connect, the service's triggers are hidden while this editor shows its own preview bar.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            service = IMainService.Stub.asInterface(boundService);
            if (service != null) {
                try {
                    service.setTriggersVisible(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is cleared after this call, so later lifecycle callbacks skip
            // remote calls.
            if (service != null) {
                try {
                    service.setTriggersVisible(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            service = null;
        }
    };

}
