/*
 * Starts the system uninstall flow for the package named in the helper service's pendingText, then
 * closes the menu.
 */
package app.launcher.actions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.midarix.zonelauncher.helperService;

/**
 * Context menu "uninstall": asks the system to uninstall the app in pendingText and closes the
 * menu.
 */
public class UninstallClickListener implements View.OnClickListener {
    public helperService service;

    public UninstallClickListener(helperService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        // ACTION_DELETE reads the target package from the "package:" URI scheme.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + service.pendingText));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
        service.removeOverlayAndRestart();
    }
}
