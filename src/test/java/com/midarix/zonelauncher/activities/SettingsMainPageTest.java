/*
 * Drives SettingsMainPage under Robolectric the way a user reaches it. Each test opens it from the
 * editor's settings button, walks the header to a sub-page by title, then clicks preferences or
 * picks list values through their real dialogs. Results are read from started activities, toasts,
 * the default SharedPreferences, or the mainService that settings restart. All helpers share the
 * main looper's simulated clock, so a step that posts work needs idle before its effect is read.
 * Paid cases set App.instance.purchaseState to 1 before start, while the others leave it as the
 * app sets it.
 */
package com.midarix.zonelauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.karumi.dexter.DexterActivity;
import app.launcher.actions.ZoneDatabase;
import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.SmallHandResize;
import com.midarix.zonelauncher.customViews.CustomColorPreference;
import com.midarix.zonelauncher.mainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainPageTest {

    static SharedPreferences prefs() {
        // The same default SharedPreferences that the settings pages write, so a test can seed
        // values before start and read them after a choice.
        return PreferenceManager.getDefaultSharedPreferences(App.appContext);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static PreferenceFragmentCompat page(SettingsMainPage activity) {
        // idle(0) first lets a pending fragment transaction commit; the result is whatever
        // fragment now fills R.id.settings, the header or a sub-page.
        idle(0);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static PreferenceFragmentCompat open(SettingsMainPage activity, String title) {
        PreferenceScreen header = page(activity).getPreferenceScreen();
        // Every header entry with a matching title is clicked; a title that matches nothing leaves
        // the header shown, so the caller's page checks fail rather than this loop.
        for (int i = 0; i < header.getPreferenceCount(); i++) {
            if (title.equals(header.getPreference(i).getTitle().toString())) header.getPreference(i).performClick();
        }
        return page(activity);
    }

    static DialogFragment dialog(PreferenceFragmentCompat page) {
        // The tag androidx.preference gives its preference dialog fragment; null means a click
        // opened no dialog, which the locked-entry test relies on.
        return (DialogFragment) page.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    /** Clicks a list entry and picks a value in its dialog, as the user does. */
    static void choose(PreferenceFragmentCompat page, String key, String value) {
        ListPreference list = page.findPreference(key);
        list.performClick();
        idle(0);
        ListView items = ((AlertDialog) dialog(page).getDialog()).getListView();
        // The dialog lists entries in entry-value order, so the value's index is also its row; a
        // value not in the list gives -1.
        int index = list.findIndexOfValue(value);
        items.performItemClick(null, index, index);
        // Lets the dialog close and the preference's change listener run before the caller reads
        // its effects.
        idle(0);
    }

    /**
     * With image access granted, opening Themes and backgrounds starts no permission request; the
     * denial test revokes it itself.
     */
    @Before
    public void grantImageAccess() {
        // Dexter keeps one request at a time in a static, so only the permission test leaves it asking.
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Settings as the editor's settings button opens them. */
    static ActivityController<SettingsMainPage> fromEditor() {
        // Cleared so the editor builds its database afresh instead of reusing one from an earlier
        // test.
        ZoneDatabase.instance = null;
        // AsyncTasks now run inline when executed, so the editor's background work finishes during
        // setup and idle(0) delivers what it posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        idle(0);
        editor.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        // Other activities the editor started first are skipped; if Settings never comes up, the
        // queue runs dry, intent becomes null and the loop ends in a NullPointerException.
        while (!SettingsMainPage.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(editor).getNextStartedActivity();
        }
        // The controller is returned rather than the activity, so a test can fetch the activity
        // again after it is recreated.
        return Robolectric.buildActivity(SettingsMainPage.class, intent).setup();
    }

    static SettingsMainPage start() {
        return fromEditor().get();
    }

    @Test
    public void eachPageOpensFromTheHeader() {
        SettingsMainPage activity = start();
        String[] titles = {"General appearance", "Themes and backgrounds", "Icons appearance", "Ring", "Alphabet index",
                "Triggers", "Vibration", "One hand", "More settings", "Troubleshooting"};
        for (String title : titles) {
            PreferenceFragmentCompat page = open(activity, title);
            // A title that matched nothing would leave the header fragment here.
            assertFalse(title, page instanceof SettingsMainPage.HeaderFragment);
            assertEquals(title, activity.getTitle().toString());
            if (title.equals("Triggers")) {
                page.findPreference("trigger_list").performClick();
                assertEquals(TriggerSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            if (title.equals("One hand")) {
                page.findPreference("small_hand_resize").performClick();
                assertEquals(SmallHandResize.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // Back from a sub-page returns to the header, ready for the next title.
            activity.onBackPressed();
        }
        page(activity).findPreference("unlock").performClick();
        assertEquals(BuyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        // Back from the header leaves settings for the editor and finishes the activity.
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidLockedEntriesChangeNothingAndSayWhy() {
        // Seeded before start, so Themes and backgrounds opens with the custom-image type already
        // chosen.
        prefs().edit().putString("background_type", "custom_image").apply();
        SettingsMainPage activity = start();
        PreferenceFragmentCompat icons = open(activity, "Icons appearance");
        icons.findPreference("icons_size").performClick();
        idle(0);
        // No preference dialog plus the toast show that the locked size entry changed nothing.
        assertNull(dialog(icons));
        assertEquals("Only available in FULL version", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // Cleared so the next check cannot pass on the first toast.
        ShadowToast.reset();
        open(activity, "Themes and backgrounds").findPreference("select_image").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Only available in FULL version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedImageIsStoredAsTheBackground() throws Exception {
        App.instance.purchaseState = 1;
        SettingsMainPage activity = start();
        PreferenceFragmentCompat themes = open(activity, "Themes and backgrounds");
        choose(themes, "background_type", "custom_image");
        themes.findPreference("select_image").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG encoded in memory is served at the content Uri below as the picked
        // picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // Delivering RESULT_OK with that Uri makes the page read the stream, write bg.jpg in the
        // files dir and store a non-empty customID.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(new File(activity.getFilesDir(), "bg.jpg").length() > 0);
        assertNotEquals("", prefs().getString("customID", ""));
    }

    /** mainService runs and may draw over other apps, so a change restarts it. */
    static void serviceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(App.appContext, mainService.class);
        shadowOf((ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The service as the settings screen starts it again. */
    static mainService restarted() {
        // Fails unless settings stopped mainService first; the next started-service intent then
        // builds a new service through onCreate and onStartCommand, and idle(0) runs the work it
        // posts.
        assertEquals(mainService.class.getName(), shadowOf(App.instance).getNextStoppedService().getComponent().getClassName());
        Intent intent = shadowOf(App.instance).getNextStartedService();
        mainService service = Robolectric.buildService(mainService.class, intent).create().startCommand(0, 1).get();
        idle(0);
        return service;
    }

    @Test
    public void aChangeRestartsTheServiceOneSecondAfterTheLastAndTheServiceShowsIt() {
        App.instance.purchaseState = 1;
        serviceRunning();
        SettingsMainPage activity = start();
        choose(open(activity, "Icons appearance"), "grid_position", "top");
        activity.onBackPressed();
        // grid_position changed at 0 ms; the background change about 600 ms later restarts the
        // one-second wait, so the restart lands near 1600 ms, not 1000.
        idle(600);
        PreferenceFragmentCompat themes = open(activity, "Themes and backgrounds");
        choose(themes, "background_type", "solid_color");
        ((CustomColorPreference) themes.findPreference("background_color")).onColorSelected(0, 0xFF336699);
        shadowOf(App.instance).clearStartedServices(); // the binding of onResume
        // 900 ms after the last change nothing has been stopped; the next 100 ms reach the full
        // second and the restart happens.
        idle(900);
        assertNull(shadowOf(App.instance).getNextStoppedService());
        idle(100);
        mainService service = restarted();
        // -1 is RelativeLayout.TRUE, so the top grid position aligns the list with its parent's
        // top.
        assertEquals(-1, ((RelativeLayout.LayoutParams) mainService.recyclerView.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // The colour passed to onColorSelected is what the restarted service paints behind its
        // content.
        assertEquals(0xFF336699, ((ColorDrawable) service.backgroundView.getBackground()).getColor());
    }

    @Test
    public void aNewThemeClearsTheColoursAndRedrawsThePage() {
        // Opacity 40 and custom colours are seeded so that the theme change has something to
        // reset.
        prefs().edit().putInt("bg_opacity", 40).putInt("background_color", 0xFF123456).putInt("ring_color", 0xFF654321).apply();
        serviceRunning();
        ActivityController<SettingsMainPage> controller = fromEditor();
        SettingsMainPage light = controller.get();
        choose(open(light, "Themes and backgrounds"), "theme", "dark");
        // Within 300 ms the theme change has set opacity back to 100 and removed the custom
        // background and ring colours.
        idle(300);
        assertEquals(100, prefs().getInt("bg_opacity", 0));
        assertFalse(prefs().contains("background_color"));
        assertFalse(prefs().contains("ring_color"));
        // The controller now holds the activity recreated for the new theme; the light one is
        // destroyed and the dark one reopens on Themes and backgrounds.
        SettingsMainPage dark = controller.get();
        assertTrue(light.isDestroyed());
        assertEquals((long) R.style.Dark_AppTheme, (long) shadowOf(dark).callGetThemeResId());
        assertTrue(page(dark) instanceof SettingsMainPage.ThemesAndBackgrounds);
        // After another second the one-second restart wait has passed and the new service reads
        // the dark theme.
        idle(1000);
        assertTrue(restarted().darkTheme);
    }

    @Test
    public void installedIconPacksAreOffered() {
        // A package with an activity answering org.adw.launcher.THEMES and a label is what the
        // page lists as an icon pack.
        ComponentName theme = new ComponentName("com.example.icons", "com.example.icons.Theme");
        shadowOf(App.appContext.getPackageManager()).addActivityIfNotPresent(theme);
        shadowOf(App.appContext.getPackageManager()).addIntentFilterForActivity(theme, new IntentFilter("org.adw.launcher.THEMES"));
        shadowOf(App.appContext.getPackageManager()).getInternalMutablePackageInfo("com.example.icons").applicationInfo.nonLocalizedLabel = "Neon icons";
        ListPreference packs = open(start(), "Icons appearance").findPreference("iconsPackPreference");
        // System default comes first, and each found pack adds its label as an entry and its
        // package name as the value.
        assertEquals("[System default, Neon icons]", Arrays.toString(packs.getEntries()));
        assertEquals("[system_default, com.example.icons]", Arrays.toString(packs.getEntryValues()));
    }

    @Test
    public void imageAccessDeniedOffersToAskAgainAndGrantedLetsTheBackgroundBeChosen() {
        shadowOf(App.instance).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PreferenceFragmentCompat themes = open(start(), "Themes and backgrounds");
        // Denied, opening Themes starts Dexter's request activity, which is built here so the
        // request can be answered.
        Intent ask = shadowOf(App.instance).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        // The request is answered as denied; 42 is only the request code passed through.
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        // Denial disables the background type and shows enable_permissions; once access is
        // granted, clicking that entry re-enables the type and hides itself.
        assertFalse(themes.findPreference("background_type").isEnabled());
        assertTrue(themes.findPreference("enable_permissions").isVisible());
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        themes.findPreference("enable_permissions").performClick();
        assertTrue(themes.findPreference("background_type").isEnabled());
        assertFalse(themes.findPreference("enable_permissions").isVisible());
    }

    @Test
    public void paidMoreSettingsOpenBackupBatteryNotificationsAndLinks() {
        App.instance.purchaseState = 1;
        SettingsMainPage activity = start();
        PreferenceFragmentCompat more = open(activity, "More settings");
        more.findPreference("backup").performClick();
        assertEquals(BackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        more.findPreference("disable_battery_optimization").performClick();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The data Uri names the app's own package.
        assertEquals("package:com.midarix.zonelauncher", battery.getDataString());
        more.findPreference("hide_ongoing_notification").performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        more.findPreference("telegram").performClick();
        assertEquals("http://www.t.me/examplechannel", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hiddenIndexAndZonesListsHideThemInTheService() {
        serviceRunning();
        SettingsMainPage activity = start();
        choose(open(activity, "Alphabet index"), "alphabet_index_visibility", "hidden");
        activity.onBackPressed();
        choose(open(activity, "General appearance"), "zones_visibility_mode", "hidden");
        shadowOf(App.instance).clearStartedServices(); // the binding of onResume
        // Both choices fall inside one second-long wait, so a single restart applies them.
        idle(1000);
        mainService service = restarted();
        // lettersIndexWrapper is read from the new instance, while categoriesLayout is a static
        // field of mainService.
        assertEquals(View.GONE, service.lettersIndexWrapper.getVisibility());
        assertEquals(View.GONE, mainService.categoriesLayout.getVisibility());
    }

    @Test
    public void unpaidBackupAndBlacklistStayClosedAndSayWhy() {
        PreferenceFragmentCompat more = open(start(), "More settings");
        for (String key : new String[]{"backup", "blacklist"}) {
            // Reset for each key so each toast check sees only that key's click.
            ShadowToast.reset();
            more.findPreference(key).performClick();
            assertNull(key, shadowOf(more.requireActivity()).getNextStartedActivity());
            assertEquals("Only available in FULL version", ShadowToast.getTextOfLatestToast());
        }
    }
}
