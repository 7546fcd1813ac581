/*
 * Robolectric tests for the trigger list and trigger editor, their older counterparts and
 * HotspotActivity, all running against a mainService instance created for each test. Setup does
 * two things: it reports that service as running to the ActivityManager shadow, and it routes
 * bindService for it to the service's own binder. Screens that check for and bind to the service
 * therefore reach the live instance whose trigger windows the tests count. When a screen stops the
 * service, hostRestartsService confirms the stop and builds a fresh service, which reloads
 * triggers from the database. Small helpers insert rows into triggers_table and read single
 * columns back to check what the screens stored.
 */
package com.midarix.zonelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;


import com.midarix.zonelauncher.activities.BuyActivity;
import com.midarix.zonelauncher.activities.HotspotActivity;
import com.midarix.zonelauncher.activities.TriggerEditorActivity;
import com.midarix.zonelauncher.activities.TriggerSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import app.launcher.actions.ZoneDatabase;

/**
 * The trigger list and the trigger editor, with the overlay service running.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerScreensTest {

    /**
     * Replaced whenever a test recreates the service; visibleWindows reads mainService.instance
     * rather than this controller.
     */
    private ServiceController<mainService> service;
    private ZoneDatabase db;

    @Before
    public void startService() {
        // Overlay permission is granted up front so the service can add its trigger windows.
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the singleton makes getInstance open a fresh database for this test.
        ZoneDatabase.instance = null;
        db = ZoneDatabase.getInstance(App.instance);
        service = Robolectric.buildService(mainService.class).create();
        // The host reports the service as running and binds screens to its own binder.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(App.instance, mainService.class);
        shadowOf((ActivityManager) App.instance.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // onBind is called once here, and every bindService to this component then receives that
        // same binder.
        shadowOf(App.instance).setComponentNameAndServiceForBindService(info.service,
                service.get().onBind(new Intent(App.instance, mainService.class)));
    }

    /** What the host does on the screens' stopService + startForegroundService. */
    private void hostRestartsService() {
        // The idle lets any posted stopService run; getNextStoppedService returns null if nothing
        // was stopped, which makes this helper throw instead of passing silently.
        idle(1000);
        assertEquals(mainService.class.getName(), shadowOf(App.instance).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = Robolectric.buildService(mainService.class).create();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Only views whose visibility is VISIBLE are counted; the tests expect 0 while an editor is
     * open.
     */
    private static int visibleWindows() {
        int count = 0;
        for (View view : mainService.instance.triggerViews) {
            if (view.getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    /**
     * Uses the same length 0.35, thickness 70 and offset 0.325 as the seeded trigger, all stored
     * as strings, and targets the first category. insert returns the new row id, or -1 on failure.
     */
    private long insertTrigger(String position, String enabled) {
        ContentValues values = new ContentValues();
        values.put("trigger_position", position);
        values.put("trigger_length", "0.35");
        values.put("trigger_thickness", "70");
        values.put("trigger_offset", "0.325");
        values.put("trigger_enabled", enabled);
        values.put("trigger_target", "" + db.getFirstCategoryId());
        return db.getWritableDatabase().insert("triggers_table", null, values);
    }

    /**
     * Returns null when no row has that id, which the delete test uses to prove the row is gone.
     */
    private String column(long triggerId, String column) {
        Cursor c = db.getReadableDatabase().query("triggers_table", new String[]{column}, "trigger_id = ?",
                new String[]{"" + triggerId}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private int triggerCount() {
        Cursor c = db.queryTriggers();
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The idle lets the RecyclerView lay out before lookup; findViewByPosition returns null for a
     * position that is not laid out.
     */
    private static View row(TriggerSelectionActivity list, int position) {
        idle(200);
        return list.recyclerView.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Assumes the latest dialog is a list AlertDialog; the item is clicked with no view and its
     * position passed as the id.
     */
    private static void clickDialogItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
    }

    /**
     * The seeded trigger alone gives one visible window; after it, item 3 of the add dialog
     * appends a second row with a different icon rotation (90 against 180).
     */
    @Test
    public void listShowsTheSeededTriggerAndAnAddedOneAtOnce() {
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        View row = row(list, 0);
        assertEquals("Trigger 1", ((TextView) row.findViewById(R.id.triggerName)).getText().toString());
        assertEquals("Main", ((TextView) row.findViewById(R.id.targetTextValue)).getText().toString());
        assertEquals(180f, row.findViewById(R.id.position_icon).getRotation(), 0f);
        assertTrue(((Switch) row.findViewById(R.id.enable_switch)).isChecked());
        assertEquals(1, visibleWindows());

        // purchaseState 1 is the paid state, in which the add dialog offers positions instead of
        // the upsell checked in the unpaid test.
        App.instance.purchaseState = 1;
        list.addButton.performClick();
        clickDialogItem(3);
        idle(50);
        View added = list.recyclerView.getLayoutManager().findViewByPosition(1);
        assertEquals("Trigger 2", ((TextView) added.findViewById(R.id.triggerName)).getText().toString());
        assertEquals(90f, added.findViewById(R.id.position_icon).getRotation(), 0f);
    }

    @Test
    public void addingWhilePaidShowsTheNewRowAndASecondWindow() {
        // Nine disabled rows plus the seeded trigger fill positions 0 to 9, so the added trigger
        // lands at 10. The list must scroll to show it, and since disabled rows get no window,
        // only 2 are visible after the restart.
        for (int i = 0; i < 9; i++) insertTrigger("left", "0");
        App.instance.purchaseState = 1;
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        list.addButton.performClick();
        clickDialogItem(0);

        assertNotNull(row(list, 10));
        assertEquals(10, ((LinearLayoutManager) list.recyclerView.getLayoutManager()).findLastVisibleItemPosition());
        hostRestartsService();
        assertEquals(2, visibleWindows());
        // triggerConfigs is indexed like the list, so index 10 is the new trigger even though rows
        // 1 to 9 show no window.
        assertEquals("left", mainService.instance.triggerConfigs.get(10).position);
        assertEquals("" + db.getFirstCategoryId(), mainService.instance.triggerConfigs.get(10).target);
    }

    /**
     * Without a purchase, the add button shows the upsell dialog, its positive button opens
     * BuyActivity, and the table still holds only the seeded trigger.
     */
    @Test
    public void unpaidAddingShowsSorryAndInsertsNothing() {
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        list.addButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("GET FULL VERSION", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(BuyActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, triggerCount());
    }

    @Test
    public void switchOffStoresItAndRemovesTheWindow() {
        long id = insertTrigger("top", "1");
        // A row inserted after the service was created has no window, so the service is rebuilt to
        // load it, giving two windows.
        service.destroy();
        service = Robolectric.buildService(mainService.class).create();
        assertEquals(2, visibleWindows());

        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        // The switch writes "0" and removes the window at once, with no service restart.
        row(list, 1).findViewById(R.id.enable_switch).performClick();
        assertEquals("0", column(id, "trigger_enabled"));
        assertEquals(1, visibleWindows());
    }

    @Test
    public void longPressDeletesATriggerButNotTheLast() {
        long id = insertTrigger("top", "1");
        service.destroy();
        service = Robolectric.buildService(mainService.class).create();
        assertEquals(2, visibleWindows());
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        // Deleting the added row removes both the row and its window; a fresh list is built
        // afterwards so row 0 reflects the table after the delete.
        row(list, 1).performLongClick();
        clickDialogItem(0);
        assertEquals(null, column(id, "trigger_id"));
        assertEquals(1, visibleWindows());

        list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        // The seeded trigger at position 0 refuses deletion with a toast, and the count stays at
        // 1.
        row(list, 0).performLongClick();
        clickDialogItem(0);
        assertEquals("Can't delete default trigger", ShadowToast.getTextOfLatestToast());
        assertEquals(1, triggerCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void editorMovesTheTriggerToAnotherEdgeAndTheWindowFollows() {
        // A second category "Work" is inserted so the target spinner has an entry at index 1 whose
        // id can be checked after saving.
        long id = insertTrigger("left", "1");
        ContentValues zone = new ContentValues();
        zone.put("cat_name", "Work");
        zone.put("cat_color", "#2196F3");
        zone.put("blocks_count", "8");
        zone.put("cat_position", "2");
        long work = db.getWritableDatabase().insert("cats_table", null, zone);

        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        row(list, 1).performClick();
        // The list starts the editor from the application context, so the intent is read from
        // App.instance, with the trigger id as a string extra.
        Intent open = shadowOf(App.instance).getNextStartedActivity();
        assertEquals("" + id, open.getStringExtra("triggerNumber"));
        ActivityController<TriggerEditorActivity> controller = Robolectric.buildActivity(TriggerEditorActivity.class, open).setup();
        TriggerEditorActivity editor = controller.get();
        idle(300);
        assertEquals(0, visibleWindows());

        // As the assertions show, position index 3 stores "top" and target index 1 stores the Work
        // category id.
        editor.positionsSpinner.setSelection(3);
        editor.targetsSpinner.setSelection(1);
        idle(300);
        // Dragging the right handle 40 px widens the bar by 40 px of screen width. For a 1233 px
        // width, for example, 0.35 × 1233 = 431.55, plus 40 is 471.55, and divided by 1233 that
        // gives about 0.382.
        drag(editor.expandRight, 40, 0);
        idle(100);
        editor.findViewById(R.id.save).performClick();

        assertEquals("top", column(id, "trigger_position"));
        assertEquals("" + work, column(id, "trigger_target"));
        float length = Float.parseFloat(column(id, "trigger_length"));
        assertEquals((editor.screenWidth * 0.35f + 40) / editor.screenWidth, length, 0.01f);
        assertEquals(TriggerSelectionActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Pausing and stopping the editor brings windows back before the service restart;
        // afterwards the window width is the stored fraction times screenWidth and its height is
        // the thickness 70.
        controller.pause().stop();
        assertEquals(1, visibleWindows());
        hostRestartsService();
        assertEquals((int) (length * editor.screenWidth), mainService.instance.triggerLayouts.get(1).getLayoutParams().width);
        assertEquals(70, mainService.instance.triggerLayouts.get(1).getLayoutParams().height);
    }

    /**
     * Sends down, one move shifted by (dx, dy), and up, 10 ms apart, straight to the handle,
     * starting 5 px inside the handle's position in its parent.
     */
    private static void drag(View handle, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = handle.getX() + 5, y = handle.getY() + 5;
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void upperHandleGrowsTheVerticalBarUpwards() {
        Intent open = new Intent(App.instance, TriggerEditorActivity.class).putExtra("triggerNumber", "1");
        TriggerEditorActivity editor = Robolectric.buildActivity(TriggerEditorActivity.class, open).setup().get();
        idle(300);
        // Dragging the upper handle 50 px up adds 50 px to the length and takes 50 px from the
        // offset, both as fractions of screenHeight. At a height of 2673 px, length goes from 0.35
        // to about 0.369 and offset from 0.325 to about 0.306.
        drag(editor.expandUp, 0, -50);
        idle(100);
        // save is called directly with a null view, skipping the button.
        editor.save(null);
        float height = editor.screenHeight;
        assertEquals((0.35f * height + 50) / height, Float.parseFloat(column(1, "trigger_length")), 0.003f);
        assertEquals((0.325f * height - 50) / height, Float.parseFloat(column(1, "trigger_offset")), 0.003f);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void handlesStopAtTheThicknessLimitsAndTheLeftEdgeKeepsTheRightEnd() {
        Intent open = new Intent(App.instance, TriggerEditorActivity.class).putExtra("triggerNumber", "1");
        TriggerEditorActivity editor = Robolectric.buildActivity(TriggerEditorActivity.class, open).setup().get();
        idle(300);
        // Thickness starts at 70; a 60 px drag would reach 130, but the saved value stops at 100.
        drag(editor.sensitivityButton, -60, 0);
        idle(100);
        editor.save(null);
        assertEquals("100", column(1, "trigger_thickness"));

        long id = insertTrigger("top", "1");
        open = new Intent(App.instance, TriggerEditorActivity.class).putExtra("triggerNumber", "" + id);
        editor = Robolectric.buildActivity(TriggerEditorActivity.class, open).setup().get();
        idle(300);
        // On the top-edge trigger the limit is higher: 70 plus 150 would be 220, and it is stored
        // as 170.
        drag(editor.horizontalSensitivityButton, 0, 150);
        idle(100);
        // Dragging the left handle past the screen edge clamps the offset to 0 and keeps the right
        // end fixed, so the length becomes 0.325 + 0.35 = 0.675.
        drag(editor.expandLeft, -(int) editor.expandLeft.getX() - 100, 0);
        idle(100);
        editor.save(null);
        assertEquals("170", column(id, "trigger_thickness"));
        assertEquals(0f, Float.parseFloat(column(id, "trigger_offset")), 0f);
        assertEquals(0.675f, Float.parseFloat(column(id, "trigger_length")), 0.003f);
    }

    @Test
    public void olderTwinsListEditAndOpen() {
        App.instance.purchaseState = 1;
        TriggerSelection list = Robolectric.buildActivity(TriggerSelection.class).setup().get();
        // In the older list, adding shows a second window at once, with no service restart.
        list.addTriggerButton.performClick();
        clickDialogItem(3);
        assertEquals(2, visibleWindows());

        idle(200);
        list.triggerRecycler.getLayoutManager().findViewByPosition(1).performClick();
        Intent open = shadowOf(App.instance).getNextStartedActivity();
        TriggerEditor editor = Robolectric.buildActivity(TriggerEditor.class, open).setup().get();
        idle(600);
        assertEquals(0, visibleWindows());
        // The older editor also hides all windows while open; position index 1 saves as "left"
        // straight into the running service's configs.
        editor.positionsSpinner.setSelection(1);
        idle(600);
        editor.findViewById(R.id.save).performClick();
        assertEquals("left", mainService.instance.triggerConfigs.get(1).position);
        assertEquals(TriggerSelection.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        HotspotActivity hotspot = Robolectric.buildActivity(HotspotActivity.class).setup().get();
        // With gravity index 0, a thickness progress of 200 yields a movable trigger width of 90,
        // and progress 0 yields a measured width of 10.
        hotspot.thicknessSeekBar.setProgress(200);
        hotspot.gravitySpinner.setSelection(0);
        idle(100);
        assertEquals(90, mainService.instance.movableTrigger.getLayoutParams().width);
        hotspot.thicknessSeekBar.setProgress(0);
        idle(100);
        assertEquals(10, mainService.instance.movableTrigger.getWidth());
    }
}
