/*
 * Accepts a pin request from the system on the launcher's behalf.
 */
package e3;

import android.annotation.TargetApi;
import android.content.pm.LauncherApps;
import android.os.Build;

/**
 * Answers a pinned-shortcut request: the launcher accepts it.
 */
public class PinRequestHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean handle(LauncherApps.PinItemRequest request) {
        // accept runs only for a valid request; an invalid one gives false without being accepted.
        return request.isValid() && request.accept();
    }
}
