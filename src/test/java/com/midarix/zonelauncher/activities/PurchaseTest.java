/*
 * Drives the app's purchase screens under Robolectric and checks what a reported purchase unlocks.
 * Each test starts from resetBilling, then builds activities and clicks their buttons. The idle
 * helper advances the main looper's simulated clock, and nextStarted reads which activity a screen
 * launched. A purchase exists only after a test calls the testReportPurchase hook of BillingClient
 * or BillingProcessor, and App.instance.purchaseState of 1 marks the unlocked state.
 */
package com.midarix.zonelauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.Buy;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.Unlocked_celebration;

import app.launcher.actions.ZoneDatabase;
import com.midarix.zonelauncher.mainService;
import com.midarix.zonelauncher.MyAccessibilityService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The purchase screens against the billing stand-ins: unpaid nothing unlocks; a purchase that the
 * test reports unlocks the one paid state.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void resetBilling() {
        // Static fields outlive a single test, so singletons and billing hooks left by an earlier
        // test are cleared here; otherwise a purchase or open client from one test would reach the
        // next and unlock screens meant to stay locked.
        ZoneDatabase.instance = null;
        mainService.instance = null;
        MyAccessibilityService.instance = null;
        BillingClient.testReset();
        BillingProcessor.testReset();
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time; idle(0) runs only what is
        // already due, so delayed work needs a positive value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String nextStarted(Activity activity) {
        // Each call takes one intent off the activity's started queue, so a second call gives the
        // following start, and null means nothing more was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens the Buy screen the way the app does: the trigger list's Sorry dialog, unpaid. */
    private static BuyActivity openBuyFromSorryDialog() {
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        // Unpaid, the add button shows the Sorry dialog, and its positive button must lead to
        // BuyActivity or the assert below fails the test.
        list.addButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent buy = shadowOf(list).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
        return Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
    }

    @Test
    public void unpaidBuyScreenCannotStartAndStaysLocked() {
        BuyActivity buy = openBuyFromSorryDialog();
        buy.unlockButton.performClick();
        // With billing unavailable nothing can be bought, so clicking unlock only shows this
        // toast.
        assertEquals("CAN'T START THE PURCHASE PROCESS", ShadowToast.getTextOfLatestToast());
        buy.restoreButton.performClick();
        // Half a second lets any restore check finish; it must leave the state at 0 and start
        // nothing.
        idle(500);
        assertEquals(0, App.instance.purchaseState);
        assertNull(nextStarted(buy));
        ArrayList<View> cantRestore = new ArrayList<>();
        buy.getWindow().getDecorView().findViewsWithText(cantRestore, buy.getString(R.string.cant_restore), View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view shows the cant_restore text, so this also checks that the link
        // is on screen.
        cantRestore.get(0).performClick();
        assertEquals(RestorePurchase.class.getName(), nextStarted(buy));
    }

    @Test
    public void reportedPurchaseIsAcknowledgedAndOpensTheGates() {
        BuyActivity buy = openBuyFromSorryDialog();
        // The hook calls every open client's listener before it returns, so BuyActivity has
        // handled the purchase by now; isAcknowledged is true only if the app acknowledged this
        // token while its client was open.
        Purchase purchase = BillingClient.testReportPurchase("full_version");
        assertTrue(purchase.isAcknowledged());
        assertEquals(1, App.instance.purchaseState);
        assertEquals(Unlocked_celebration.class.getName(), nextStarted(buy));
        assertTrue(buy.isFinishing());
        idle(500);
        assertNull(nextStarted(buy));
        // A second trigger: the trigger list now offers the positions instead of the Sorry dialog.
        TriggerSelectionActivity list = Robolectric.buildActivity(TriggerSelectionActivity.class).setup().get();
        list.addButton.performClick();
        // An AlertDialog has a list view only when built with items, so a non-null one means the
        // position list rather than the Sorry message.
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
        // Icon change: the editor asks for a picture instead of the Sorry dialog.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        idle(0);
        editor.changeIconFab.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).getNextStartedActivity().getAction());
    }

    @Test
    public void ownedPurchaseIsRestoredWhenTheScreenResumes() {
        BillingClient.testReportPurchase("full_version");
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // The purchase was reported before any client existed, so no listener received it; the
        // screen learns of it only from its own query of owned purchases, which has not answered
        // right after setup but has within 400 ms.
        assertEquals(0, App.instance.purchaseState);
        idle(400);
        assertEquals(1, App.instance.purchaseState);
        assertEquals(Unlocked_celebration.class.getName(), nextStarted(buy));
    }

    @Test
    public void celebrationRechecksPurchasesAndOpensTheEditor() {
        BillingClient.testReportPurchase("full_version");
        Unlocked_celebration celebration = Robolectric.buildActivity(Unlocked_celebration.class).setup().get();
        idle(400);
        assertEquals(1, App.instance.purchaseState);
        // Within another 2.5 s of simulated time the celebration opens the editor and finishes.
        idle(2500);
        assertEquals(EditorActivity.class.getName(), nextStarted(celebration));
        assertTrue(celebration.isFinishing());
    }

    @Test
    public void twinBuyCannotStartUnpaidAndOpensTheEditorOnPurchase() {
        Buy buy = Robolectric.buildActivity(Buy.class).setup().get();
        buy.unlockButton.performClick();
        // Buy goes through BillingProcessor, so that hook, not BillingClient's, decides here;
        // unpaid, the button only shows a toast.
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(buy));
        BillingProcessor.testReportPurchase("full_version");
        assertEquals(EditorActivity.class.getName(), nextStarted(buy));
        assertTrue(buy.isFinishing());
    }
}
