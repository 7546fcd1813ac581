/*
 * Runs the backup and restore screens end to end under Robolectric. Each test starts from a newly
 * opened database that already holds one zone, adds a "Work" zone with two items plus one item in
 * zone 1, and then clicks the screens' buttons by their text. It follows the share and picker
 * intents the screens start, answers the restore confirmation through the latest alert dialog, and
 * compares text dumps of every zone and item row before and after. The backup file is "zoneDB" in
 * the activity's external files folder, and pick feeds it back as the chosen document. The success
 * screen's Continue is checked by turning the process exit into an exception and reading the
 * restart alarm it leaves.
 */
package com.midarix.zonelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.midarix.zonelauncher.activities.BackupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import app.launcher.actions.ZoneDatabase;

/**
 * Backup and restore of the zone database, through BackupActivity (and its twin Backup) as the
 * settings page opens it, and the restart from the success screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Opened again for every test by twoZones; the helpers read and write its tables straight
     * through the SQLite handle.
     */
    private ZoneDatabase db;

    /**
     * Runs before each test, in this order: FileProvider's cached roots are cleared, the paid
     * state is set, AsyncTask work is made to run inline, and the database singleton is dropped
     * and reopened before the rows are added.
     */
    @Before
    public void twoZones() throws Exception {
        // FileProvider keeps its roots for the process; each test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible, and get(null) reads it
        // without an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Sets the same value that PurchasesQueryCallback stores for a purchased item, so every
        // test runs in the paid state.
        App.instance.purchaseState = 1;
        // RestoreTask's background work runs at execute(), its result on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the singleton cleared, getInstance below opens a new database instead of handing
        // back the one from the previous test.
        ZoneDatabase.instance = null;
        db = ZoneDatabase.getInstance(App.appContext);
        ContentValues zone = new ContentValues();
        zone.put("cat_name", "Work");
        zone.put("cat_color", "#2196F3");
        zone.put("blocks_count", "8");
        zone.put("cat_position", "2");
        // insert returns the new row id. With one zone already present, Work is expected to get id
        // 2, and deleteWorkZone relies on that id.
        long work = db.getWritableDatabase().insert("cats_table", null, zone);
        // Zone 1 also gets a row, so the dumps cover items outside the zone that is later deleted.
        addItem(1, "com.example.phone");
        addItem((int) work, "com.example.mail");
        addItem((int) work, "com.example.maps");
    }

    /**
     * The position is the zone's current item count, so items are numbered in the order they are
     * added: in Work, mail gets 0 and maps gets 1. Every value is stored as text.
     */
    private void addItem(int catId, String name) {
        ContentValues item = new ContentValues();
        item.put("type", "app");
        item.put("position", "" + db.countItems(catId));
        item.put("cat_id", "" + catId);
        item.put("name", name);
        item.put("activity", name + ".Main");
        item.put("app_label", name);
        db.getWritableDatabase().insert("items_table", null, item);
    }

    /** Every row of the zones and items tables, in id order. */
    private static String zonesAndItems(SQLiteDatabase sql) {
        // Each column is appended as text followed by '|', with one line per row, so two databases
        // compare equal only when they hold the same rows, with the same values, in the same id
        // order. A null column is written as "null".
        StringBuilder out = new StringBuilder();
        for (String q : new String[]{"SELECT * FROM cats_table ORDER BY cat_id",
                "SELECT * FROM items_table ORDER BY item_id"}) {
            Cursor c = sql.rawQuery(q, null);
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(c.getString(i)).append('|');
                }
                out.append('\n');
            }
            c.close();
        }
        return out.toString();
    }

    /**
     * Does nothing if no button matches; the assertions that follow are what catch a missed click.
     */
    private static void click(Activity activity, String text) {
        clickIn(activity.findViewById(android.R.id.content), text);
    }

    /**
     * Searches depth first for a Button whose text equals the given text exactly. The search stops
     * only when performClick returns true, so a matching button with no click listener is passed
     * over and the search goes on.
     */
    private static boolean clickIn(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks Backup and returns the shared file's address, after checking the share intent. */
    private Uri backup(Activity activity) {
        // The screen must start a chooser that wraps ACTION_SEND. getNextStartedActivity consumes
        // that intent, so later checks see only intents started after this one.
        click(activity, "Backup");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Must be the app's FileProvider authority; backupSharesACopyOfTheZonesAndItems also
        // compares the whole URI.
        assertEquals("com.midarix.zonelauncher.provider", uri.getAuthority());
        return uri;
    }

    /** Picks the backup file in the document picker. */
    private static void pick(Activity activity) {
        // Must follow a Restore click, whose picker intent is the next one started, and a backup,
        // which leaves the file behind.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // A file URI carries a real path, unlike the content URI that refusePathless sends.
        Uri document = Uri.fromFile(new File(activity.getExternalFilesDir(null), "zoneDB"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** Picks a document with no file path behind it, which is refused with a message. */
    private static void refusePathless(Activity activity) {
        click(activity, "Restore");
        // A media-documents URI with no matching row in the test resolver, so no file path can be
        // found for it. The screen must answer with showError's text.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.media.documents/document/document%3A42")));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the given button on the restore confirmation, then idles the main looper.
     * RestoreTask's background part already ran inline, so the idle delivers its result.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the cursor before returning the count, so repeated calls don't leave cursors open.
     */
    private int countZones() {
        Cursor zones = db.queryCategories();
        int count = zones.getCount();
        zones.close();
        return count;
    }

    /**
     * The item delete matches cat_id "2", so it only removes Work's items when twoZones' insert
     * returned id 2.
     */
    private void deleteWorkZone() {
        db.getWritableDatabase().delete("cats_table", "cat_name = ?", new String[]{"Work"});
        db.getWritableDatabase().delete("items_table", "cat_id = ?", new String[]{"2"});
    }

    /**
     * The URI check shows that the shared file is the zoneDB copy. The row dumps show that the
     * copy holds exactly the live zones and items.
     */
    @Test
    public void backupSharesACopyOfTheZonesAndItems() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        Uri uri = backup(activity);

        File copy = new File(activity.getExternalFilesDir(null), "zoneDB");
        assertEquals(FileProvider.getUriForFile(activity, "com.midarix.zonelauncher.provider", copy), uri);
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Two zones must be present, so the equality below isn't passing on empty tables.
        assertEquals(2, countZones());
        assertEquals(zonesAndItems(db.getReadableDatabase()), zonesAndItems(shared));
        shared.close();
    }

    @Test
    public void restoreBringsBackADeletedZoneAndSuccessScreenSetsTheRestartAlarm() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup(activity);
        // Captured after the backup, so the restored database must match this dump row for row.
        String before = zonesAndItems(db.getReadableDatabase());
        deleteWorkZone();
        assertEquals(1, countZones());

        click(activity, "Restore");
        pick(activity);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(before, zonesAndItems(db.getReadableDatabase()));
        // all_apps must hold rows again once the restore is done.
        Cursor apps = db.queryAllApps();
        assertTrue(apps.getCount() > 0);
        apps.close();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestoreSuccess.class.getName(), success.getComponent().getClassName());

        RestoreSuccess restart = Robolectric.buildActivity(RestoreSuccess.class, success).setup().get();
        // The replacement manager allows every permission check, so installing it and the rest of
        // the test still run, but it turns System.exit into a SecurityException that carries the
        // status. The host's manager is put back in finally.
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(restart, "Continue");
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // doesn't swallow it.
            fail("the process did not exit");
        } catch (RuntimeException exit) {
            // The exception can arrive wrapped by the click dispatch, so the loop walks down to
            // the innermost cause, whose message holds the exit status.
            Throwable cause = exit;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertEquals("exit 0", cause.getMessage());
        } finally {
            System.setSecurityManager(host);
        }
        // Before exiting, Continue must have scheduled an RTC alarm whose PendingIntent starts
        // StarterActivity.
        AlarmManager alarms = (AlarmManager) restart.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.midarix.zonelauncher.StarterActivity", start.getComponent().getClassName());
    }

    @Test
    public void cancelledOrPathlessRestoreLeavesTheDatabase() {
        // A refused pathless document and a declined confirmation must both leave the single zone
        // that deleteWorkZone left, and start no success screen.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup(activity);
        deleteWorkZone();
        // refusePathless makes its own Restore click, so the click below opens a second picker for
        // pick.
        refusePathless(activity);

        click(activity, "Restore");
        pick(activity);
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(1, countZones());
        // The chooser and both picker intents were already consumed, so any intent found here
        // would be a success screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twinBackupBacksUpAndRestores() {
        // Granted before setup, so the twin screen hides its permission prompt and its buttons can
        // be clicked.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backup activity = Robolectric.buildActivity(Backup.class).setup().get();
        assertEquals(View.GONE, activity.permissionLayout.getVisibility());
        backup(activity);
        String before = zonesAndItems(db.getReadableDatabase());
        deleteWorkZone();
        // Shows that the deletion changed the dump, so the equality after the restore can only
        // come from the restore.
        assertNotEquals(before, zonesAndItems(db.getReadableDatabase()));

        refusePathless(activity);

        click(activity, "Restore");
        pick(activity);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(before, zonesAndItems(db.getReadableDatabase()));
        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestoreSuccess.class.getName(), success.getComponent().getClassName());
    }
}
