/*
 * Lets the user edit the launcher's zones. Each category is a grid of slots stored in ZoneDatabase
 * and shown through ItemsAdapter in a RecyclerView, with a row of category buttons above it and a
 * tabbed picker of apps, shortcuts and actions below. onCreate applies the theme and grid
 * preferences, starts the overlay service or reflects its state in the switch, builds one button
 * per category and then loads the starting category with loadCategory. Each edit writes to the
 * database first and then updates the in-memory items and itemIds and the adapter, keyed by
 * selectedPosition, which toggleEditBlock resets to -1. After most edits restartServiceTimer
 * schedules a stop and restart of a running service, and onResume and onPause bind and unbind that
 * service.
 */
package com.midarix.zonelauncher.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.IMainService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import adapters.ItemsAdapter;
import fragments.RateDialog;
import app.launcher.actions.AppEntry;
import app.launcher.actions.AppListFragment;
import app.launcher.actions.CategoryMenuListener;
import app.launcher.actions.CategorySelectListener;
import app.launcher.actions.ShortcutActions;
import app.launcher.actions.TriggerOption;
import app.launcher.actions.ZoneDatabase;
import listeners.AddCategoryClickListener;
import listeners.ServiceSwitchCheckedListener;
import listeners.ServiceSwitchClickListener;
import utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most state lives in public fields, and ItemsAdapter and the listener objects built in onCreate
 * are given this activity.
 */
public class EditorActivity extends AppCompatActivity {

    /**
     * Maps each category id to its row index in the categories cursor, filled as the category
     * buttons are built in onCreate.
     */
    @SuppressLint("UseSparseArrays")
    public final SparseArray<Integer> positions = new SparseArray<>();

    public final ArrayList<Integer> categoryIdList = new ArrayList<>();
    /**
     * Display height in pixels, read in onCreate. toggleEditBlock sizes the panel to 60% of it,
     * and the handle drag uses 70% of it as the close threshold.
     */
    public int screenHeight;
    /**
     * Countdown of one second created in onCreate. Its onFinish stops and restarts the service,
     * and it stays null until onCreate builds it, which restartServiceTimer checks.
     */
    public CountDownTimer serviceTimer;
    /**
     * Number of grid columns, stored under "columns" with a default of 4. The more and less
     * buttons change it, and it never goes below 1.
     */
    public int columnCount;
    /**
     * Maps a slot position to the entry loaded for it in the current category. An empty slot has
     * no entry, or null after a delete.
     */
    public SparseArray<AppEntry> items;
    /**
     * One element per slot of the current category, holding that slot's item_id or null when the
     * slot is empty. Its size equals the blocks count, and the add and remove buttons change both
     * together.
     */
    public ArrayList<Integer> itemIds;
    public HorizontalScrollView catsScroll;
    /**
     * First category id at creation. Back navigation returns to this category before it leaves the
     * app.
     */
    public int homeCatId;
    public PackageManager packageManager;
    public ItemsAdapter adapter;
    /**
     * Scratch object, overwritten for each row while the category buttons are built.
     */
    public TriggerOption currentCategory;
    public TextView catNameView;
    public LinearLayout catsLayout;
    public LinearLayout editBlock;
    public RelativeLayout bottomSelectionWrapper;
    public RelativeLayout rootView;
    public FloatingActionButton deleteFab;
    public FloatingActionButton changeIconFab;
    public FloatingActionButton renameFab;
    public RecyclerView recyclerView;
    public LinearLayout columnButtons;
    public RelativeLayout addButton;
    public RelativeLayout topBar;
    /**
     * Shared by the category query and the item query. Each of these closes it as soon as its rows
     * are read.
     */
    public Cursor cursor;
    /**
     * Static so that AppLoadTask, a static nested class, can read the theme. It is null until
     * onCreate of some EditorActivity has run.
     */
    public static SharedPreferences themePrefs;
    /**
     * Category whose slots are shown. Inserts, renames, icon saves, deletes and position writes
     * all target this category.
     */
    public int currentCatId;
    public GridLayoutManager layoutManager;
    public RelativeLayout removeButton;
    public ZoneDatabase database;
    public Switch serviceSwitch;
    public View categoryView;
    /**
     * Category shown before a switch. loadCategory compares its index with the new one to choose
     * the slide direction.
     */
    public int prevCatId;
    public Button resizeButton;
    public ProgressBar progressBar;
    /**
     * Progress dialog of the most recent AppLoadTask. That task clears it when it finishes, or
     * onDestroy dismisses it.
     */
    public static ProgressDialog loadingDialog;
    public RelativeLayout lessColumnButton;
    public RelativeLayout moreColumnButton;
    public RelativeLayout columnButtonsContainer;
    public RelativeLayout handleView;
    /**
     * Slot being edited, or -1 when none is. refreshItem, the FABs, the rename dialog and the icon
     * result all index by it, so it must hold a real slot before they run.
     */
    public int selectedPosition = -1;
    /**
     * Remote interface of the running service, set on connect. Nothing here clears it on
     * disconnect.
     */
    public IMainService serviceBinder;
    public LinearLayout settingsButton;
    public LinearLayout navBar;
    public CardView cardView;
    public TextView hiddenIdView;
    public RelativeLayout tutorialView;
    /**
     * The "settings" preferences, which hold columns, added_a_zone, run_times and show_rate.
     */
    public SharedPreferences appSettings;

