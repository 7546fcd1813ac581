/*
 * Checks every permission against the application context and calls onGranted right away when none
 * is missing. Otherwise it asks through Dexter and reports either success or the names of the
 * refused permissions. Both fields must be set before request is called.
 */
package permissions;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.midarix.zonelauncher.App;

import java.util.ArrayList;
import java.util.List;

import callbacks.PermissionCallback;

/**
 * Asks for runtime permissions from the application context. When all of them are granted already
 * the callback answers at once; otherwise Dexter asks the user and the callback gets its answer.
 */
public class PermissionUtils {
    public String[] permissions;
    public PermissionCallback callback;

    public void request() {
        // The loop does not stop early; one missing permission is enough to send the whole set to
        // Dexter.
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(App.appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        // The application context is used, so Dexter shows its own permission screen without
        // needing a caller activity.
        Dexter.withContext(App.appContext)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            callback.onGranted();
                        } else {
                            List<String> denied = new ArrayList<>();
                            // Only the names are passed on, so callers cannot tell a plain denial
                            // from a permanent one.
                            for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
                                denied.add(response.getPermissionName());
                            }
                            callback.onDenied(denied);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
                        // No rationale is shown; the system request simply goes on.
                        token.continuePermissionRequest();
                    }
                }).check();
    }
}
