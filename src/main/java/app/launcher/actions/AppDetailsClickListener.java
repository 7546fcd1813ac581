/*
 * Turns a context-menu tap into the system app-details screen for the package held in
 * helperService's pendingText, then tears down the overlay.
 */
package app.launcher.actions;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.midarix.zonelauncher.helperService;

/**
 * Context menu "info": opens the system details page of the app in pendingText and closes the
 * menu.
 */
public class AppDetailsClickListener implements View.OnClickListener {
    public helperService service;

    public AppDetailsClickListener(helperService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + service.pendingText));
        // Required because the activity is started from a service context rather than from an
        // activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        // Runs after startActivity, so the settings screen has already been requested when the
        // overlay goes away.
        service.removeOverlayAndRestart();
    }
}
