/*
 * Exercises the app blacklist end to end under Robolectric. Apps are registered with the shadow
 * package manager as launcher entries. The blacklist screen is reached from settings and its rows
 * are ticked. The stored comma-separated package list is then checked against the overlay
 * service's trigger visibility when the accessibility service sees a window of that package come
 * to the front. The last test checks the other blacklist screen: apps sorted by label, each listed
 * once, and the package stored on a tick.
 */
package com.midarix.zonelauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.BlacklistApps;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.mainService;
import com.midarix.zonelauncher.R;

import app.launcher.actions.ZoneDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    /**
     * The database, overlay service and accessibility service keep static instances, so each test
     * clears them first; otherwise an object built against an earlier test's context would be
     * reused.
     */
    @Before
    public void forgetTheLastTestsInstances() {
        ZoneDatabase.instance = null;
        mainService.instance = null;
        MyAccessibilityService.instance = null;
    }

    /**
     * Registers pkg with one activity, pkg + ".Main", that answers MAIN/LAUNCHER, so queries for
     * launchable apps return it.
     */
    static void installLauncherApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(App.appContext.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // The label is written straight into the package's application info as nonLocalizedLabel,
        // so it loads without any string resource.
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
    }

    /**
     * Feeds the service a window-state-changed event for pkg's ".Main" class, the same activity
     * installLauncherApp registers, as if that app had just come to the foreground.
     */
    static void open(MyAccessibilityService accessibility, String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        accessibility.onAccessibilityEvent(event);
    }

    @Test
    public void twoAppsPutOnTheBlacklistHideTheTriggersThere() {
        installLauncherApp("com.example.bank", "Bank");
        installLauncherApp("com.example.game", "Game");
        installLauncherApp("com.example.mail", "Mail");
        // AsyncTask bodies run inline, so the app list is already loaded when the activity's setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        App.instance.purchaseState = 1;
        // Enables the accessibility service in secure settings, using the "package/class" form
        // Android reads from ENABLED_ACCESSIBILITY_SERVICES.
        Settings.Secure.putInt(App.appContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(App.appContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.midarix.zonelauncher/com.midarix.zonelauncher.MyAccessibilityService");
        SettingsMainPage settings = SettingsMainPageTest.start();
        SettingsMainPageTest.open(settings, "More settings").findPreference("blacklist").performClick();
        // The blacklist screen is built from the intent the preference click fired, so it starts
        // with the same extras a user's tap would give it.
        Intent blacklist = shadowOf(settings).getNextStartedActivity();
        BlacklistAppsActivity activity = Robolectric.buildActivity(BlacklistAppsActivity.class, blacklist).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A RecyclerView creates no child views until it is measured and laid out; 1080x1920
        // leaves room for all four rows, so the loop reaches each of them.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String label = ((TextView) list.getChildAt(i).findViewById(R.id.app_label)).getText().toString();
            // Only Bank and Game are ticked; Mail stays unticked as the app whose triggers must
            // stay visible later.
            if (label.matches("Bank|Game")) list.getChildAt(i).performClick();
            labels.add(label);
        }
        assertEquals(Arrays.asList("Bank", "Game", "Mail", "Zone Launcher"), labels);
        String stored = activity.getSharedPreferences("settings", 0).getString("blacklist", "");
        // Compared as sets because the test does not depend on the order of packages in the stored
        // string.
        assertEquals(new HashSet<>(Arrays.asList("com.example.bank", "com.example.game")),
                new HashSet<>(Arrays.asList(stored.split(","))));

        ShadowSettings.setCanDrawOverlays(true);
        // startCommand(0, 1) passes flags 0 and start id 1, taking the service through
        // onStartCommand as a real start would.
        mainService service = Robolectric.buildService(mainService.class).create().startCommand(0, 1).get();
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // Robolectric's create() does not call onServiceConnected, so it is called by hand before
        // any event is passed in.
        accessibility.onServiceConnected();
        open(accessibility, "com.example.game");
        assertEquals(View.GONE, service.triggerLayouts.get(0).getVisibility());
        // Switching to the unlisted Mail makes the first trigger visible again, so visibility
        // follows every foreground change and not only the first.
        open(accessibility, "com.example.mail");
        assertEquals(View.VISIBLE, service.triggerLayouts.get(0).getVisibility());
    }

    @Test
    public void anAppWhoseNameIsPartOfAListedOneKeepsTheTriggers() {
        // "com.example.ban" is a prefix of the listed "com.example.bank"; the trigger staying
        // visible shows that a package matches only as a whole entry, not as part of one.
        installLauncherApp("com.example.ban", "Ban");
        // The blacklist is written straight into the "settings" preferences, without going through
        // the screen.
        App.instance.getSharedPreferences("settings", 0).edit()
                .putString("blacklist", "com.example.bank,com.example.game").apply();
        ShadowSettings.setCanDrawOverlays(true);
        mainService service = Robolectric.buildService(mainService.class).create().startCommand(0, 1).get();
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        open(accessibility, "com.example.ban");
        assertEquals(View.VISIBLE, service.triggerLayouts.get(0).getVisibility());
    }

    @Test
    public void theTwinListsTheAppsByNameAndATickStoresThePackage() {
        // Labels run opposite to package names (alpha is "Yak", zulu is "Atlas"), so sorting by
        // label can be told apart from sorting by package.
        installLauncherApp("com.example.alpha", "Yak");
        installLauncherApp("com.example.zulu", "Atlas");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask bodies are only collected here, so the load can be held back until after the
        // recreate.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<BlacklistApps> screen = Robolectric.buildActivity(BlacklistApps.class).setup();
        // Turned while the first load still waits: each screen's load lists each app once.
        screen.recreate();
        // Runs the queued loads, from both the first and the recreated screen, then drains the
        // main looper so their results reach the list.
        for (Runnable load : loads) load.run();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.get().recyclerView;
        assertEquals(3, list.getAdapter().getItemCount()); // the two apps and this app's own launcher
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Atlas", ((TextView) list.getChildAt(0).findViewById(R.id.app_label)).getText().toString());
        assertEquals("Yak", ((TextView) list.getChildAt(1).findViewById(R.id.app_label)).getText().toString());
        // Row 1 is "Yak", whose package is com.example.alpha; the stored value is that package,
        // not the label.
        list.getChildAt(1).performClick();
        assertEquals("com.example.alpha", App.instance.getSharedPreferences("settings", 0).getString("blacklist", ""));
    }
}
