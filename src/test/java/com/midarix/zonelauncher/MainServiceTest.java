/*
 * Runs mainService under Robolectric against a database opened again for each test. Zones, items,
 * triggers and apps are written straight into its tables, or registered with the package manager,
 * before the service starts. Interaction follows the platform's path: a touch on the trigger opens
 * the panel, and drag events go to the views' own handlers through the hidden
 * callDragEventHandler, after which the main looper is idled so that posted work runs. Results are
 * read from the service's and adapter's fields, including static ones, from the activities and
 * services the shadow application records as started, and from the shadows of the alarm, camera,
 * accessibility and usage services.
 */
package com.midarix.zonelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.os.Looper;
import android.content.res.Configuration;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.activities.EditorActivity;
import com.midarix.zonelauncher.activities.FloatingActivity;
import java.io.ByteArrayOutputStream;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.launcher.actions.LaunchItemAdapter;
import app.launcher.actions.ShortcutActions;
import app.launcher.actions.ZoneDatabase;

/**
 * The overlay service started as the app starts it, with zones, items and triggers in the
 * database and apps known to the package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private Application app;
    private ZoneDatabase db;

    /**
     * The old database is closed before the singleton is dropped, so its handle doesn't stay open.
     * allApps is cleared so the service builds its app list again. Overlays are allowed and
     * AsyncTask work runs inline, so the service's loads finish within start().
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        if (ZoneDatabase.instance != null) {
            ZoneDatabase.instance.close();
        }
        ZoneDatabase.instance = null;
        db = ZoneDatabase.getInstance(app);
        mainService.allApps = null;
        MyAccessibilityService.instance = null;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private mainService start() {
        // Creates the service and delivers one start command with flags 0 and start id 1; the idle
        // that follows runs whatever the start posted.
        mainService service = Robolectric.buildService(mainService.class).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The varargs alternate column and value, so "position","0" sets position to "0". An odd count
     * would throw at pairs[i + 1]. The row id is returned, or -1 if the insert fails.
     */
    private long insert(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return db.getWritableDatabase().insert(table, null, values);
    }

    private long item(int catId, int position, String type, String name, String activity, String label) {
        return insert("items_table", "cat_id", "" + catId, "position", "" + position, "type", type,
                "name", name, "activity", activity, "app_label", label);
    }

    /**
     * Registers pkg + ".Main", the activity name that item rows use, so a launch of that component
     * resolves.
     */
    private void knownApp(String pkg) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
    }

    /** Delivers one drag event to a view's own listener, as the platform does during a drag. */
    private static void drag(View view, int action) {
        // The event carries only its action; the idle afterwards runs whatever the handler posted.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).build();
        ReflectionHelpers.callInstanceMethod(View.class, view, "callDragEventHandler",
                ClassParameter.from(DragEvent.class, event));
        idle();
    }

    /** Touches the trigger, which opens the panel on its zone. */
    private static void touchTrigger(mainService service) {
        // A single ACTION_DOWN at time 0 and position (0,0) is enough to open the panel.
        service.movableTrigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    private static View gridItem(int position) {
        // Null if that position hasn't been laid out, which the assertion reports instead of a
        // later NullPointerException.
        RecyclerView.ViewHolder holder = mainService.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void runsInForegroundWithOneWindowPerEnabledTrigger() {
        // Two trigger rows, the first with trigger_enabled "0" and the second with "1"; each row's
        // position, length, thickness and offset shape its window.
        insert("triggers_table", "trigger_position", "left", "trigger_length", "0.3", "trigger_thickness", "40",
                "trigger_offset", "0.2", "trigger_target", "1", "trigger_enabled", "0");
        insert("triggers_table", "trigger_position", "bottom", "trigger_length", "0.5", "trigger_thickness", "30",
                "trigger_offset", "0.25", "trigger_target", "1", "trigger_enabled", "1");
        mainService service = start();

        // The foreground notification's tap must open the editor.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(EditorActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(2, service.triggerViews.size());
        for (View trigger : service.triggerViews) {
            assertTrue(trigger.isAttachedToWindow());
        }
        // The second trigger's window height must be 30, the bottom row's trigger_thickness.
        assertEquals(service.triggerLayoutParamsA.get(1).height, 30);

        // onTaskRemoved must leave an alarm whose PendingIntent starts mainService again.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent restart = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertTrue(shadowOf(restart).isServiceIntent());
        assertEquals(mainService.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dragOverAZoneButtonFillsTheGridWithItsItems() {
        // An 8-block Work zone with items at positions 0 and 3, so blocks 1 and 2 stay empty.
        int work = (int) insert("cats_table", "cat_name", "Work", "cat_color", "#2196F3", "blocks_count", "8",
                "cat_position", "2");
        item(work, 0, "app", "com.example.mail", "com.example.mail.Main", "Mail");
        item(work, 3, "app", "com.example.maps", "com.example.maps.Main", "Maps");
        mainService service = start();

        touchTrigger(service);
        assertEquals(View.VISIBLE, service.mainView.getVisibility());
        assertTrue(service.dragInProgress);
        // Before any zone is entered, the grid is expected to show 16 blocks for zone 1.
        assertEquals(16, mainService.appAdapter.getItemCount());

        // Child 1 of the zone bar is expected to be Work's button, with zone 1's at child 0;
        // entering it switches the grid.
        drag(mainService.categoriesLayout.getChildAt(1), DragEvent.ACTION_DRAG_ENTERED);
        assertEquals(work, mainService.currentCategoryId);
        // The grid size follows Work's blocks_count of 8, and items keep their positions, so Maps
        // sits at index 3.
        assertEquals(8, mainService.appAdapter.getItemCount());
        assertEquals("Mail", LaunchItemAdapter.items.get(0).label);
        assertEquals("Maps", LaunchItemAdapter.items.get(3).label);
        assertEquals(View.VISIBLE, service.categoryNameWrapper.getVisibility());
        assertEquals("Work", service.categoryNameText.getText().toString());
    }

    @Test
    public void dropOnAnAppStartsIt() {
        // Without the registered activity, the launch below wouldn't resolve to a component.
        knownApp("com.example.maps");
        item(1, 0, "app", "com.example.maps", "com.example.maps.Main", "Maps");
        mainService service = start();
        touchTrigger(service);

        drag(gridItem(0), DragEvent.ACTION_DROP);
        Intent started = nextStarted();
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), started.getComponent());
        assertEquals(View.GONE, service.mainView.getVisibility());
    }

    @Test
    public void dropOnAnActionRunsItThroughTheAccessibilityService() {
        // The "home" action is run through the accessibility service, so onServiceConnected is
        // called first to make that service available.
        item(1, 0, "action", "home", "", "");
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        mainService service = start();
        touchTrigger(service);

        drag(gridItem(0), DragEvent.ACTION_DROP);
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME,
                (int) shadowOf(accessibility).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void aBlockReboundFromAPlainActionToOneWithItsOwnIconHidesTheActionImage() {
        item(1, 0, "action", "home", "", "");
        mainService service = start();
        touchTrigger(service);
        // A plain action block shows the action image.
        LaunchItemAdapter.ItemViewHolder holder = (LaunchItemAdapter.ItemViewHolder)
                mainService.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, holder.actionIcon.getVisibility());

        // A 4x4 PNG, Base64-encoded, is set as the block's own icon; the rebind must then hide the
        // action image instead of keeping the earlier state.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 90, png);
        LaunchItemAdapter.items.get(0).icon = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        mainService.appAdapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.actionIcon.getVisibility());
    }

    @Test
    public void dropOnAFolderOpensItsApps() {
        // The folder block sits at position 2 in zone 1. Its two apps are linked by folder_id, not
        // cat_id, so they stay out of the grid and appear in the folder screen.
        long folder = item(1, 2, "action", "folder", "", "Tools");
        insert("items_table", "folder_id", "" + folder, "position", "0", "type", "app",
                "name", "com.example.mail", "activity", "com.example.mail.Main", "app_label", "Mail");
        insert("items_table", "folder_id", "" + folder, "position", "1", "type", "app",
                "name", "com.example.maps", "activity", "com.example.maps.Main", "app_label", "Maps");
        mainService service = start();
        touchTrigger(service);

        drag(gridItem(2), DragEvent.ACTION_DROP);
        Intent started = nextStarted();
        assertEquals(FloatingActivity.class.getName(), started.getComponent().getClassName());
        FloatingActivity folderScreen = Robolectric.buildActivity(FloatingActivity.class, started).setup().get();
        // Both folder apps are listed in position order, so Maps at position 1 comes second.
        assertEquals(2, folderScreen.recyclerView.getAdapter().getItemCount());
        assertEquals("Maps", FloatingActivity.folderApps.get(1).label);
    }

    @Test
    public void dropOnEditOpensTheEditorOnTheCurrentZone() {
        int work = (int) insert("cats_table", "cat_name", "Work", "cat_color", "#2196F3", "blocks_count", "8",
                "cat_position", "2");
        mainService service = start();
        touchTrigger(service);
        drag(mainService.categoriesLayout.getChildAt(1), DragEvent.ACTION_DRAG_ENTERED);

        // The drop comes after Work was entered, so the editor must receive Work's id as cat_id.
        drag(service.editButton, DragEvent.ACTION_DROP);
        Intent started = nextStarted();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(work, started.getIntExtra("cat_id", -1));
    }

    @Test
    public void aLetterShowsOnlyTheAppsThatStartWithIt() {
        // Three apps in all_apps. 'M' - 'A' is 12, the child index of M in the letter bar. Camera
        // is left out, and both "mail" and "Maps" match regardless of case. In a plain character
        // sort "Maps" would come first ('M' is 77, 'm' is 109), but "mail" is expected first.
        db.addApp("com.example.maps", "com.example.maps.Main", "Maps");
        db.addApp("com.example.camera", "com.example.camera.Main", "Camera");
        db.addApp("com.example.mail", "com.example.mail.Main", "mail");
        mainService service = start();
        touchTrigger(service);

        drag(mainService.lettersLayout.getChildAt('M' - 'A'), DragEvent.ACTION_DRAG_ENTERED);
        assertEquals(2, mainService.appAdapter.getItemCount());
        assertEquals("mail", LaunchItemAdapter.items.get(0).label);
        assertEquals("Maps", LaunchItemAdapter.items.get(1).label);
        assertEquals("M", service.letterTitleText.getText().toString());
    }

    /** Hands a package broadcast to each receiver that the manifest declares for it, as the system does. */
    private void packageBroadcast(String action, String pkg) throws Exception {
        // A package: URI, as the system sends it. Every receiver the manifest declares for the
        // action is built through its no-argument constructor and handed the intent directly.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) ReflectionHelpers.callConstructor(Class.forName(receiver.activityInfo.name))).onReceive(app, intent);
        }
    }

    /** Does the host's part of the receiver's restart: stops the service, then starts what it asked for. */
    private ServiceController<mainService> restarted(ServiceController<mainService> running) {
        // The receiver's stop is delayed, so the clock moves 500 ms before the stop request is
        // checked. The old controller is then destroyed, and the new service is built from the
        // start intent that was asked for, with start id 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(mainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<mainService> next = Robolectric.buildService(mainService.class, start).create().startCommand(0, 2);
        idle();
        return next;
    }

    /**
     * Opens the panel and enters one letter; for 'N' that is child 13. The grid's item count is
     * returned.
     */
    private static int appsUnderLetter(mainService service, char letter) {
        touchTrigger(service);
        drag(mainService.lettersLayout.getChildAt(letter - 'A'), DragEvent.ACTION_DRAG_ENTERED);
        return mainService.appAdapter.getItemCount();
    }

    @Test
    public void anAppInstalledOrRemovedWhileRunningReachesItsLetterAfterTheRestart() throws Exception {
        ServiceController<mainService> service = Robolectric.buildService(mainService.class).create().startCommand(0, 1);
        idle();
        // ActivityManager now reports mainService as running, the state in which a package
        // broadcast leads to the restart.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, mainService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ActivityInfo notes = new ActivityInfo();
        notes.packageName = "com.example.notes";
        notes.name = "com.example.notes.Main";
        notes.nonLocalizedLabel = "Notes";
        // A launcher activity for the new package, so the launcher-intent query finds it and its
        // label "Notes" reaches all_apps after the restart.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(notes.packageName, notes.name),
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        service = restarted(service);
        Cursor rows = db.getReadableDatabase().query("all_apps", null, "name = ?", new String[]{"com.example.notes"}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals(1, appsUnderLetter(service.get(), 'N'));
        assertEquals("Notes", LaunchItemAdapter.items.get(0).label);

        // The package is removed before the broadcast, so the reload after the restart no longer
        // finds it and N must show nothing.
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        service = restarted(service);
        assertEquals(0, appsUnderLetter(service.get(), 'N'));
    }

    @Test
    public void oneHandPanelIsDimmedByTheSmallHandDimSetting() {
        // apply updates the in-memory preferences at once, so the service sees them at start. A
        // dim of 40 becomes an alpha of 0.4.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("small_hand", true).putInt("small_hand_dim", 40).apply();
        mainService service = start();

        assertEquals(View.VISIBLE, service.smallHandBackground.getVisibility());
        assertEquals(0.4f, service.smallHandBackground.getAlpha(), 0.001f);
        // In one-hand mode the panel must be narrower than the window.
        assertFalse(service.insideHideMeLayout.getLayoutParams().width == service.windowWidth);
    }

    @Test
    public void theTorchActionSwitchesEveryFlashCameraTogether() {
        // Two cameras with a flash; the torch action must switch both on together, then both off
        // together.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(cameras).addCamera(id, characteristics);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        start();

        ShortcutActions.performAction("torch", app);
        assertTrue(shadowOf(cameras).getTorchMode("0") && shadowOf(cameras).getTorchMode("1"));
        ShortcutActions.performAction("torch", app);
        assertFalse(shadowOf(cameras).getTorchMode("0") || shadowOf(cameras).getTorchMode("1"));
    }

    @Test
    public void aRotationReLaysTheTriggersAndHidesThemWhenLandscapeIsDisabled() {
        // With landscape disabled, a turn to 90 degrees must move the triggers onto their
        // landscape layout params and hide them once 300 ms have passed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("landscape_disabled", true).apply();
        mainService service = start();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        service.onConfigurationChanged(new Configuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.landscape);
        assertTrue(service.triggerLayoutParamsB.get(0) == service.movableTrigger.getLayoutParams());
        assertEquals(View.GONE, service.triggerViews.get(0).getVisibility());
    }

    @Test
    public void scrollAreaShowsForALongZoneAndBackClosesThePanel() {
        // Zone 1 gets 60 blocks, more than one screen, so the primary scroll area must be fully
        // shown and the secondary one hidden.
        db.setBlocksCount(1, 60);
        mainService service = start();
        touchTrigger(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, mainService.primaryScrollArea.getAlpha(), 0f);
        assertEquals(0f, mainService.secondaryScrollArea.getAlpha(), 0f);

        // A back key on the panel's window must close the panel.
        service.hideMeLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, service.mainView.getVisibility());
    }

    @Test
    public void theOneHandResizeScreenSavesThePanelAndRestartsTheService() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("small_hand", true).apply();
        mainService service = start();
        SmallHandResize screen = Robolectric.buildActivity(SmallHandResize.class).setup().get();
        idle();
        // The panel is set to half the screen width. Save must store the laid-out width divided by
        // screenWidth in "settings": on a 320 px screen that is 160 / 320 = 0.5. The running
        // service's panel becomes round(windowWidth * 0.5).
        screen.smallScreenLayout.getLayoutParams().width = screen.screenWidth / 2;
        screen.smallScreenLayout.requestLayout();
        idle();

        ((Button) screen.findViewById(R.id.save_button)).performClick();
        float width = app.getSharedPreferences("settings", 0).getFloat("small_window_width", -1);
        assertEquals((float) screen.smallScreenLayout.getWidth() / screen.screenWidth, width, 0.001f);
        assertEquals(0.5f, width, 0.01f);
        assertTrue(screen.isFinishing());
        assertEquals(Math.round(service.windowWidth * width), service.insideHideMeLayout.getLayoutParams().width);
    }

    @Test
    public void theContextMenuActionShowsTheLastAppWhoseInfoButtonOpensItsDetails() {
        knownApp("com.example.maps");
        // A resumed event for Maps at the current time makes it the last app used, and
        // helperService is reported as running so the action can use its context menu.
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.maps")
                .setClass("com.example.maps.Main").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        helperService helper = Robolectric.buildService(helperService.class).create().get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, helperService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        ShortcutActions.performAction("context_menu", app);
        // The menu shows after a delay, so the clock is moved 1.1 s forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, helper.contextMenu.getVisibility());
        // Clears earlier starts, so the next started activity can only come from the close button.
        shadowOf(app).clearNextStartedActivities();

        helper.closeButton.performClick();
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.example.maps", started.getDataString());
    }

}
