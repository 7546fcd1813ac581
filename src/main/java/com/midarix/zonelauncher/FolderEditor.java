/*
 * An activity for editing the item slots ("blocks") of one category, shown as a grid and stored in
 * ZoneDatabase. onCreate applies the theme and grid settings and wires the buttons, then calls
 * loadItems, which fills the items and itemIds collections from a database cursor and hands them
 * to ItemsAdapter. The add, remove and column buttons write to the database or settings first,
 * then update the adapter and notify mainService.instance through reloadService or refreshService.
 * The floating buttons act on the slot at selectedPos; after each change openEditBlock re-reads
 * that slot. onResume runs DataLoadTask, and the tabs list apps, shortcuts and other actions.
 */
package com.midarix.zonelauncher;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.launcher.actions.AppEntry;
import app.launcher.actions.AppListFragment;
import app.launcher.actions.ZoneDatabase;
import adapters.ItemsAdapter;
import com.midarix.zonelauncher.activities.EditorActivity;
import fragments.RateDialog;
import utils.ToastUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderEditor extends AppCompatActivity {

    /**
     * Number of grid spans, mirrored into the "settings" store under "columns" (default 4)
     * whenever a column button changes it.
     */
    public int columns;
    /**
     * Reassigned on each loadItems call and closed there once its rows are copied, so it is never
     * left open between loads.
     */
    public Cursor cursor;
    /**
     * Category being edited; loadItems compares the category strip against this field, and every
     * database write in the listeners uses it.
     */
    public int catId;
    /**
     * Private "settings" store that holds columns, run_times, show_rate and added_a_zone; theme
     * and grid options live in the default preferences instead.
     */
    public SharedPreferences settings;
    /**
     * Static so the static DataLoadTask can read the theme; it is assigned in onCreate, which must
     * run before the task's onPreExecute.
     */
    public static SharedPreferences preferences;

    public PackageManager packageManager;

    public HorizontalScrollView catsScrollView;
    public LinearLayout catsLayout, editBlock;
    public RelativeLayout selectionWrapper;
    public GridLayoutManager gridLayoutManager;

    public RecyclerView recyclerView;
    public ItemsAdapter adapter;

    public ZoneDatabase database;
    public int defaultCatId;

    public RelativeLayout moreColumnButton, lessColumnButton;
    public RelativeLayout addButton, removeButton;

    public RelativeLayout tutorialView;

    /**
     * Passed to database.loadItem and used to gate the delete button; while true, deleting does
     * nothing.
     */
    public boolean isEditing;

    /**
     * Full display height in pixels, used as the reference for the handle's close-on-release
     * threshold.
     */
    public int screenHeight;

    /**
     * Shows a blocking progress dialog while ToastUtils.loadApps runs off the main thread, and
     * dismisses it when that call returns.
     */
    public static class DataLoadTask extends AsyncTask<String, Void, String> {
        public ProgressDialog progressDialog;
        /**
         * The activity is held weakly so the running task does not keep it in memory.
         */
        public WeakReference<Context> contextRef;

        public DataLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        // String.matches checks the whole string against the pattern, so only a value of exactly
        // "dark" picks the dark dialog style.
        if (preferences.getString("theme", "").matches("dark")){
            progressDialog = new ProgressDialog(new ContextThemeWrapper(contextRef.get(), R.style.DarkAlertDialog));
        }
        else  {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(contextRef.get(), R.style.LightAlertDialog));
        }
            progressDialog.setTitle("Loading..");
            progressDialog.show();
            // Not cancelable, so the user can't dismiss the dialog until onPostExecute closes it.
            progressDialog.setCancelable(false);
        }

        @Override
        public String doInBackground(String... urls) {
            // Do some background work..
            ToastUtils.loadApps(true, contextRef.get().getApplicationContext(), contextRef.get().getPackageManager());
            // The result is unused, and onPostExecute only dismisses the dialog.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing the reference after dismiss makes any repeated call a no-op.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public RelativeLayout handleView;

    public FloatingActionButton deleteFab, changeIconFab, hideFab, renameFab ;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setTheme and setContentView, because both the theme choice and the
        // later grid options read from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (preferences.getString("theme", "").matches("dark")){
            setTheme(R.style.Dark_AppTheme);
        } else   {
            setTheme(R.style.AppTheme);
        }
        // The window flags and the action-bar feature request have to be set before
        // setContentView, or requestFeature throws.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_editor);

        catsLayout = findViewById(R.id.cats_layout);
        editBlock = findViewById(R.id.edit_block);

        selectionWrapper =  findViewById(R.id.selectionWrapper);
        // The selection panel and the edit block start hidden; the edit block is shown later by
        // openEditBlock.
        selectionWrapper.setVisibility(View.GONE);
        editBlock.setVisibility(View.GONE);

        LinearLayout buttons = findViewById(R.id.buttons);

        addButton = findViewById(R.id.add);
        removeButton = findViewById(R.id.remove);
        lessColumnButton = findViewById(R.id.lessColumn);
        moreColumnButton = findViewById(R.id.moreColumn);

        recyclerView = findViewById(R.id.recyclerView);
        catsScrollView = findViewById(R.id.cats_scrollView);

        Button btnAddShortcut = findViewById(R.id.add_shortcut);
        Button btnChangeIcon = findViewById(R.id.change_icon);
        Button btnRename = findViewById(R.id.rename);
        Button btnClear = findViewById(R.id.clear_block);

        handleView = findViewById(R.id.handle);

        deleteFab = findViewById(R.id.deleteFab);
        changeIconFab = findViewById(R.id.changeIconFab);
        hideFab = findViewById(R.id.hideFab);
        renameFab = findViewById(R.id.renameFab);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        FirebaseAnalytics.getInstance(App.appContext);

        reloadService();

        packageManager = getPackageManager();
        database = ZoneDatabase.getInstance(this);

        settings = getSharedPreferences("settings", MODE_PRIVATE);

        columns = settings.getInt("columns", 4);

        // The first category is the fallback until the launch intent names another one.
        defaultCatId = database.getFirstCategoryId();
        catId = defaultCatId;

        gridLayoutManager = new GridLayoutManager(this, settings.getInt("columns", 4));

        // "bottom" and any unknown value leave the layout's own rules in place. The other two
        // values first remove ALIGN_PARENT_BOTTOM so that the new rule is not combined with bottom
        // alignment.
        String gridPos = preferences.getString("grid_position", "bottom");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();

        switch (gridPos) {
            case "top":
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerView.setLayoutParams(layoutParams);
                break;
            case "center":
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                recyclerView.setLayoutParams(layoutParams);
                break;
        }

        // Reverse layout fills the grid from the bottom row up.
        if (preferences.getString("grid_direction", "top_to_bottom").matches("bottom_to_top")) {
            gridLayoutManager.setReverseLayout(true);
        }

        recyclerView.setLayoutManager(gridLayoutManager);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored count goes up first, and the adapter then shows the new last slot.
                // For example, 4 blocks become 5 and position 4 is announced as inserted.
                int blocks = database.getBlocksCount(catId) + 1;
                database.setBlocksCount(catId, blocks);

                adapter.itemCount = blocks;
                adapter.notifyItemInserted(blocks - 1);

                reloadService();

                // Keeps itemIds the same length as the block count; the new slot is empty, so its
                // id is null.
                itemIds.add(null);

                // itemCount is one past the last position, so this scrolls to the end of the grid.
                recyclerView.smoothScrollToPosition(adapter.itemCount);

                refreshService();
                vibrateDevice();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int blocks = database.getBlocksCount(catId);
                // A category always keeps at least one block, so the last one can't be removed.
                if (blocks > 1) {
                    blocks -= 1;
                    // Only the last slot is dropped. With 5 blocks, blocks becomes 4, and the
                    // stored item at position "4" is deleted along with the adapter entry keyed 4.
                    itemIds.remove(itemIds.size() - 1);

                    database.setBlocksCount(catId, blocks);
                    database.deleteItem(blocks + "", "" + catId);

                    adapter.itemCount = blocks;
                    adapter.items.remove(blocks);
                    adapter.notifyItemRemoved(blocks);
                    // Rebinds the rows from the removed position onward so their positions stay in
                    // step with the shrunken list.
                    adapter.notifyItemRangeChanged(blocks, adapter.items.size());

                    reloadService();

                    recyclerView.smoothScrollToPosition(adapter.itemCount);
                    vibrateDevice();
                    refreshService();
                }
            }
        });

        moreColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper limit is applied here, while the minus button stops at one column.
                columns += 1;

                settings.edit().putInt("columns", columns).apply();

                // A new manager is built because the span count is fixed at construction, and
                // reverse layout must be set again because a fresh manager starts unreversed.
                gridLayoutManager = new GridLayoutManager(FolderEditor.this, columns);

                if (preferences.getString("grid_direction", "top_to_bottom").matches("bottom_to_top")) {
                    gridLayoutManager.setReverseLayout(true);
                }

                recyclerView.setLayoutManager(gridLayoutManager);

                adapter.notifyItemRangeChanged(0, adapter.itemCount);

                // Lets the running service rebuild its own grid with the new column count saved
                // just above.
                if (mainService.instance != null) {
                    mainService.instance.setupGridLayout();
                }

                vibrateDevice();
                refreshService();
            }
        });

        lessColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (columns > 1) {
                    columns -= 1;

                    settings.edit().putInt("columns", columns).apply();

                    gridLayoutManager = new GridLayoutManager(FolderEditor.this, columns);

                    if (preferences.getString("grid_direction", "top_to_bottom").matches("bottom_to_top")) {
                        gridLayoutManager.setReverseLayout(true);
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);

                    adapter.notifyItemRangeChanged(0, adapter.itemCount);

                    if (mainService.instance != null) {
                        mainService.instance.setupGridLayout();
                    }

                    vibrateDevice();
                    refreshService();
                }
            }
        });

        // The highlighter returns false, so these buttons' click listeners still run after the
        // color change.
        addButton.setOnTouchListener(touchColorHighlighter);
        removeButton.setOnTouchListener(touchColorHighlighter);
        moreColumnButton.setOnTouchListener(touchColorHighlighter);
        lessColumnButton.setOnTouchListener(touchColorHighlighter);
        int startCatId = 0;
        // With extras present, the "cat_id" extra wins, falling back to the first category. catId
        // is set as well, because loadItems highlights the strip entry that matches the field.
        if (getIntent().getExtras() != null) {
             startCatId = getIntent().getIntExtra("cat_id", defaultCatId);
            catId = startCatId;

        } else {
                  startCatId = database.getFirstCategoryId();

        }
        // Loads by category, builds a new adapter, and requests a full refresh.
        loadItems(false, startCatId, true, true);



        tutorialView = findViewById(R.id.zone_tutorial);
        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(RelativeLayout.GONE);
                // Persisting this flag stops openEditBlock from showing the tutorial again.
                settings.edit().putBoolean("added_a_zone", true).apply();
            }
        });

       

        int runTimes = settings.getInt("run_times", 0);

        // Shows the rating dialog on every fifth run count (5, 10, 15 and so on), unless show_rate
        // has been turned off; 0 is excluded by the runTimes > 1 check.
        if ( runTimes % 5 == 0 && runTimes > 1 && settings.getBoolean("show_rate", true)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            RateDialog rateDialog = new RateDialog();
            rateDialog.show(fragmentManager, "likeDialog");
        }

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.masterViewPager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "").matches("dark")){
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
            tabLayout.setTabTextColors(getResources().getColor (R.color.white), getResources().getColor (R.color.colorPrimary));
        }

        // Each tab is a list fragment built from a type string; titles and fragments must be added
        // in the same order, since the adapter indexes both lists by position.
        AppListFragment appsFragment = AppListFragment.newInstance("app");
        pagerAdapter.titles.add("Apps");
        pagerAdapter.fragments.add(appsFragment);

        AppListFragment shortcutsFragment = AppListFragment.newInstance("shortcut");
        pagerAdapter.titles.add("Shortcuts");
        pagerAdapter.fragments.add(shortcutsFragment);

        AppListFragment othersFragment = AppListFragment.newInstance("action");
        pagerAdapter.titles.add("Others");
        pagerAdapter.fragments.add(othersFragment);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        hideFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding goes through onBackPressed, which also starts EditorActivity.
                onBackPressed();

            }
        });

        deleteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Clears the stored item but keeps the block count, so the slot stays in the grid
               // as an empty block.
               if(!isEditing) {
                   database.deleteItem(selectedPos + "", "" + catId);

                   items.put(selectedPos, null);
                   adapter.notifyItemChanged(selectedPos);

                   recyclerView.smoothScrollToPosition(selectedPos);
                   editBlock.setVisibility(RelativeLayout.GONE);

                   reloadService();
               }
            }
        });

        changeIconFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Toast.makeText(FolderEditor.this, "Change icon image", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1898 is the one onActivityResult checks to handle the chosen image.
                startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1898);
            }
        });



        renameFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog;

                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark")){
                    dialog = new AlertDialog.Builder(new ContextThemeWrapper(FolderEditor.this, R.style.DarkAlertDialog));

                }
                else {
                     dialog = new AlertDialog.Builder(new ContextThemeWrapper(FolderEditor.this, R.style.LightAlertDialog));
                }

                dialog.setTitle("Rename");

                // Set up the input
                final EditText input = new EditText(FolderEditor.this);
                // The dialog is prefilled with the slot's current label, loaded from the database
                // at selectedPos.
                final AppEntry entry = database.loadItem(catId, selectedPos, isEditing);

                input.setText(entry.label);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                lp.setMargins(20,20,20,20);
                input.setLayoutParams(lp);
                dialog.setView(input);

                // Set up the buttons
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // entry.id is parsed to an int; a parse failure or database error is
                        // caught and sent to Crashlytics, and openEditBlock then re-reads the slot
                        // so the new label shows.
                        try {
                            String newLabel = input.getText().toString();
                            input.append("");
                            database.setItemLabel(catId, Integer.parseInt(entry.id), newLabel);
                            openEditBlock();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                };
                dialog.setPositiveButton("YES", listener);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                dialog.setNegativeButton("NO", listener);

                dialog.show();
            }
        });


        // Dragging the handle resizes the selection panel; releasing it low on the screen closes the editor
        handleView.setOnTouchListener(new View.OnTouchListener() {
            // Raw Y of the previous event; each move resizes the panel by the gap between it and
            // the current Y.
            float lastY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    y = event.getRawY();
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    selectionWrapper.setPivotY(selectionWrapper.getY() + selectionWrapper.getHeight());
                    // A finger moving up gives a positive value, so the panel grows. For example,
                    // lastY 800 and y 780 add 20 pixels to the height.
                    float height = lastY - y;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectionWrapper.getLayoutParams();
                    int newHeight = (int) (params.height + height);
                    params.height = (newHeight);
                    selectionWrapper.setLayoutParams(params);
                    selectionWrapper.invalidate();
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing below 70% of the screen height closes the editor; with a
                        // 2000-pixel screen, any release below y 1400 goes back.
                        if (y > (double) screenHeight * (0.7)) {
                            onBackPressed();
                            return true;
                        }
                        else {
                            recyclerView.smoothScrollToPosition(selectedPos);
                        }
                    }
                    // Up, cancel and other actions return here, before lastY is updated.
                    return true;
                }
                lastY = y;
                return true;
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from the image chooser started by changeIconFab gets here.
        if(resultCode == RESULT_OK && requestCode == 1898 && data != null) {
            Uri selImageUri = data.getData();
            //this is uri of selected image
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(App.appContext.getContentResolver(), selImageUri);

                //covert and check size
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                byte[] imageBytes = baos.toByteArray();
                // The size is counted in whole kilobytes by integer division. 511,999 bytes give
                // 499 and are saved, while 512,000 bytes give 500 and are rejected.
                int size = imageBytes.length / 1024;
                if (size < 500) {
                    // The icon is stored as Base64 text of the PNG bytes, in the slot at
                    // selectedPos of the current category.
                    String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    database.saveItem( selectedPos, catId, encodedImage);
                    openEditBlock();
                } else {
                    Toast.makeText(this, "Error! Image size too big", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showError(this);
            }


        }
        else if (requestCode == 1 && data != null) {
            try{
                handleShortcutIntent(data);
            }
            catch (Exception e) {
               FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(this);

            }
        }
    }

    /**
     * Refreshes the service, shows the edit block, and reloads the selected slot from the database
     * so that the grid reflects the latest save.
     */
    public void openEditBlock() {
        reloadService();
        editBlock.setVisibility(RelativeLayout.VISIBLE);

        AppEntry entry = database.loadItemDetails(catId, selectedPos, true);
        items.put(selectedPos, entry);
        adapter.notifyItemChanged(selectedPos);

        recyclerView.smoothScrollToPosition(selectedPos);

        if (!settings.getBoolean("added_a_zone", false)) {
            // The tutorial appears only before it has been dismissed, when the category strip has
            // at most two children and this category holds at least five items.
            if (catsLayout.getChildCount() <= 2 && database.countItems(catId) >= 5) {
                tutorialView.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }

    /**
     * Shared by the four grid buttons: it turns a button gray while pressed and transparent on
     * release.
     */
    public View.OnTouchListener touchColorHighlighter = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN){
                v.setBackgroundColor(Color.parseColor("#c1c1c1"));
            }
            else if (event.getAction()==MotionEvent.ACTION_UP){
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return false;
        }
    };

    /**
     * A BitmapDrawable's own bitmap is returned as is, not copied. Any other drawable is drawn
     * onto a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a solid color that reports -1, get a 1x1
        // bitmap so createBitmap is never given a non-positive size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void loadItems(boolean byFolder, int targetCatId, boolean createNew, boolean fullRefresh) {
        itemIds = new ArrayList<>();
        items = new SparseArray<>();

        int blocks;

        if (byFolder) {
            cursor = database.queryItemsByFolder(targetCatId + "");
            blocks = cursor.getCount();
            if (blocks == 0) {
                blocks = 1;
            }
        } else {
            cursor = database.queryItemsByCategory(targetCatId + "");
            blocks = database.getBlocksCount(targetCatId);
        }

        int count;

        // Every slot starts as null in itemIds; rows found below then fill their own position.
        for ( count = 0; count < blocks; count++) {
            itemIds.add(null);
        }

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            AppEntry entry = new AppEntry();

            entry.name = cursor.getString(cursor.getColumnIndex("name"));
            entry.type = cursor.getString(cursor.getColumnIndex("type"));
            entry.activity = cursor.getString(cursor.getColumnIndex("activity"));
            entry.position = cursor.getString(cursor.getColumnIndex("position"));
            entry.icon = cursor.getString(cursor.getColumnIndex("icon"));
            entry.label = cursor.getString(cursor.getColumnIndex("app_label"));

            // Each stored position must be below blocks, or itemIds.set throws; items holds only
            // filled slots, keyed by position.
            int position = Integer.parseInt(entry.position);
            items.put(position, entry);
            itemIds.set(position, Integer.parseInt(cursor.getString(cursor.getColumnIndex("item_id"))));
        }

        cursor.close();

        if (createNew) {
            adapter = new ItemsAdapter(null, items);
            adapter.itemCount = blocks;
            recyclerView.setAdapter(adapter);
        } else {
            // Clearing the pool stops views bound to the old data from being reused with the new
            // items.
            recyclerView.getRecycledViewPool().clear();

            adapter.items = items;
            adapter.itemCount = blocks;

            if (fullRefresh) {
                adapter.notifyDataSetChanged();
            } else {

                adapter.notifyItemRangeChanged(0, blocks);
            }
        }


        // The last child of the strip is skipped. Every other entry is dimmed to 0.3, and the one
        // matching catId is restored to full opacity.
        for (count= 0; count< catsLayout.getChildCount() - 1; count++){
            catsLayout.getChildAt(count).setAlpha( 0.3f);

            TextView catIdView = catsLayout.getChildAt(count).findViewById(R.id.hiddenId);
            // An entry with an empty hidden id is treated as having id childCount - 1.
            int catIdCheck = catsLayout.getChildCount() - 1;
            if (catIdView.getText() != null && !catIdView.getText().toString().matches("")) {
                catIdCheck = Integer.parseInt(catIdView.getText().toString());
            }

            // This compares with the catId field, not the targetCatId argument, so callers must
            // set catId first for the highlight to follow the loaded category.
            if (catIdCheck == catId) {
                catsLayout.getChildAt(count).setAlpha( 1f);
                catsLayout.requestChildFocus(catsLayout.getChildAt(count), catsLayout.getChildAt(count));

                // For an entry at index 3 or later, the strip scrolls 200 ms later so that the
                // previous entry's left edge is at the start; an entry at index 4 scrolls to child
                // 3.
                if (count >= 3) {
                     int pos = count;
                    catsScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            catsScrollView.smoothScrollTo(catsLayout.getChildAt(pos-1).getLeft(), 0);
                        }

                        // Delay in milliseconds
                    }, 200);
                }
            }

        }
    }


    /**
     * Builds a Base64 PNG icon from the shortcut result, then stores a "shortcut" row at
     * selectedPos if a shortcut intent is present.
     */
    public final void handleShortcutIntent(Intent data) {
        String encodedImage = "";

        if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) != null) {
            Parcelable parcelable = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (parcelable != null && parcelable instanceof Intent.ShortcutIconResource) {
                Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) parcelable;
                try {
                    // A resource icon is resolved through the owning package's Resources. If that
                    // package is not found, the method returns and nothing is saved.
                    Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
                    int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    Drawable icon = resources.getDrawable(id);
                    Bitmap bitmap = drawableToBitmap(icon);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
                    encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
            }
        } else if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) != null) {
            Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } else {
                Toast.makeText(getBaseContext(), "Error occured. This shortcut can't be used", Toast.LENGTH_SHORT).show();
            }
        } else if (data.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(getBaseContext(), "Sorry, this shortcut can't be used.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // With no usable icon source, only a toast is shown, and the row can still be saved
            // below with an empty icon.
            Toast.makeText(getBaseContext(), "Error Occurred.", Toast.LENGTH_SHORT).show();
        }

        Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcutIntent != null) {
            String shortcutLabel = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // The launch intent is stored as its URI string in the "name" column.
            String selectedActivity = shortcutIntent.toUri(0);
            // Stored in the slot that openEditBlock reads back.
            ContentValues values = new ContentValues();
            values.put("type", "shortcut");
            values.put("position", selectedPos);
            values.put("folder_id", catId);
            values.put("name", selectedActivity);
            values.put("app_label", shortcutLabel);
            values.put("icon", encodedImage);
            database.getWritableDatabase().insert("items_table", null, values);
            openEditBlock();
        }

    }

    /**
     * Both helpers do nothing when mainService.instance is null. This one also switches the
     * service back to its default category before flashing the trigger.
     */
    public void reloadService() {
        if (mainService.instance != null) {
            mainService.instance.selectCategory(mainService.instance.defaultCategoryId);
            mainService.instance.flashSoleTrigger();
        }
    }

    public void refreshService() {
        if (mainService.instance != null) {
            mainService.instance.flashSoleTrigger();
        }
    }


    public void vibrateDevice(){
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(10);
        }
    }

    /**
     * Closes this screen and then starts EditorActivity in a new task; the hide button and the
     * handle release both go through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow uses NavUtils instead of onBackPressed, so EditorActivity
                // is not started explicitly from this path.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the progress dialog appears each time the screen comes back.
        new DataLoadTask(this).execute();
    }

    /**
     * Has one entry per block, holding null for empty slots and the stored item_id for filled
     * ones.
     */
    public ArrayList<Integer> itemIds;
    public SparseArray<AppEntry> items;
    /**
     * Starts at -1, meaning no slot is selected yet; the floating buttons and openEditBlock all
     * act on this position.
     */
    public int selectedPos = -1;


    /**
     * Serves parallel lists of fragments and titles by index. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);

        }

    }
}
