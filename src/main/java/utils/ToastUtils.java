package utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import java.util.List;

import app.launcher.actions.ZoneDatabase;

/**
 * The app's small helpers: message and error toasts, and the load of the installed apps into
 * all_apps.
 */
public class ToastUtils {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context) {
        showMessage(context, "Something went wrong");
    }

    /**
     * Fills all_apps with every launcher activity that the package manager reports; with
     * clearFirst the old rows go first.
     */
    public static void loadApps(boolean clearFirst, Context context, PackageManager packageManager) {
        ZoneDatabase database = ZoneDatabase.getInstance(context);
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(launcher, 0);
        if (clearFirst) {
            database.getWritableDatabase().delete("all_apps", null, null);
        }
        for (ResolveInfo info : activities) {
            database.addApp(info.activityInfo.packageName, info.activityInfo.name,
                    info.loadLabel(packageManager).toString());
        }
    }
}