    /**
     * Bound in onResume with flags 0, without BIND_AUTO_CREATE, so it connects only to a service
     * that is already running.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = IMainService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Stores the target slot in selectedPosition before launching, because the result for request
     * code 1 is written to that slot. A folder in the slot is deleted only when insertItem
     * overwrites it with the result.
     */
    public void launchItem(Intent intent, int position) {
        selectedPosition = position;
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request code 1 sends the result to the branch of onActivityResult that calls
        // addShortcutFromIntent.
        startActivityForResult(intent, 1);
    }


    /**
     * Turns a shortcut-picker result into an item in slot selectedPosition. The icon comes from
     * EXTRA_SHORTCUT_ICON_RESOURCE, loaded from the other package's resources, or else from the
     * EXTRA_SHORTCUT_ICON bitmap, and is stored as Base64 PNG text. The launch intent itself is
     * stored as its URI string under type "shortcut".
     */
    public final void addShortcutFromIntent(Intent data) {
        String iconInString, shortcutName;
        Intent intent;
        if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) != null) {
            Parcelable parcelable = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // Starts empty, so a parcel that isn't a ShortcutIconResource still leads to an item
            // stored with no icon.
            iconInString = "";
            if (parcelable != null && parcelable instanceof Intent.ShortcutIconResource) {
                Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) parcelable;
                try {
                    Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
                    // With null type and package, getIdentifier needs the fully qualified name
                    // that ShortcutIconResource carries. An unknown name gives 0, and the
                    // getDrawable call that follows throws, which onActivityResult catches and
                    // reports with an error toast.
                    int iconResId = resources.getIdentifier(iconResource.resourceName, null, null);
                    Drawable icon = resources.getDrawable(iconResId);
                    Bitmap bitmap = drawableToBitmap(icon);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                    byte[] b = stream.toByteArray();
                    iconInString = Base64.encodeToString(b, Base64.DEFAULT);
                } catch (PackageManager.NameNotFoundException e) {
                    // When the icon's package is not installed, nothing is stored and no message
                    // is shown.
                    return;
                }
            }
        } else if (data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) != null) {
            Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            iconInString = "";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (icon != null) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] b = stream.toByteArray();
                iconInString = Base64.encodeToString(b, Base64.DEFAULT);
            } else {
                Toast.makeText(getApplicationContext(), "Error occured. This shortcut can't be used",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (data.getParcelableExtra("android.content.pm.extra.PIN_ITEM_REQUEST") != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(getApplicationContext(), "Sorry, this shortcut can't be used.",
                    Toast.LENGTH_SHORT).show();
            return;
        } else {
            Toast.makeText(getApplicationContext(), "Error Occurred.",
                    Toast.LENGTH_SHORT).show();
            iconInString = "";
        }
        // Without EXTRA_SHORTCUT_INTENT nothing is stored, whatever happened to the icon.
        intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (intent != null) {
            shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // toUri(0) serialises the launch intent into the "name" column, and the "activity"
            // column is left empty for shortcuts.
            insertItem("shortcut", intent.toUri(0), "", shortcutName, selectedPosition, iconInString);
            refreshItem();
        }
    }

    /**
     * Writes one item into slot position of the current category. It inserts a row when the slot
     * is empty and otherwise updates the row matched by cat_id and position. The return is the new
     * row id from insert (-1 on failure) or the count of rows updated, so its meaning depends on
     * which branch ran.
     */
    public int insertItem(String type, String inputName, String activityName, String appLabel,
                          int position, String iconStr) {
        // An existing folder in the slot is removed through deleteFolder before being overwritten.
        // Folders are recognised only by the name "folder".
        if (items.get(position) != null && items.get(position).name.matches("folder"))
            database.deleteFolder(items.get(position).id);
        AppEntry item;
        int catId = currentCatId;
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("position", position);
        values.put("cat_id", catId);
        values.put("name", inputName);
        values.put("activity", activityName);
        values.put("app_label", appLabel);
        values.put("icon", iconStr);
        int rawID;
        // A null name from loadItemDetails is taken to mean the slot has no row yet.
        item = database.loadItemDetails(catId, position, false);
        if (item.name == null)
            rawID = (int) db.insert("items_table", null, values);
        else {
            rawID = db.update("items_table", values, "cat_id = ? AND position = ?",
                    new String[]{catId + "", position + ""});
        }
        // refreshItem reloads the slot at selectedPosition, not position, so callers pass
        // selectedPosition for the grid to show the new item.
        refreshItem();
        Log.d("TAG", "insert_itemmmmmmmmmm: " + rawID);
        return rawID;
    }

    /**
     * Rebuilds items and itemIds for catId from the database and then updates the grid. When
     * scrollToIt is true a new ItemsAdapter is created and attached, which onCreate relies on,
     * because adapter is null before that. Otherwise the existing adapter gets the new data, with
     * or without a slide animation. Finally it highlights the button of the category being shown.
     */
    public void loadCategory(int catId, boolean scrollToIt, boolean withAnimation) {
        this.currentCatId = catId;
        itemIds = new ArrayList<>();
        items = new SparseArray<>();
        cursor = database.queryItemsByCategory(catId + "");
        int count = database.getBlocksCount(catId);
        // Pre-filling with nulls lets set(position) work for any slot below the blocks count. A
        // row whose position is at or above the count would throw here.
        for (int i = 0; i < count; i++) {
            itemIds.add(null);
        }
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            AppEntry appInfo = new AppEntry();
            appInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            appInfo.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            appInfo.activity = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
            appInfo.position = cursor.getString(cursor.getColumnIndexOrThrow("position"));
            appInfo.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            appInfo.label = cursor.getString(cursor.getColumnIndexOrThrow("app_label"));
            appInfo.id = cursor.getString(cursor.getColumnIndexOrThrow("item_id"));
            // Positions are read as strings and parsed, so a stored position must be a whole
            // number.
            int position = Integer.parseInt(appInfo.position);
            items.put(position, appInfo);
            itemIds.set(position,
                    Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("item_id"))));
        }
        cursor.close();
        if (scrollToIt) {
            adapter = new ItemsAdapter(this, items);
            adapter.editor = this;
            adapter.itemCount = count;
            recyclerView.setAdapter(adapter);
        } else {
            // Clearing the pool makes the grid bind fresh cells for the new category rather than
            // reuse pooled ones.
            recyclerView.getRecycledViewPool().clear();
            adapter.items = items;
            adapter.itemCount = count;
            if (withAnimation) {
                // The slide direction follows category order. Going from index 3 to index 1 gives
                // SlideOutLeft and then SlideInLeft, and going from index 1 to index 3 gives the
                // Right variants. Both 200 ms animations start on the same view at once.
                YoYo.with(database.getCategoryIndex(currentCatId) < database.getCategoryIndex(prevCatId) ? Techniques.SlideOutLeft :
                        Techniques.SlideOutRight).duration(200).playOn(recyclerView);
                adapter.notifyDataSetChanged();
                YoYo.with(database.getCategoryIndex(currentCatId) < database.getCategoryIndex(prevCatId) ? Techniques.SlideInLeft :
                        Techniques.SlideInRight).duration(200).playOn(recyclerView);
            } else {
                adapter.notifyItemRangeChanged(0, count);
            }

        }

        // The loop stops before the last child, which is the "+" button added at the end of
        // onCreate.
        for (int i = 0; i < catsLayout.getChildCount() - 1; i++) {
            catsLayout.getChildAt(i).setAlpha(0.3f);
            TextView hiddenView = catsLayout.getChildAt(i).findViewById(R.id.hiddenId);
            int buttonCatId = catsLayout.getChildCount() - 1;
            if (hiddenView.getText() != null && !hiddenView.getText().toString().matches(""))
                buttonCatId = Integer.parseInt(hiddenView.getText().toString());
            // Only the button whose hidden id matches currentCatId gets full opacity; every other
            // button stays at 0.3.
            if (buttonCatId == currentCatId) {
                catsLayout.getChildAt(i).setAlpha(1f);
                catsLayout.requestChildFocus(catsLayout.getChildAt(i), catsLayout.getChildAt(i));
                // From the fourth button on, a scroll 200 ms later puts the previous button's left
                // edge at the start. For a button at index 5 the row scrolls to child 4, so one
                // button stays visible before the selected one.
                if (i >= 3) {
                    int finalI = i;
                    catsScroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            catsScroll.smoothScrollTo(catsLayout.getChildAt(finalI - 1).getLeft(), 0);
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Shows a dialog to edit the label of the item at selectedPosition, with a second field for
     * the link when the item is named "url". Confirm renames by item id, updates the link for url
     * items and then refreshes the slot. The dialog style follows the "theme" preference.
     */
    public void showRenameDialog() {
        AppEntry appInfo = null;
        AlertDialog.Builder customizeDialog;
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("theme", "").matches("dark")) {
            customizeDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditorActivity.this,
                    R.style.DarkAlertDialog));
        } else {
            customizeDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditorActivity.this,
                    R.style.LightAlertDialog));
        }
        customizeDialog.setTitle("Rename");
        LinearLayout renameLayout = new LinearLayout(EditorActivity.this);
        renameLayout.setOrientation(LinearLayout.VERTICAL);
        EditText nameEditText = new EditText(EditorActivity.this);
        EditText actionEditText = new EditText(EditorActivity.this);
        renameLayout.addView(nameEditText);
        nameEditText.setHint("Title");
        try {
            // If loading fails, appInfo stays null, the error is reported, and Confirm then does
            // nothing.
            appInfo = database.loadItemDetails(currentCatId, selectedPosition, false);
            // An action with an empty label shows the action's default label from ShortcutActions,
            // so the user edits that text rather than a blank field.
            if (appInfo.type != null && appInfo.type.matches("action") && appInfo.label.matches(""))
                nameEditText.setText(ShortcutActions.getActionLabel(appInfo.name));
            else
                nameEditText.setText(appInfo.label);
            if (appInfo.name != null && appInfo.name.matches("url")) {
                renameLayout.addView(actionEditText);
                actionEditText.setHint("http link");
                actionEditText.setText(appInfo.activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Both fields share one parameter object with 20 pixel margins on every side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(20, 20, 20, 20);
        nameEditText.setLayoutParams(layoutParams);
        actionEditText.setLayoutParams(layoutParams);
        customizeDialog.setView(renameLayout);
        AppEntry finalAppInfo = appInfo;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    if (finalAppInfo != null) {
                        String newItemName = nameEditText.getText().toString() + "";
                        String newActionName = actionEditText.getText().toString() + "";
                        database.renameItem(finalAppInfo.id, newItemName);
                        if (finalAppInfo.name.matches("url")) {
                            database.updateUrl(currentCatId, Integer.parseInt(finalAppInfo.id), newActionName);
                        }
                        refreshItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        customizeDialog.setPositiveButton("Confirm", confirmListener);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        customizeDialog.setNegativeButton("Cancel", cancelListener);
        customizeDialog.show();
    }

    /**
     * Shows a sorry message with an OK button and a button that opens BuyActivity.
     */
    public void showSorryDialog(String message) {
        AlertDialog.Builder customizeDialog;
        if (themePrefs.getString("theme", "").matches("dark")) {
            customizeDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditorActivity.this,
                    R.style.DarkAlertDialog));
        } else {
            customizeDialog = new AlertDialog.Builder(new ContextThemeWrapper(EditorActivity.this,
                    R.style.LightAlertDialog));
        }
        AlertDialog dialog = customizeDialog.create();
        dialog.setTitle("Sorry");
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "GET FULL VERSION",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(EditorActivity.this, BuyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        dialog.dismiss();
                    }
                });
        // Showing a dialog on a finishing activity can fail with a window token error, so the
        // dialog is skipped then.
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Called after a change to the selected slot. It schedules a service restart, shows the edit
     * block, reloads the slot from the database into itemIds and items, rebinds that cell and
     * scrolls to it. If the reloaded id doesn't parse, or selectedPosition is outside itemIds, the
     * exception is reported and the grid stays as it was.
     */
    public void refreshItem() {
        restartServiceTimer();
        editBlock.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInUp).duration(300).playOn(editBlock);
        try {
            AppEntry item = database.loadItemDetails(currentCatId, selectedPosition, false);
            itemIds.set(selectedPosition, Integer.parseInt(item.id));
            items.put(selectedPosition, item);
            adapter.notifyItemChanged(selectedPosition);
            recyclerView.smoothScrollToPosition(selectedPosition);
            // The zone tutorial appears only while added_a_zone is unset, while catsLayout has at
            // most two children (one category plus the "+" button), and once the current category
            // holds five or more items.
            if (!appSettings.getBoolean("added_a_zone", false) && catsLayout.getChildCount() <= 2 && database.countItems(currentCatId) >= 5) {
                toggleEditBlock();
                tutorialView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the bitmap held by a BitmapDrawable directly. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size. Drawables without a positive intrinsic size, such as
     * a plain colour that reports -1, get a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        }
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the canvas size makes the drawable fill the whole bitmap, and it
        // also changes the drawable's own bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Restarts the overlay service after a short delay, if it is running.
     */
    public void restartServiceTimer() {
        // Acts only while the service runs and overlay permission is granted. Cancelling and then
        // starting again resets the countdown, so quick edits at 0 s and 0.5 s lead to a single
        // restart at 1.5 s.
        if (ShortcutActions.isServiceRunning(mainService.class, this) && Settings.canDrawOverlays(this)) {
            if (serviceTimer != null) {
                serviceTimer.cancel();
                serviceTimer.start();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so that the layout inflates with it.
        themePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (themePrefs.getString("theme", "").matches("dark"))
            setTheme(R.style.Dark_AppTheme);
        else
            setTheme(R.style.AppTheme);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_editor);
        catsLayout = findViewById(R.id.cats_layout);
        editBlock = findViewById(R.id.edit_block);
        bottomSelectionWrapper = findViewById(R.id.bottomSelectionWrapper);
        rootView = findViewById(R.id.rootView);
        // The edit panel and edit block start hidden, and toggleEditBlock shows them.
        bottomSelectionWrapper.setVisibility(View.GONE);
        editBlock.setVisibility(View.GONE);
        tutorialView = findViewById(R.id.zone_tutorial);
        columnButtons = findViewById(R.id.ColumnsButtons);
        addButton = findViewById(R.id.add);
        topBar = findViewById(R.id.topBar);
        removeButton = findViewById(R.id.remove);
        lessColumnButton = findViewById(R.id.lessColumn);
        moreColumnButton = findViewById(R.id.moreColumn);
        columnButtonsContainer = findViewById(R.id.columnButtonsContainer);
        recyclerView = findViewById(R.id.recyclerView);
        serviceSwitch = findViewById(R.id.enable_service);
        catsScroll = findViewById(R.id.cats_scrollView);
        handleView = findViewById(R.id.handle);
        deleteFab = findViewById(R.id.deleteFab);
        changeIconFab = findViewById(R.id.changeIconFab);
        renameFab = findViewById(R.id.renameFab);
        resizeButton = findViewById(R.id.resize_button);
        progressBar = rootView.findViewById(R.id.progressBar);
        navBar = findViewById(R.id.navBar);
        settingsButton = navBar.findViewById(R.id.settings_button);
        Log.d("TAG", "onCreateEditor: " + App.instance.purchaseState);
        // On the first launch the service is switched on and started, and first_open is then
        // cleared so that this branch runs once.
        if (getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("first_open", true)) {
            serviceSwitch.setChecked(true);
            Intent serviceIntent = new Intent(getApplicationContext(), mainService.class);
            try {
                if (getApplicationContext() != null)
                    ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("first_open", false).apply();
        } else {
            boolean isServiceRunning = false;
            // Looks for a running service whose class name matches mainService.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (mainService.class.getName().equals(service.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }
            // A running service with overlay permission only needs the switch turned on.
            if (isServiceRunning && Settings.canDrawOverlays(getApplicationContext()) && !serviceSwitch.isChecked()) {
                serviceSwitch.setChecked(true);
            } else if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean
                    ("allow_running", false) && Settings.canDrawOverlays(getApplicationContext())) {
                if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean
                        ("stop_force_stop_window", false))
                    startActivity(new Intent(this, ForceStoppedAlert.class));
                serviceSwitch.setChecked(true);
                Intent serviceIntent = new Intent(getApplicationContext(), mainService.class);
                try {
                    if (getApplicationContext() != null)
                        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else serviceSwitch.setChecked(false);
        }
        // Both listeners are attached after the initial setChecked calls, so setting the starting
        // state does not fire ServiceSwitchCheckedListener.
        serviceSwitch.setOnClickListener(new ServiceSwitchClickListener(this));
        serviceSwitch.setOnCheckedChangeListener(new ServiceSwitchCheckedListener(this));
        // Runs for 1000 ms with unused 200 ms ticks. On finish it stops the service, ignoring any
        // error, and starts it again as a foreground service.
        serviceTimer = new CountDownTimer(1000, 200) {
            public void onTick(long milli) {
            }

            public void onFinish() {
                Intent intent = new Intent(EditorActivity.this, mainService.class);
                try {
                    stopService(intent);
                } catch (Exception e) {

                }
                ContextCompat.startForegroundService(EditorActivity.this, intent);
            }
        };
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        packageManager = getPackageManager();
        database = ZoneDatabase.getInstance(this);
        appSettings = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        columnCount = appSettings.getInt("columns", 4);
        // Both the current and the home category start as the first category. A cat_id extra may
        // override the starting one below.
        currentCatId = database.getFirstCategoryId();
        homeCatId = currentCatId;
        layoutManager = new GridLayoutManager(this,
                appSettings.getInt("columns", 4));
        String gridPos = themePrefs.getString("grid_position", "bottom");
        RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        // "center" and "top" anchor the grid there, and any other value anchors it to the bottom.
        // Each case removes the other two rules so that only one vertical anchor is left.
        switch (gridPos) {
            case "center":
                recyclerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                recyclerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            default:
                recyclerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                recyclerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case "top":
                recyclerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                recyclerParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                recyclerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
        }
        recyclerView.setLayoutParams(recyclerParams);
        // "bottom_to_top" reverses the layout so the grid fills from the bottom up.
        if (themePrefs.getString("grid_direction", "top_to_bottom")
                .matches("bottom_to_top"))
            layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        // Appends an empty slot. The blocks count goes up in the database and in the adapter, and
        // a null is added to itemIds to keep its size equal to the count. With 8 slots the count
        // becomes 9 and notifyItemInserted(8) adds the new last cell.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = database.getBlocksCount(currentCatId) + 1;
                database.setBlocksCount(currentCatId, count);
                adapter.itemCount = count;
                adapter.notifyItemInserted(count - 1);
                restartServiceTimer();
                itemIds.add(null);
                recyclerView.smoothScrollToPosition(adapter.itemCount);
                restartServiceTimer();
                vibrate();
            }
        });
        // Drops the last slot, always keeping at least one. With 9 slots the count becomes 8,
        // which is also the last index, so the row at position 8 is deleted, items.remove(8) runs
        // and that cell is removed.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = database.getBlocksCount(currentCatId);
                if (count > 1) {
                    count -= 1;
                    final int lastElement = itemIds.size() - 1;
                    itemIds.remove(lastElement);
                    database.setBlocksCount(currentCatId, count);
                    database.getReadableDatabase().delete("items_table", "position= ? AND cat_id = ?",
                            new String[]{count + "", currentCatId + ""});
                    adapter.itemCount = count;
                    adapter.items.remove(count);
                    adapter.notifyItemRemoved(count);
                    adapter.notifyItemRangeChanged(count, adapter.items.size());
                    recyclerView.smoothScrollToPosition(adapter.itemCount);
                    vibrate();
                    restartServiceTimer();
                }
            }
        });
        // Adds a column with no upper limit and stores the new count. A new GridLayoutManager is
        // built, so the reverse setting has to be applied again.
        moreColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                columnCount += 1;
                appSettings.edit().putInt("columns", columnCount).apply();
                layoutManager = new GridLayoutManager(EditorActivity.this, columnCount);
                if (themePrefs.getString("grid_direction", "top_to_bottom")
                        .matches("bottom_to_top"))
                    layoutManager.setReverseLayout(true);
                recyclerView.setLayoutManager(layoutManager);
                adapter.notifyItemRangeChanged(0, adapter.itemCount);
                vibrate();
                restartServiceTimer();
            }
        });
        // Removes a column but never goes below 1. The new manager gets the reverse setting again,
        // as in the more button.
        lessColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (columnCount > 1) {
                    columnCount -= 1;
                    appSettings.edit().putInt("columns", columnCount).apply();
                    layoutManager = new GridLayoutManager(EditorActivity.this, columnCount);
                    if (themePrefs.getString("grid_direction", "top_to_bottom")
                            .matches("bottom_to_top"))
                        layoutManager.setReverseLayout(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.notifyItemRangeChanged(0, adapter.itemCount);
                    vibrate();
                    restartServiceTimer();
                }
            }
        });
        // Tapping the column controls hides them. The resize button below shows them again.
        columnButtonsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.ZoomOut).duration(200).playOn(columnButtonsContainer);
                columnButtonsContainer.setVisibility(View.GONE);
            }
        });
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                columnButtonsContainer.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.ZoomIn).duration(200).playOn(columnButtonsContainer);
            }
        });
        // touchHighlighter returns false, so these buttons' click listeners still receive the
        // taps.
        addButton.setOnTouchListener(touchHighlighter);
        removeButton.setOnTouchListener(touchHighlighter);
        moreColumnButton.setOnTouchListener(touchHighlighter);
        lessColumnButton.setOnTouchListener(touchHighlighter);
        // Builds one button per category row. The hidden id text carries the category id, which
        // loadCategory reads to highlight the current button. A colour string that
        // Color.parseColor cannot read throws here.
        cursor = database.queryCategories();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            currentCategory = new TriggerOption();
            currentCategory.name = cursor.getString(cursor.getColumnIndexOrThrow("cat_name"));
            currentCategory.color = cursor.getString(cursor.getColumnIndexOrThrow("cat_color"));
            currentCategory.id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("cat_id")));
            currentCategory.blocksCount = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("blocks_count")));
            LayoutInflater li = getLayoutInflater();
            categoryView = li.inflate(R.layout.category_button, null);
            catNameView = categoryView.findViewById(R.id.catName);
            cardView = categoryView.findViewById(R.id.largeCatCard);
            hiddenIdView = categoryView.findViewById(R.id.hiddenId);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            cardView.setLayoutParams(layoutParams);
            String catName = currentCategory.name;
            int catId = currentCategory.id;
            String catColor = currentCategory.color;
            positions.put(currentCategory.id, cursor.getPosition());
            categoryIdList.add(currentCategory.id);
            categoryIdList.add(currentCategory.id);
            catNameView.setVisibility(View.VISIBLE);
            catNameView.setText(currentCategory.name);
            cardView.setCardBackgroundColor(Color.parseColor(currentCategory.color));
            hiddenIdView.setText(String.valueOf(currentCategory.id));
            catsLayout.addView(categoryView);
            // A click selects the category and a long click opens its menu, each listener bound to
            // this button's id.
            categoryView.setOnClickListener(new CategorySelectListener(this, catId));
            categoryView.setOnLongClickListener(new CategoryMenuListener(this, catName, catId, catColor));
        }
        cursor.close();
        // The trailing "+" button adds a category. It has no hidden id, and loadCategory's
        // highlight loop leaves it out.
        LayoutInflater li = getLayoutInflater();
        categoryView = li.inflate(R.layout.category_button, null);
        catNameView = categoryView.findViewById(R.id.catName);
        cardView = categoryView.findViewById(R.id.largeCatCard);
        cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.lessDark));
        catNameView.setTextColor(Color.parseColor("#ffffff"));
        catNameView.setVisibility(View.VISIBLE);
        catNameView.setText("+");
        categoryView.setOnClickListener(new AddCategoryClickListener(this));
        catsLayout.addView(categoryView);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        layoutParams.leftMargin = 10;
        layoutParams.rightMargin = 50;
        cardView.setLayoutParams(layoutParams);
        int startCatId = 0;
        // A cat_id extra chooses the starting category, with homeCatId as the default when the
        // extra is missing.
        if (getIntent().getExtras() != null) {
            loadCategory(startCatId = getIntent().getIntExtra("cat_id", homeCatId), true, true);
            currentCatId = startCatId;
        } else {
            loadCategory(startCatId = database.getFirstCategoryId(), true, true);
        }

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialView.setVisibility(View.GONE);
                appSettings.edit().putBoolean("added_a_zone", true).apply();
            }
        });
        // The rate dialog appears when run_times is 5, 10, 15 and so on, while show_rate is still
        // true. run_times is only read here.
        int runTimes = appSettings.getInt("run_times", 0);
        if (runTimes % 5 == 0 && runTimes > 1 && appSettings.getBoolean("show_rate", true)) {
            FragmentManager fm = getSupportFragmentManager();
            RateDialog likeDialog = new RateDialog();
            likeDialog.show(fm, "likeDialog");
        }
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.masterViewPager);
        TabPagerAdapter viewPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "").matches("dark")) {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
            tabLayout.setTabTextColors(getResources().getColor(R.color.white),
                    getResources().getColor(R.color.colorPrimary));
        }
        // The three pages are app, shortcut and action lists. Each title is added with its
        // fragment in the same order, as TabPagerAdapter requires.
        Fragment appsFragment = AppListFragment.newInstance("app");
        viewPagerAdapter.titles.add("Apps");
        viewPagerAdapter.fragments.add(appsFragment);
        Fragment shortcutsFragment = AppListFragment.newInstance("shortcut");
        viewPagerAdapter.titles.add("Shortcuts");
        viewPagerAdapter.fragments.add(shortcutsFragment);
        Fragment othersFragment = AppListFragment.newInstance("action");
        viewPagerAdapter.titles.add("Others");
        viewPagerAdapter.fragments.add(othersFragment);
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Deletes the item in the selected slot, a folder through deleteFolder and anything else
        // by its item_id row, and then empties the slot and closes nothing. The selected slot must
        // hold an item, because items.get returns null for an empty one.
        deleteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(selectedPosition).name.matches("folder"))
                    database.deleteFolder(items.get(selectedPosition).id);
                else {
                    SQLiteDatabase db = database.getReadableDatabase();
                    db.delete("items_table",
                            "item_id= ?", new String[]{items.get(selectedPosition).id});
                }
                items.put(selectedPosition, null);
                adapter.notifyItemChanged(selectedPosition);
                recyclerView.smoothScrollToPosition(selectedPosition);
                editBlock.setVisibility(View.GONE);
                restartServiceTimer();
            }
        });

        changeIconFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing icons requires purchaseState 1. The picked image comes back under request
                // code 1898.
                if (App.instance.purchaseState != 1) {
                    showSorryDialog("Changing icons is a PRO only feature");
                } else {
                    Toast.makeText(getApplicationContext(), "Change icon image",
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1898);
                }
            }
        });

        // An action item named "folder" opens FolderEditorActivity with its id. Any other item
        // gets the rename dialog.
        renameFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(selectedPosition) != null && items.get
                        (selectedPosition).type.matches("action")
                        && items.get(selectedPosition).name.matches("folder")) {
                    String itemId = items.get(selectedPosition).id;
                    Intent intent = new Intent(EditorActivity.this, FolderEditorActivity.class);
                    intent.putExtra("folder_id", Integer.parseInt(itemId));
                    startActivity(intent);
                } else {
                    showRenameDialog();
                }
            }
        });

        // Lets the user drag the panel handle. ACTION_DOWN records the raw y position. Each move
        // grows the panel by the upward distance, so a finger going from 1200 to 1150 adds 50
        // pixels. On release below 70% of the screen (1400 on a 2000 pixel screen) the panel
        // closes; otherwise the grid scrolls back to the selected slot.
        handleView.setOnTouchListener(new View.OnTouchListener() {
            private float lastY;

            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    lastY = event.getRawY();
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    bottomSelectionWrapper.setPivotY(bottomSelectionWrapper.getY() +
                            bottomSelectionWrapper.getHeight());
                    float deltaY = lastY - y;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomSelectionWrapper.getLayoutParams();
                    layoutParams.height = (int) (layoutParams.height + deltaY);
                    bottomSelectionWrapper.setLayoutParams(layoutParams);
                    bottomSelectionWrapper.invalidate();
                    lastY = y;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y > screenHeight * 0.7)
                        toggleEditBlock();
                    else
                        recyclerView.smoothScrollToPosition(selectedPosition);
                }
                // Consuming every event keeps the later move and up events coming to this
                // listener.
                return true;
            }
        });
        settingsButton.setAlpha(0.3f);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditorActivity.this, SettingsMainPage.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, 0);
            }
        });
    }

    /**
     * Swaps the items in slots start and end. The database is written first: the start item is
     * parked at -1, the end item moves to start, and then the start item moves to end, so no two
     * items ever share a position during the swap. itemIds and items are swapped the same way
     * afterwards.
     */
    public void swapItems(int start, int end) {
        database.setItemPosition(currentCatId, itemIds.get(start) + "", -1);
        database.setItemPosition(currentCatId, itemIds.get(end) + "", start);
        database.setItemPosition(currentCatId, itemIds.get(start) + "", end);
        Collections.swap(itemIds, start, end);
        AppEntry startItemClone = items.get(start);
        // The start entry is removed first so that, when end is empty, start ends up empty rather
        // than keeping a stale entry.
        items.remove(start);
        items.put(start, items.get(end));
        items.put(end, startItemClone);
        if (items.get(start) != null && items.get(end) != null) {
            adapter.notifyItemMoved(start, end);
            // Two moves make a swap. With start 2 and end 5, moving 2 to 5 shifts the old item at
            // 5 down to 4, so shiftedEnd is 4 and moving 4 back to 2 finishes the swap. When either
            // slot is empty, both cells are just rebound instead.
            int shiftedEnd = start > end ? end + 1 : end - 1;
            adapter.notifyItemMoved(shiftedEnd, start);
        } else {
            adapter.notifyItemChanged(end);
            adapter.notifyItemChanged(start);
        }
        restartServiceTimer();
    }

    /**
     * Opens or closes the edit panel, using the nav bar's visibility as the state. Opening sizes
     * the panel to 60% of the screen (1200 on a 2000 pixel screen) and hides the category row, top
     * bar, resize button and nav bar. Closing restores them and clears the selection.
     */
    public void toggleEditBlock() {
        if (navBar.getVisibility() == View.VISIBLE) {
            bottomSelectionWrapper.getLayoutParams().height = (int) (screenHeight * 0.6);
            catsScroll.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideOutUp).duration(200).playOn(columnButtons);
            YoYo.with(Techniques.SlideOutUp).duration(200).playOn(topBar);
            topBar.setVisibility(View.GONE);
            resizeButton.setVisibility(View.GONE);
            YoYo.with(Techniques.SlideInUp).duration(200).playOn(bottomSelectionWrapper);
            YoYo.with(Techniques.SlideInUp).duration(400).playOn(editBlock);
            bottomSelectionWrapper.setVisibility(View.VISIBLE);
            editBlock.setVisibility(View.VISIBLE);
            navBar.setVisibility(View.GONE);
        } else {
            YoYo.with(Techniques.SlideInDown).duration(200).playOn(columnButtons);
            YoYo.with(Techniques.SlideInDown).duration(200).playOn(topBar);
            YoYo.with(Techniques.SlideOutDown).duration(200).playOn(bottomSelectionWrapper);
            YoYo.with(Techniques.SlideOutDown).duration(200).playOn(editBlock);
            catsScroll.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            resizeButton.setVisibility(View.VISIBLE);
            bottomSelectionWrapper.setVisibility(View.GONE);
            editBlock.setVisibility(View.GONE);
            navBar.setVisibility(View.VISIBLE);
            // The old slot is rebound before selectedPosition is reset, so the cell redraws
            // without its selected look.
            adapter.notifyItemChanged(selectedPosition);
            selectedPosition = -1;
        }
    }

    /**
     * Shows the pencil icon in rename mode and the text-fields icon otherwise, with the primary
     * colour tint in both cases.
     */
    public void updateRenameIcon(boolean renameMode) {
        if (renameMode)
            renameFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_black_24dp));
        else
            renameFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_text_fields_black_24dp));

        renameFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
    }

    @SuppressLint("StaticFieldLeak")
    public static class AppLoadTask extends AsyncTask<String, Object, Object> {
        public WeakReference<Context> contextRef;
        public ProgressDialog dialog;

        public AppLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Reads the static themePrefs, which onCreate must already have set.
            if (themePrefs.getString("theme", "").matches("dark"))
                loadingDialog = new ProgressDialog(new ContextThemeWrapper
                        (contextRef.get(), R.style.DarkAlertDialog));
            else
                loadingDialog = new ProgressDialog(new ContextThemeWrapper
                        (contextRef.get(), R.style.LightAlertDialog));
            // A task keeps its own dialog reference because another task may replace loadingDialog
            // before this one finishes.
            dialog = loadingDialog;
            loadingDialog.show();
            loadingDialog.setCancelable(false);
        }

        @Override
        public Object doInBackground(String... strings) {
            // This runs off the UI thread, so only the application context and package manager are
            // passed on.
            Context context = contextRef.get().getApplicationContext();
            ToastUtils.loadApps(true, context, contextRef.get().getPackageManager());
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Each task closes its own dialog, since a later task may have replaced loadingDialog.
            if (dialog.isShowing())
                dialog.dismiss();
            if (loadingDialog == dialog)
                loadingDialog = null;
        }
    }

    /**
     * Gives a 10 ms vibration, and does nothing on devices without a vibrator.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a picked icon image, the picture is decoded and encoded as PNG. It is saved to the
        // selected slot only when under 500 KiB, using whole kilobytes: 511,999 bytes gives 499
        // and is kept, while 512,000 bytes gives 500 and is rejected.
        if (resultCode == RESULT_OK && requestCode == 1898 && data != null) {
            Uri imageUri = data.getData();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),
                        imageUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                byte[] byteArray = stream.toByteArray();
                if (byteArray.length / 1024 < 500) {
                    database.saveItem(selectedPosition, currentCatId,
                            Base64.encodeToString(byteArray, Base64.DEFAULT));
                    refreshItem();
                } else {
                    Toast.makeText(getApplicationContext(), "Error! Image size too big",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (requestCode == 1 && data != null) {
            try {
                addShortcutFromIntent(data);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(getApplicationContext());
            }
        } else if (resultCode != RESULT_CANCELED) {
            Snackbar.make(rootView, "Error Occurred", 500).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the edit panel, then returns to the home category, and only from the
        // home category closes the app's task.
        if (bottomSelectionWrapper.getVisibility() == View.VISIBLE) {
            toggleEditBlock();
        } else if (currentCatId != homeCatId) {
            // prevCatId is set before loadCategory so that the slide goes in the right direction.
            prevCatId = currentCatId;
            loadCategory(homeCatId, false, true);
        } else {
            finishAffinity();
        }

    }

    @Override
    public void onDestroy() {
        // The static dialog is dismissed here so that it does not outlive this activity's window.
        if (loadingDialog != null && loadingDialog
                .isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (getSupportFragmentManager().findFragmentByTag
                ("selection_dialog") != null) {
            getSupportFragmentManager().getFragments().clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow goes to the parent activity.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        try {
            // unbindService throws when the connection isn't bound, so the failure is ignored.
            unbindService(serviceConnection);
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new AppLoadTask and binds again, matching the unbind in onPause.
        new EditorActivity.AppLoadTask(this).execute();
        Intent intent = new Intent(this, mainService.class);
        bindService(intent, serviceConnection, 0);
    }

    /**
     * Turns a view grey on press and transparent on release. Returning false lets the view's own
     * click handling go on.
     */
    public View.OnTouchListener touchHighlighter = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                view.setBackgroundColor(Color.parseColor("#c1c1c1"));
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return false;
        }
    };

    /**
     * titles and fragments must be added in pairs and in the same order.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page fragments, shown in list order.
         */
        public List<Fragment> fragments = new ArrayList<>();
        /**
         * Tab titles, each at the same index as its fragment.
         */
        public List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other pages stay at most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // The page count comes from fragments alone, so a missing title makes getPageTitle
            // throw for that page.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment instances added in onCreate rather than creating new ones.
            return fragments.get(position);
        }
    }

}
