/*
 * Builds a plain-text send intent that carries the store URL for the package in pendingText. It
 * shows it through the system chooser and then has the helper service drop its overlay and
 * restart.
 */
package app.launcher.actions;

import android.content.Intent;
import android.view.View;

import com.midarix.zonelauncher.helperService;

/**
 * Context menu "share": shares the store link of the app in pendingText and closes the menu.
 */
public class ShareClickListener implements View.OnClickListener {
    public helperService service;

    public ShareClickListener(helperService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + service.pendingText);
        // The chooser makes the system offer the app picker every time instead of reusing a
        // default target. The flag goes on the chooser because that is the intent actually
        // started.
        Intent chooser = Intent.createChooser(share, "Share");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(chooser);
        service.removeOverlayAndRestart();
    }
}
