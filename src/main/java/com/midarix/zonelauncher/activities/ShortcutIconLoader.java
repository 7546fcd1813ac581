/*
 * A single static call that returns the launcher-provided icon for a shortcut.
 */
package com.midarix.zonelauncher.activities;

import android.annotation.TargetApi;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Loads a shortcut's icon at the screen's density.
 */
public class ShortcutIconLoader {

    /**
     * TargetApi only silences lint. The shortcut icon API needs API 25, so callers must check the
     * level themselves. Resources.getSystem() gives the device density, not any density override
     * in the app's own configuration.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static Drawable load(LauncherApps launcherApps, ShortcutInfo shortcutInfo) {
        return launcherApps.getShortcutIconDrawable(shortcutInfo,
                Resources.getSystem().getDisplayMetrics().densityDpi);
    }
}
