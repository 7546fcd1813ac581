/*
 * Creates a new zone or edits an existing one. The user types a name and picks a colour on a
 * slider while a preview card follows along, and saving writes the row to cats_table through
 * ZoneDatabase before opening EditorActivity on that zone. The intent extras choose the mode: if
 * they are present an existing zone is loaded, and if they are absent a new zone starts with a
 * random colour. While visible, the activity binds to mainService only if it is already running,
 * and after a save it restarts that service one second later.
 */
package com.midarix.zonelauncher.activities;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;
import com.github.naz013.colorslider.ColorSlider;

import app.launcher.actions.ShortcutActions;
import app.launcher.actions.ZoneDatabase;

public class AddCategoryActivity extends AppCompatActivity {

    public ZoneDatabase dbHelper;
    public ColorSlider colorSlider;
    public EditText nameField;
    public String colorHex;
    public TextView previewText;
    public CardView previewCard;
    public Button saveButton;
    /**
     * catId 0 marks an unsaved zone; on first save it becomes the inserted row id, so the editor
     * can be opened on that zone.
     */
    public int catId = 0;
    public com.midarix.zonelauncher.IMainService service;
    /**
     * A one-second countdown whose ticks do nothing; onFinish stops mainService, ignoring any
     * failure, and starts it again as a foreground service.
     */
    public CountDownTimer serviceStopTimer = new CountDownTimer(1000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Intent serviceIntent = new Intent(getApplicationContext(), mainService.class); //restarts service to apply service configurations
            try {
                stopService(serviceIntent);
            } catch (Exception ignored) {
            }
            ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
        }
    };
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is wrapped as IMainService; the field stays null until a running
            // mainService accepts the bind.
            AddCategoryActivity.this.service = com.midarix.zonelauncher.IMainService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = prefs.getString("theme","");
        boolean dark = theme.matches("dark");
        if (dark) setTheme(R.style.Dark_AppTheme);
        else setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_add_category);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Zone:");
        }
        nameField = findViewById(R.id.nameField);
        previewText = findViewById(R.id.previewText);
        previewCard = findViewById(R.id.previewImage);
        saveButton = findViewById(R.id.save);

        colorSlider = findViewById(R.id.color_slider);

        // The default colour string comes from toHexString, which keeps the alpha byte, so an
        // opaque colour such as 0xFF3F51B5 gives #ff3f51b5, while the slider listener below writes
        // six upper-case digits.
        colorHex = "#" + Integer.toHexString(ContextCompat.getColor(AddCategoryActivity.this, R.color.colorPrimary));
        colorSlider.setListener(new ColorSlider.OnColorSelectedListener() {
            @Override
            public void onColorChanged(int position, int color) {
                previewCard.setCardBackgroundColor(color);
                // Masking with 0xFFFFFF drops the alpha byte, so a slider colour of 0xFF3F51B5 is
                // stored as #3F51B5.
                colorHex = String.format("#%06X", (0xFFFFFF & color));
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                previewText.setText(editable.toString());
            }
        });
        String[] colors = getResources().getStringArray(R.array.colors);
        colorSlider.setHexColors(colors);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) { //if existing category

            String catName = getIntent().getStringExtra("cat_name");
            // Any extras at all select edit mode; a missing cat_id falls back to 1, and cat_color
            // goes straight to Color.parseColor, which throws on a null or malformed string.
            catId = getIntent().getIntExtra("cat_id", 1);
            colorHex = getIntent().getStringExtra("cat_color"); //getting cat info from intent

            int index = 0;
            nameField.setText(catName);
            previewCard.setCardBackgroundColor(Color.parseColor(colorHex));
            // The slider position is the last entry in the colors array equal to the stored
            // string, compared exactly and case-sensitively; with no match it stays at 0.
            for (int i = 0; i < colors.length; i++) {
                if (colorHex.equals(colors[i])) {
                    index = i;
                }
            }
            colorSlider.setSelectorColor(Color.parseColor(colorHex));
            colorSlider.setSelection(index);


        } else { //if new category

            // Picks a random index from 0 to length minus 1; index 0 or a null entry is replaced
            // by 3, so the colors array must hold at least four entries.
            int selection = (int) (Math.random() * colors.length);
            if (colors[selection] == null || selection == 0) {
                selection = 3;
            }

            colorSlider.setSelection(selection);
            previewCard.setCardBackgroundColor(Color.parseColor(colors[selection]));
            // The hex is read back from the slider rather than the array, so it has the same
            // #RRGGBB form the listener produces.
            colorHex = String.format("#%06X", (0xFFFFFF & colorSlider.getSelectedColor()));
            nameField.requestFocus();
            nameField.append("");

            InputMethodManager imgr = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (imgr != null) {
                imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        }



        //if clicked:
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {  //when click - save cat

                // A null, empty or whitespace-only name is rejected with a toast and nothing is
                // saved.
                if (nameField.getText() == null || nameField.getText().toString().trim().matches("")) {
                    Toast.makeText(getApplicationContext(), "Please insert zone name", Toast.LENGTH_SHORT).show();

                } else {
                    dbHelper = ZoneDatabase.getInstance(AddCategoryActivity.this);


                    //saving this cat
                    if (catId == 0) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("cat_name", nameField.getText().toString().trim());
                        values.put("cat_color", colorHex);
                        values.put("blocks_count", 16);
                        // insert returns the new row id, or -1 on failure, and that id also
                        // becomes the zone's position through setCategoryPosition; added_a_zone
                        // records in the settings file that at least one zone was created.
                        catId = (int) db.insert("cats_table", null, values);
                        dbHelper.setCategoryPosition(catId,catId);
                        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("added_a_zone", true).apply();

                    } // inserting a new category
                    //modifying  a   current cat
                    else {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("cat_name", nameField.getText().toString().trim());
                        values.put("cat_color", colorHex);
                        // Edits change only the name and colour, keyed by cat_id; blocks_count,
                        // set to 16 on insert, is left as it was.
                        db.update("cats_table", values, "cat_id = ? ", new String[]{catId + ""});
                    }
                // The restart is scheduled only when mainService is running and overlay permission
                // is granted; cancel followed by start resets the countdown, so the service
                // restarts one second after the latest save.
                if (ShortcutActions.isServiceRunning(mainService.class, getApplicationContext()) && Settings.canDrawOverlays(getApplicationContext())) {
                    if (serviceStopTimer != null) {
                        serviceStopTimer.cancel();
                        serviceStopTimer.start();
                    }
                }

                    Intent goToEditor = new Intent(AddCategoryActivity.this, EditorActivity.class);
                    goToEditor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The editor receives the zone id as cat_id, including an id that was just
                    // inserted.
                    goToEditor.putExtra("cat_id", catId);
                    startActivity(goToEditor);  //opens the editor activity with the id of this category
                    AddCategoryActivity.this.finish();

                }

            }

        });


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true); //icon could be clicked
            Drawable myIcon = getResources().getDrawable(R.mipmap.ic_launcher);
            actionBar.setIcon(myIcon);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves like Back, so it leaves without saving.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws when the connection is not bound, for example after onStop has
            // already unbound it or when the bind never connected, so that exception is swallowed.
            unbindService(this.serviceConnection);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flags 0 means no BIND_AUTO_CREATE, so this binds only to an already running mainService
        // and never starts it.
        bindService(new Intent(this, mainService.class), this.serviceConnection, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unbindService(this.serviceConnection);
        } catch (Exception ignored) {
        }
    }
}
