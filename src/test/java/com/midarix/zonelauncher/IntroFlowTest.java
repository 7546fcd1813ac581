/*
 * Runs the first-start flow under Robolectric. StarterActivity sends a fresh install into
 * IntroActivity, and once the intro is done it opens the editor and counts runs in the "settings"
 * preferences. The helpers start StarterActivity the way the launcher icon does. They find the
 * visible intro page by matching the pager's position to an IntroFragment's sectionNumber, and
 * they click its buttons while moving the main looper's clock forward after each step, so that
 * page changes and delayed posts settle. The database, service and accessibility singletons are
 * cleared before each test, so no instance from an earlier test carries over.
 */
package com.midarix.zonelauncher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.activities.EditorActivity;

import app.launcher.actions.ZoneDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.intro.IntroFragment;

import java.time.Duration;

/**
 * The start: StarterActivity's two routes and the intro's pages, as the launcher icon runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroFlowTest {

    @Before
    public void forgetTheLastTestsInstances() {
        ZoneDatabase.instance = null;
        mainService.instance = null;
        MyAccessibilityService.instance = null;
    }

    /**
     * The "settings" file, not the default preferences; fresh_install, run_times and
     * triggerPosition are read from here.
     */
    private static SharedPreferences settings() {
        return App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Starts the activity the way the host does and returns the one it starts next. */
    private static Intent start(Intent intent) {
        // StarterActivity only routes, so it must already be finishing; the intent it started is
        // returned for the next step.
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class, intent).setup().get();
        assertTrue(starter.isFinishing());
        return shadowOf(starter).getNextStartedActivity();
    }

    /** The view of the intro page that the pager shows. */
    private static View page(IntroActivity intro) {
        // Moves the clock 500 ms forward so that page transitions and posted work finish before
        // the position is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The pager counts from 0 and sectionNumber from 1, so pager item 2 is section 3.
        int section = intro.viewPager.getCurrentItem() + 1;
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IntroFragment && ((IntroFragment) fragment).sectionNumber == section) {
                return fragment.getView();
            }
        }
        throw new AssertionError("page " + section + " is not shown");
    }

    private static void click(IntroActivity intro, int id) {
        Button button = page(intro).findViewById(id);
        // A click on a hidden button would still run, so visibility is checked first to make such
        // a step fail.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void freshInstallRunsTheIntroPageByPageToTheEditor() throws Exception {
        // Frames follow the clock, so the intro's endless animations run a few frames per step.
        ShadowChoreographer.setPaused(true);
        Intent next = start(new Intent(App.appContext, StarterActivity.class));
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        assertEquals(0, intro.viewPager.getCurrentItem());

        // GET STARTED shows once the installed apps are loaded (an AsyncTask on a real thread).
        for (int i = 0; i < 1000 && page(intro).findViewById(R.id.main_button).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
        }
        click(intro, R.id.main_button);
        assertEquals(1, intro.viewPager.getCurrentItem());

        // On the second page, main_button picks the left hand, which is stored as triggerPosition
        // "left".
        click(intro, R.id.main_button); // left hand
        assertEquals(2, intro.viewPager.getCurrentItem());
        assertEquals("left", settings().getString("triggerPosition", null));

        // The draw permission is granted first; without it, Next stays put, as
        // nextOnThePermissionPageWaitsForDrawOnTop shows.
        ShadowSettings.setCanDrawOverlays(true);
        click(intro, R.id.next_button);
        // The dialog that Next opens when accessibility is missing; its positive button moves the
        // intro on.
        AlertDialog noAccessibility = (AlertDialog) ShadowDialog.getLatestDialog();
        noAccessibility.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // No MIUI permission editor here: the drop-test page, with mainService and the hand guide.
        assertEquals(4, intro.viewPager.getCurrentItem());
        Intent service = null;
        // Drains every started service and keeps the last mainService intent.
        for (Intent started; (started = shadowOf(intro).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(mainService.class.getName())) {
                service = started;
            }
        }
        assertNotNull(service);
        // Robolectric records service starts but doesn't run them, so the service is created and
        // started here from its intent.
        Robolectric.buildService(mainService.class, service).create().startCommand(0, 1);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.hand_wrapper).getVisibility());
        // The text guide shows only after a delay, so the clock is moved one second forward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.text_guide).getVisibility());

        // A drop on mainService's first-launch hint reopens the intro on its last page.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build();
        // callDragEventHandler is hidden; calling it hands the drop straight to the hint view's
        // own listener.
        ReflectionHelpers.callInstanceMethod(View.class, mainService.instance.firstLaunchIcon, "callDragEventHandler",
                ClassParameter.from(DragEvent.class, drop));
        Intent dropTest = shadowOf(intro).getNextStartedActivity();
        // The extra reopens the intro on pager item 5, the last page.
        assertTrue(dropTest.getBooleanExtra("drop_test", false));
        IntroActivity last = Robolectric.buildActivity(IntroActivity.class, dropTest).setup().get();
        assertEquals(5, last.viewPager.getCurrentItem());
        click(last, R.id.main_button); // LET'S GO
        assertFalse(settings().getBoolean("fresh_install", true));
        assertTrue(last.isFinishing());
        next = shadowOf(last).getNextStartedActivity();
        assertEquals(StarterActivity.class.getName(), next.getComponent().getClassName());
        // The relaunch lands on the editor and counts the run.
        assertEquals(EditorActivity.class.getName(), start(next).getComponent().getClassName());
        assertEquals(1, settings().getInt("run_times", 0));
    }

    @Test
    public void laterStartCountsTheRunAndShowsHelperServicesFirstTimeMessage() {
        // commit writes at once, so StarterActivity reads a non-fresh install with 4 runs, which
        // it must raise to 5.
        settings().edit().putBoolean("fresh_install", false).putInt("run_times", 4).commit();
        // Created first so its overlay view exists; the extra then makes StarterActivity show the
        // first-time message on it.
        helperService helper = Robolectric.buildService(helperService.class).create().get();
        View overlay = helper.overlayView;

        Intent next = start(new Intent(App.appContext, StarterActivity.class).putExtra("helperServiceIsRunning", true));
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, settings().getInt("run_times", 0));
        assertEquals(View.VISIBLE, helper.firstTimeMessage.getVisibility());
        assertTrue(overlay.isAttachedToWindow());

        // A click on the message must take the overlay off the window once posted work has run.
        helper.firstTimeMessage.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void nextOnThePermissionPageWaitsForDrawOnTop() {
        ShadowChoreographer.setPaused(true);
        // Coming back from the accessibility settings reopens the permission page.
        PreferenceManager.getDefaultSharedPreferences(App.appContext).edit()
                .putBoolean("coming_from_accessibility", true).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(2, intro.viewPager.getCurrentItem());

        // Without the draw permission, Next must keep the pager on item 2, show the toast and open
        // no dialog.
        click(intro, R.id.next_button);
        assertEquals(2, intro.viewPager.getCurrentItem());
        assertEquals("Please accept the Draw permission first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
