/*
 * Drives EditorActivity and the screens it starts (zone form, folder editor, rearrange screen)
 * under Robolectric. Results are checked in the ZoneDatabase tables and, where the overlay shows
 * them, in mainService once it is started. setUp gives each test a fresh database whose first zone
 * is home, runs AsyncTasks inline and grants the overlay permission. Helpers lay out RecyclerViews
 * so that rows exist, tap grid blocks and bottom-panel rows, and turn table rows into "a|b|c;"
 * strings, so that one assertEquals checks both content and order.
 */
package com.midarix.zonelauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.RearrangeZones;
import com.midarix.zonelauncher.mainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import adapters.ItemsAdapter;
import app.launcher.actions.LaunchItemAdapter;
import app.launcher.actions.ZoneDatabase;
import fragments.RateDialog;

/**
 * The zone editor's jobs, each from the editor as the app opens it, with two installed apps.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Rebuilt for every test in setUp; the test's direct inserts and queries use the same object
     * the activities get from getInstance.
     */
    private ZoneDatabase db;
    /**
     * Id of the first zone; itemAt reads only this zone's items.
     */
    private int home;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new database object for this
        // test.
        ZoneDatabase.instance = null;
        db = ZoneDatabase.getInstance(App.appContext);
        home = db.getFirstCategoryId();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSettings.setCanDrawOverlays(true);
        mainService.instance = null;
        for (String app : new String[]{"Mail", "Maps"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // The package comes from the lowercased label, so "Mail" becomes com.example.mail with
            // activity com.example.mail.Main; the expected query strings below use exactly these
            // values.
            info.activityInfo.packageName = "com.example." + app.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            info.activityInfo.nonLocalizedLabel = app;
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(App.appContext.getPackageManager()).addResolveInfoForIntent(launcher, info);
            // Each app is registered for both the launcher query and the create-shortcut query, so
            // Mail and Maps are returned by either.
            shadowOf(App.appContext.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), info);
        }
    }

    /**
     * Runs every posted main-thread task, so UI updates from a click are done before the next step
     * reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Most tests pass null, which starts the editor with no extras; the reopen tests pass the
     * intent another screen fired.
     */
    private static EditorActivity startEditor(Intent intent) {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // An exact 480x4000 size gives every row room to be laid out, so
        // findViewHolderForAdapterPosition returns a holder instead of null for lower rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void clickRow(RecyclerView list, int position) {
        row(list, position).itemView.performClick();
        idle();
    }

    private static RecyclerView tabList(EditorActivity editor, int tab) {
        editor.<ViewPager>findViewById(R.id.masterViewPager).setCurrentItem(tab);
        idle();
        // Takes the fragment at the tab's index, which assumes the fragment manager lists the
        // pager's fragments in tab order.
        Fragment fragment = editor.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView().findViewById(R.id.appsListRecycler);
    }

    /** Taps a block of the grid, then a row of a bottom panel tab (0 Apps, 1 Shortcuts, 2 Others). */
    private static void fillBlock(EditorActivity editor, int block, int tab, int row) {
        clickRow(editor.recyclerView, block);
        RecyclerView list = tabList(editor, tab);
        // A negative row counts back from the end; with 5 rows, -1 becomes 5 + -1 = 4, the last
        // row.
        clickRow(list, row < 0 ? list.getAdapter().getItemCount() + row : row);
    }

    /**
     * Each matching row gives three columns joined by "|" and closed with ";"; zones give name,
     * colour and position, items give name, activity and label.
     */
    private String query(String table, String where, String... args) {
        Cursor c = db.getReadableDatabase().query(table, null, where, args, null, null, null);
        StringBuilder rows = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String[] columns = table.equals("cats_table") ? new String[]{"cat_name", "cat_color", "cat_position"}
                    : new String[]{"name", "activity", "app_label"};
            for (String column : columns)
                rows.append(c.getString(c.getColumnIndex(column))).append(column.equals(columns[2]) ? ";" : "|");
        }
        c.close();
        return rows.toString();
    }

    private String itemAt(int position) {
        return query("items_table", "cat_id = ? AND position = ?", "" + home, "" + position);
    }

    /**
     * Inserts a zone with 16 blocks and sets its position to its own row id, so with the first
     * zone at 1, zones added in order take positions 2 and 3.
     */
    private int addZone(String name, String color) {
        ContentValues zone = new ContentValues();
        zone.put("cat_name", name);
        zone.put("cat_color", color);
        zone.put("blocks_count", 16);
        int id = (int) db.getWritableDatabase().insert("cats_table", null, zone);
        db.setCategoryPosition(id, id);
        return id;
    }

    /** Starts the overlay service as the editor's restart does and opens its panel from the trigger. */
    private static mainService overlay() {
        // Starts the service with flags 0 and start id 1; a down event at (0, 0) on the movable
        // trigger opens the panel, after which the overlay's zone buttons and items can be read.
        mainService service = Robolectric.buildService(mainService.class).create().startCommand(0, 1).get();
        idle();
        service.movableTrigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        return service;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the tree depth first, adds every EditText to found and returns that same list.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Long-presses the zone button at index and picks an entry of its menu (0 Edit, 1 Rearrange, 2 Delete). */
    private static void zoneMenu(EditorActivity editor, int index, int entry) {
        // The long press opens a list dialog; performItemClick uses entry as both position and id
        // to pick that row.
        editor.catsLayout.getChildAt(index).performLongClick();
        latestDialog().getListView().performItemClick(null, entry, entry);
        idle();
    }

    @Test
    public void plusAddsAZoneWithTheColourPickedOnTheSlider() {
        EditorActivity editor = startEditor(null);
        // The last child of catsLayout is the plus button; zone buttons come before it.
        editor.catsLayout.getChildAt(editor.catsLayout.getChildCount() - 1).performClick();
        Intent form = shadowOf(editor).getNextStartedActivity();
        AddCategoryActivity add = Robolectric.buildActivity(AddCategoryActivity.class, form).setup().get();
        add.nameField.setText("Work");
        // The slider needs a size before a touch can be turned into a colour; the tap at x = 450
        // of 1000 picks the colour asserted below.
        add.colorSlider.layout(0, 0, 1000, 48);
        long now = SystemClock.uptimeMillis();
        add.colorSlider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 450, 10, 0));
        add.colorSlider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 450, 10, 0));
        add.saveButton.performClick();

        assertEquals("Main|#F44336|1;Work|#2196F3|2;", query("cats_table", null));
        // The editor is reopened from the intent the form fired; it selects the new zone, id 2,
        // and shows two zone buttons plus the plus button, 3 children.
        EditorActivity reopened = startEditor(shadowOf(add).getNextStartedActivity());
        assertEquals(2, reopened.currentCatId);
        assertEquals(3, reopened.catsLayout.getChildCount());
        overlay();
        assertEquals(2, mainService.categoriesLayout.getChildCount());
    }

    @Test
    public void blocksGetTwoAppsAndAnActionThenARenameAndASwap() {
        EditorActivity editor = startEditor(null);
        // Block 0 gets Apps row 0 (Mail), block 1 Apps row 1 (Maps) and block 2 Others row 0; the
        // rename then applies to block 2, the last one selected.
        fillBlock(editor, 0, 0, 0);
        fillBlock(editor, 1, 0, 1);
        fillBlock(editor, 2, 2, 0);
        editor.renameFab.performClick();
        List<EditText> fields = editTexts(latestDialog().getWindow().getDecorView(), new ArrayList<>());
        // The rename dialog holds exactly one text field, so fields.get(0) is the name.
        assertEquals(1, fields.size());
        fields.get(0).setText("Menu");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerView grid = editor.recyclerView;
        // Calling the drag callback's onMove directly swaps blocks 0 and 1 in the database without
        // a touch drag, which is why Maps now reads from position 0.
        editor.adapter.dragCallback.onMove(grid, row(grid, 0), row(grid, 1));

        assertEquals("com.example.maps|com.example.maps.Main|Maps;", itemAt(0));
        assertEquals("com.example.mail|com.example.mail.Main|Mail;", itemAt(1));
        assertEquals("context_menu||Menu;", itemAt(2));
        overlay();
        // The overlay's item list reflects both the swap and the rename, so it reads the same rows
        // the editor wrote.
        assertEquals("Maps", LaunchItemAdapter.items.get(0).label);
        assertEquals("Menu", LaunchItemAdapter.items.get(2).label);
    }

    @Test
    public void aZoneTapShowsItsItemsAndDeleteRemovesTheSelectedBlock() {
        // The zone and its one item are inserted before the editor starts, so they are loaded at
        // startup.
        int work = addZone("Work", "#2196F3");
        ContentValues item = new ContentValues();
        item.put("cat_id", work);
        item.put("position", 0);
        item.put("type", "app");
        item.put("name", "com.example.mail");
        item.put("app_label", "Mail");
        db.getWritableDatabase().insert("items_table", null, item);
        EditorActivity editor = startEditor(null);
        // Child 1 is Work's button (child 0 is the home zone); the tap makes Work current and
        // keeps the home zone as prevCatId.
        editor.catsLayout.getChildAt(1).performClick();
        idle();
        assertEquals(work, editor.currentCatId);
        assertEquals(home, editor.prevCatId);
        assertEquals("Mail", ((ItemsAdapter.ItemViewHolder) row(editor.recyclerView, 0)).appName.getText().toString());

        // The tap selects block 0, and the delete button removes that item's row.
        clickRow(editor.recyclerView, 0);
        editor.deleteFab.performClick();
        assertEquals("", query("items_table", "cat_id = ?", "" + work));
    }

    @Test
    public void addAndRemoveButtonsChangeTheBlocksCount() {
        EditorActivity editor = startEditor(null);
        editor.addButton.performClick();
        // Home starts with 16 blocks; one add makes 17 and two removes leave 15.
        assertEquals(17, (int) db.getBlocksCount(home));
        editor.removeButton.performClick();
        editor.removeButton.performClick();
        assertEquals(15, (int) db.getBlocksCount(home));
    }

    @Test
    public void columnButtonsChangeTheGridAndTheSharedSetting() {
        EditorActivity editor = startEditor(null);
        // After the resize button, one tap on the more-columns button gives 5 columns, stored
        // under "columns" and read back by the overlay's grid.
        editor.resizeButton.performClick();
        editor.moreColumnButton.performClick();
        assertEquals(5, ((GridLayoutManager) editor.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(5, editor.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("columns", 4));
        overlay();
        assertEquals(5, ((GridLayoutManager) mainService.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aFolderBlockOpensTheFolderEditorWhichStoresTwoAppsAndIsDeletedWithThem() {
        EditorActivity editor = startEditor(null);
        // -1 picks the last row of the Others tab, which turns block 0 into a folder.
        fillBlock(editor, 0, 2, -1);
        // With a folder block selected, the rename button starts the folder editor, whose intent
        // carries the folder's id.
        editor.renameFab.performClick();
        Intent open = shadowOf(editor).getNextStartedActivity();
        FolderEditorActivity folder = Robolectric.buildActivity(FolderEditorActivity.class, open).setup().get();
        idle();
        clickRow(folder.recyclerView, 0);
        clickRow(folder.recyclerView, 1);
        folder.folderNameInput.setText("Work apps");
        folder.saveButton.performClick();

        // The folder row's own item_id equals the folder_id its child rows store, so one id finds
        // both.
        String folderId = "" + open.getIntExtra("folder_id", -1);
        assertEquals("folder||Work apps;", query("items_table", "item_id = ?", folderId));
        assertEquals("com.example.mail|com.example.mail.Main|Mail;com.example.maps|com.example.maps.Main|Maps;",
                query("items_table", "folder_id = ?", folderId));
        assertTrue(folder.isFinishing());

        clickRow(tabList(editor, 1), 0);
        // A Shortcuts row tapped while the folder block is selected starts an activity for a
        // result; a cancelled result must leave the folder and its two apps unchanged.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("folder||Work apps;", query("items_table", "item_id = ?", folderId));
        assertEquals(2, query("items_table", "folder_id = ?", folderId).split(";").length);

        editor.deleteFab.performClick();
        // Deleting the folder block removes the folder row together with every row that points at
        // it.
        assertEquals("", query("items_table", "item_id = ? OR folder_id = ?", folderId, folderId));
    }

    @Test
    public void aZoneEditedFromItsMenuKeepsItsIdAndTakesTheNewName() {
        int work = addZone("Work", "#2196F3");
        EditorActivity editor = startEditor(null);
        // Entry 0 (Edit) on Work opens the form filled with the zone's current name.
        zoneMenu(editor, 1, 0);
        AddCategoryActivity edit = Robolectric.buildActivity(AddCategoryActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        assertEquals("Work", edit.nameField.getText().toString());
        edit.nameField.setText("Office");
        edit.saveButton.performClick();
        assertEquals("Main|#F44336|1;Office|#2196F3|" + work + ";", query("cats_table", null));
        // The save keeps the row and its position (equal to its id) and passes the same id back as
        // cat_id.
        assertEquals(work, shadowOf(edit).getNextStartedActivity().getIntExtra("cat_id", -1));
    }

    @Test
    public void zonesAreRearrangedAndDeletedButNeverTheFirst() {
        addZone("Work", "#2196F3");
        addZone("Games", "#4CAF50");
        EditorActivity editor = startEditor(null);
        // Delete on the first zone shows only a message and leaves every zone in place.
        zoneMenu(editor, 0, 2);
        assertEquals("Sorry you can't delete the default zone!",
                ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Main|#F44336|1;Work|#2196F3|2;Games|#4CAF50|3;", query("cats_table", null));

        zoneMenu(editor, 0, 1);
        RearrangeZones rearrange = Robolectric.buildActivity(RearrangeZones.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        RecyclerView list = rearrange.recyclerView;
        // Dragging row 2 onto row 0 and saving stores each zone's new list index as its position:
        // Games 0, Work 1, Main 2.
        rearrange.dragCallback.onMove(list, row(list, 2), row(list, 0));
        rearrange.saveButton.performClick();
        assertEquals("Main|#F44336|2;Work|#2196F3|1;Games|#4CAF50|0;", query("cats_table", null));

        EditorActivity reordered = startEditor(null);
        // The new editor orders zones by position, so index 1 is now Work, and confirming the
        // delete removes it.
        zoneMenu(reordered, 1, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Main|#F44336|2;Games|#4CAF50|0;", query("cats_table", null));
    }

    @Test
    public void aResumeWhileTheAppsLoadLeavesNoLoadingDialogOpen() {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Pause and resume happen before any load has run, so two loads are waiting.
        Robolectric.buildActivity(EditorActivity.class).setup().pause().resume();
        // The size is read on every pass, so a load queued while another runs is run too.
        for (int i = 0; i < loads.size(); i++)
            loads.get(i).run();
        idle();
        // Every shown dialog is checked, since a progress dialog from either load may be the one
        // left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void unpaidIconChangeShowsTheSorryDialogWhichOffersTheFullVersion() {
        EditorActivity editor = startEditor(null);
        // purchaseState is not set in this test; the icon button's dialog leads through its
        // positive button to BuyActivity.
        editor.changeIconFab.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BuyActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSwitchStartsAndStopsTheServiceAndAForceStopIsReported() {
        EditorActivity editor = startEditor(null);
        // Starting the editor starts mainService; the switch stops it and stores allow_running
        // false, and a second tap stores true again.
        assertEquals(mainService.class.getName(),
                shadowOf(editor.getApplication()).getNextStartedService().getComponent().getClassName());
        editor.serviceSwitch.performClick();
        assertEquals(mainService.class.getName(),
                shadowOf(editor.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(editor.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("allow_running", true));
        editor.serviceSwitch.performClick();
        assertTrue(editor.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("allow_running", false));
        // A fresh editor start after this opens ForceStoppedAlert and shows the switch checked.
        EditorActivity afterForceStop = startEditor(null);
        assertEquals(ForceStoppedAlert.class.getName(),
                shadowOf(afterForceStop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(afterForceStop.serviceSwitch.isChecked());
    }

    @Test
    public void everyFifthRunAsksForARatingAndSettingsOpensItsPage() {
        // run_times of 5 makes the next editor start show RateDialog under the "likeDialog" tag.
        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("run_times", 5).apply();
        EditorActivity editor = startEditor(null);
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("likeDialog") instanceof RateDialog);
        editor.settingsButton.performClick();
        assertEquals(SettingsMainPage.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
