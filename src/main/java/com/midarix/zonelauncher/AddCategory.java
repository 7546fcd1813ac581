/*
 * Creates a new zone or edits an existing one, chosen by whether the launching intent carries
 * extras. The name field and the color slider update a preview card as they change, and colorHex
 * holds the color that will be saved. Saving writes to cats_table through ZoneDatabase and asks
 * mainService.instance to reload its categories when that reference is set. It then opens
 * EditorActivity for the saved id and finishes.
 */
package com.midarix.zonelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.launcher.actions.ZoneDatabase;
import com.midarix.zonelauncher.activities.EditorActivity;

import com.github.naz013.colorslider.ColorSlider;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AddCategory extends AppCompatActivity {

    /**
     * Color to save, as a "#" hex string. The initial value from colorPrimary has eight digits
     * including alpha, while values taken from the slider have six.
     */
    public String colorHex;
    public EditText nameField;
    public CardView previewImage;
    public TextView previewText;
    public ColorSlider colorSlider;
    /**
     * 0 means a new zone that has not been inserted yet. Any other value is the cat_id row to
     * update.
     */
    public int categoryId;
    public ZoneDatabase dbHelper;
    public Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        categoryId = 0;

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
        {
            setTheme(R.style.Dark_AppTheme);
        } else  {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_add_category);
        FirebaseAnalytics.getInstance(App.appContext);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Zone:");
        }

        nameField = findViewById(R.id.nameField);
        previewText = findViewById(R.id.previewText);
        previewImage = findViewById(R.id.previewImage);
        saveButton = findViewById(R.id.save);
        colorSlider = findViewById(R.id.color_slider);
        // Integer.toHexString keeps the alpha byte, so 0xFF112233 becomes "#ff112233". Both the
        // edit and the new-zone paths below replace this value.
        colorHex = "#"+Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimary));

        colorSlider.setListener(new ColorSlider.OnColorSelectedListener() {
            @Override
            public void onColorChanged(int i, int color) {
                // Masking with 0xFFFFFF drops alpha, so 0xFF112233 is stored as "#112233".
                String s = String.format("#%06X", (0xFFFFFF & color));
                previewImage.setCardBackgroundColor(Color.parseColor(s));
                colorHex = s;
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String zoneName = editable.toString();
                previewText.setText(zoneName);
            }
        });

        String[] colors = getResources()
                .getStringArray(R.array.colors);

        // Positions in this array are used as slider indexes: colors[i] is paired with
        // setSelection(i) below.
        colorSlider.setHexColors(colors);

        Bundle extras = getIntent().getExtras();

        // Extras mean edit mode. The id defaults to 1 when cat_id is absent, and cat_color must be
        // a string that Color.parseColor accepts.
        if(extras != null) {

            String cat_title = getIntent().getStringExtra("cat_name");
            categoryId = getIntent().getIntExtra("cat_id", 1);
            this.colorHex = getIntent().getStringExtra("cat_color");
            nameField.setText(cat_title);
            previewImage.setCardBackgroundColor(Color.parseColor(colorHex));

            int colorPosition = 0;
            // Exact, case-sensitive string comparison with no break, so the last equal entry wins.
            // A color not in the array leaves the position at 0, and "#ABCDEF" does not match
            // "#abcdef".
            for(int i=0; i < colors.length; i++){

                if(colorHex.equals(colors[i])){
                    colorPosition = i;
                }

            }

            colorSlider.setSelectorColor(Color.parseColor(colorHex));
            colorSlider.setSelection(colorPosition);


        } else {

            // Picks an index from 0 to length-1. Index 0, or a null entry, falls back to index 3,
            // which needs at least four entries. With ten colors and Math.random() returning 0.05,
            // the index is 0 and color 3 is used.
            int randomColor = (int)(Math.random() * colors.length);

            if(colors[randomColor] == null || randomColor == 0){

                colorSlider.setSelection(3);
                previewImage.setCardBackgroundColor(Color.parseColor(colors[3]));
            } else {

                colorSlider.setSelection(randomColor);
                previewImage.setCardBackgroundColor(Color.parseColor(colors[randomColor]));
            }

            // Reads the color back from the slider so colorHex matches the selection just made, in
            // six-digit form.
            colorHex = String.format("#%06X", (0xFFFFFF & colorSlider.getSelectedColor()));
            nameField.requestFocus();
            nameField.append("");
            // Forces the soft keyboard open for the focused name field when a new zone is being
            // created.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }


        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A name that is empty after trimming, such as "   ", fails this check and only
                // shows a toast.
                if(nameField.getText() != null && !nameField.getText().toString().trim().matches("")) {


                    dbHelper = ZoneDatabase.getInstance(AddCategory.this);

                    // A new zone is inserted with blocks_count 16. db.insert returns the new row
                    // id, or -1 on failure, which is cast to int and stored in categoryId so a
                    // later save on this screen updates the row instead. The same id is passed as
                    // both arguments of setCategoryPosition.
                    if (categoryId == 0) {
                        // New Category
                        String catName = nameField.getText().toString().trim();
                        String catColor = colorHex;

                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("cat_name", catName);
                        values.put("cat_color", catColor);
                        values.put("blocks_count", 16);
                        categoryId = (int) db.insert("cats_table", null, values);
                        dbHelper.setCategoryPosition(categoryId, categoryId);

                        // Records in the "settings" preferences that at least one zone has been
                        // added.
                        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("added_a_zone", true).apply();

                    } else {
                        // Update Category
                        ContentValues values = new ContentValues();
                        String catName = nameField.getText().toString().trim();
                        String catColor = colorHex;
                        int id = categoryId;

                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        values.put("cat_name", catName);
                        values.put("cat_color", catColor);
                        // An update changes only the name and color; blocks_count keeps its stored
                        // value.
                        db.update("cats_table", values, "cat_id = ? ", new String[]{String.valueOf(id)});
                    }

                    // mainService.instance is a static reference; when it is null no reload call
                    // is made.
                    mainService service = mainService.instance;
                    if (service != null)
                        service.loadCategories();

                    // Hides the keyboard before leaving the screen.
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                    }

                    // Opens the editor for the id just inserted or updated, then finishes so back
                    // does not return here.
                    Intent activity = new Intent(AddCategory.this, EditorActivity.class);
                    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.putExtra("cat_id", categoryId);
                    startActivity(activity);
                    finish();
                } else {
                    Toast.makeText(AddCategory.this, "Please insert zone name",Toast.LENGTH_SHORT).show();
                }
            }
        });


        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setIcon(getResources().getDrawable(R.mipmap.ic_launcher));

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
