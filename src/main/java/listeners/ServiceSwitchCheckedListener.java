/*
 * Keeps the service switch, the running mainService and two stored flags in step. When overlay
 * permission is missing, it reverts the switch and sends the user to the permission screen instead
 * of starting anything.
 */
package listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.activities.EditorActivity;
import com.midarix.zonelauncher.mainService;

/**
 * Turning the switch on starts mainService when overlays are allowed, and otherwise unchecks it
 * and opens the overlay permission screen; turning it off stops the service. The state is kept in
 * "allow_running" (settings) and "enable_service" (default preferences), which the editor and the
 * accessibility service read when they start.
 */
public class ServiceSwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final EditorActivity editor;

    public ServiceSwitchCheckedListener(EditorActivity editor) {
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Intent serviceIntent = new Intent(editor.getApplicationContext(), mainService.class);
        if (isChecked && !Settings.canDrawOverlays(editor)) {
            // setChecked(false) fires this listener again with isChecked false. That nested call
            // stops the service and stores false in both flags, and then the return below skips
            // the writes for the rejected true.
            buttonView.setChecked(false);
            editor.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + editor.getPackageName())));
            return;
        }
        if (isChecked)
            ContextCompat.startForegroundService(editor.getApplicationContext(), serviceIntent);
        else
            editor.stopService(serviceIntent);
        editor.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("allow_running", isChecked).apply();
        // apply saves asynchronously, so a reader that starts right afterwards may briefly see the
        // old value.
        PreferenceManager.getDefaultSharedPreferences(editor).edit()
                .putBoolean("enable_service", isChecked).apply();
    }
}
