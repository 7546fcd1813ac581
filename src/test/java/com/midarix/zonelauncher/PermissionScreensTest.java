/*
 * Robolectric tests for the accessibility consent flow, the force-stopped alert, several older
 * permission screens, and the redirect taken when a shortcut action runs while the accessibility
 * service is off. Each test builds activities with Robolectric and checks two things: the intents
 * those activities start, read back through shadowOf, and the flags they write to the "settings"
 * shared preferences. The reset in @Before runs before every test, so each one starts with no
 * database, overlay service or accessibility service instance.
 */
package com.midarix.zonelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import com.midarix.zonelauncher.activities.AccessibilityActivity;
import com.midarix.zonelauncher.activities.ForceStoppedAlert;
import com.midarix.zonelauncher.activities.IntroWizardActivity;
import com.midarix.zonelauncher.ui.intro.ProminentDisclosureActivity;

import app.launcher.actions.ShortcutActions;
import app.launcher.actions.ZoneDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The accessibility consent and status screens, the force-stopped alert, and the twins.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    /**
     * Static instance fields keep whatever an earlier test created; clearing them lets the last
     * test find the accessibility service off.
     */
    @Before
    public void forgetTheLastTestsInstances() {
        ZoneDatabase.instance = null;
        mainService.instance = null;
        MyAccessibilityService.instance = null;
    }

    @Test
    public void accessibilityScreenShowsTheDisclosureFirst() {
        // Built with no prior consent, the activity finishes during setup and forwards to the
        // disclosure screen; that forwarded intent is reused to build the consent screen.
        AccessibilityActivity first = Robolectric.buildActivity(AccessibilityActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent disclosure = shadowOf(first).getNextStartedActivity();
        assertEquals(ProminentDisclosureActivity.class.getName(), disclosure.getComponent().getClassName());

        ProminentDisclosureActivity consent = Robolectric.buildActivity(ProminentDisclosureActivity.class, disclosure).setup().get();
        // One click on agree both stores "disclosure_agreed" and starts the system accessibility
        // settings, so the test checks the preference and the started action.
        consent.agreeButton.performClick();
        assertTrue(App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("disclosure_agreed", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(consent).getNextStartedActivity().getAction());

        // Enabled in the system settings, the status screen says so.
        Settings.Secure.putInt(App.appContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled list uses the "package/ServiceClass" component form; both this entry and
        // ACCESSIBILITY_ENABLED are set before the status screen is built, and with them it stays
        // open and reports the enabled state.
        Settings.Secure.putString(App.appContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                App.appContext.getPackageName() + "/" + MyAccessibilityService.class.getName());
        AccessibilityActivity status = Robolectric.buildActivity(AccessibilityActivity.class).setup().get();
        assertFalse(status.isFinishing());
        assertEquals("STATUS: ENABLED", status.statusText.getText().toString());
    }

    @Test
    public void forceStoppedAlertOffersItsWaysOutAndNeverAgain() {
        ForceStoppedAlert alert = Robolectric.buildActivity(ForceStoppedAlert.class).setup().get();
        // The battery request is addressed to this app with a "package:<name>" data URI, which the
        // next assertion checks exactly.
        alert.batteryButton.performClick();
        Intent battery = shadowOf(alert).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + alert.getPackageName(), battery.getDataString());
        alert.accessButton.performClick();
        assertEquals(AccessibilityActivity.class.getName(),
                shadowOf(alert).getNextStartedActivity().getComponent().getClassName());

        // The kill button both persists "stop_force_stop_window" as true and finishes the alert;
        // both effects are asserted.
        alert.killButton.performClick();
        assertTrue(App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("stop_force_stop_window", false));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void twinsOpenWithoutACrash() {
        // Each older screen is set up and given one interaction; a crash in setup fails the test,
        // and each switch must start its matching system settings action.
        AccessibilityPermission permission = Robolectric.buildActivity(AccessibilityPermission.class).setup().get();
        permission.accessSwitch.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(permission).getNextStartedActivity().getAction());

        IntroWizardActivity wizard = Robolectric.buildActivity(IntroWizardActivity.class).setup().get();
        // The wizard and MainActivity must both build a pager with six pages.
        assertEquals(6, wizard.viewPager.getAdapter().getCount());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());

        checkPermissions overlay = Robolectric.buildActivity(checkPermissions.class).setup().get();
        overlay.drawSwitch.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(overlay).getNextStartedActivity().getAction());
        Troubleshooting troubleshooting = Robolectric.buildActivity(Troubleshooting.class).setup().get();
        assertFalse(troubleshooting.isFinishing());
    }

    @Test
    public void anActionNeedingTheServiceWhileItIsOffOpensAccessibilityPermission() {
        // Because @Before cleared MyAccessibilityService.instance, the "home" action finds no
        // running service and starts AccessibilityPermission from the application context, which
        // is why the intent is read from shadowOf(App.instance).
        ShortcutActions.performAction("home", App.instance);
        assertEquals(AccessibilityPermission.class.getName(),
                shadowOf(App.instance).getNextStartedActivity().getComponent().getClassName());
    }
}
