/*
 * Holds the service only to call removeOverlayAndRestart on any tap, so the message offers no
 * action other than closing.
 */
package app.launcher.actions;

import android.view.View;

import com.midarix.zonelauncher.helperService;

/**
 * Click listener of helperService's first-time message: a tap closes the overlay, as its
 * background and dismiss button do.
 */
public class FirstTimeMessageClickListener implements View.OnClickListener {

    public final helperService service;

    public FirstTimeMessageClickListener(helperService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        service.removeOverlayAndRestart();
    }
}
