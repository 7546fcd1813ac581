/*
 * Builds a view intent for the store details URL of the package name in the helper service's
 * pendingText. It launches the intent as a new task and then asks the service to remove its
 * overlay and restart.
 */
package app.launcher.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.midarix.zonelauncher.helperService;

/**
 * Context menu "store": opens the store page of the app in pendingText and closes the menu.
 */
public class PlayStoreClickListener implements View.OnClickListener {
    public helperService service;

    public PlayStoreClickListener(helperService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + service.pendingText));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        // The overlay goes only after startActivity has handed off the intent.
        service.removeOverlayAndRestart();
    }
}
