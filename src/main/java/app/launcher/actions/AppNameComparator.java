package app.launcher.actions;

import com.midarix.zonelauncher.BlacklistApps;

import java.util.Comparator;

/**
 * Used for sorting apps by their name.
 */
public class AppNameComparator implements Comparator<BlacklistEntry>
{
    public AppNameComparator(BlacklistApps.AppListLoader loader) {}

    @Override
    public int compare(BlacklistEntry a, BlacklistEntry b) {
        // Uses String.compareTo, so ordering is case-sensitive: "Zoom" sorts before "alarm".
        return a.label.compareTo(b.label);
    }
}
