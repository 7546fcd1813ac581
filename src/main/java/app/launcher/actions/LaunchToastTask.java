/*
 * Resolves a readable name through the adapter's package manager and shows it in a short toast on
 * the application context.
 */
package app.launcher.actions;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.midarix.zonelauncher.App;

/**
 * Posted after a launch while the home app was in front: tells the user which app is opening.
 */
public class LaunchToastTask implements Runnable {
    public LaunchItemAdapter adapter;
    public String component;

    public LaunchToastTask(LaunchItemAdapter adapter, String component) {
        this.adapter = adapter;
        this.component = component;
    }

    @Override
    public void run() {
        // component is looked up as a package name. If it is not found, the raw string itself is
        // shown after "Opening ".
        CharSequence label = component;
        try {
            ApplicationInfo info = adapter.packageManager.getApplicationInfo(component, 0);
            label = info.loadLabel(adapter.packageManager);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Toast.makeText(App.appContext, "Opening " + label, Toast.LENGTH_SHORT).show();
    }
}
