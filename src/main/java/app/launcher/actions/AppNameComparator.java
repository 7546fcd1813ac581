package app.launcher.actions;

import android.os.AsyncTask;

import java.util.Comparator;

/**
 * Used for sorting apps by their name.
 */
public class AppNameComparator implements Comparator<AppEntry>
{
    public AppNameComparator(AsyncTask<?, ?, ?> loader) {}

    @Override
    public int compare(AppEntry a, AppEntry b) {
        // Uses String.compareTo, so ordering is case-sensitive: "Zoom" sorts before "alarm".
        return a.label.compareTo(b.label);
    }
}
