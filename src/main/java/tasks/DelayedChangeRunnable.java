package tasks;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.activities.SettingsMainPage;

/**
 * A settings change applied a moment after its listener accepted it, when the new value is
 * stored. Kind 0 is a theme change: the colour settings of the old theme are cleared, the service
 * restarts and the settings screen is drawn again in the new theme.
 */
public class DelayedChangeRunnable implements Runnable {
    public Preference preference;
    public int kind;

    public DelayedChangeRunnable(Preference.OnPreferenceChangeListener listener, Preference preference, Object newValue, int kind) {
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The preference's context wraps the settings activity in the page's theme.
        Context context = preference.getContext();
        while (!(context instanceof SettingsMainPage) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        SettingsMainPage activity = (SettingsMainPage) context;
        if (kind == 0) {
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.settings);
            if (page instanceof SettingsMainPage.ThemesAndBackgrounds) {
                ((SettingsMainPage.ThemesAndBackgrounds) page).clear_all_colors();
            }
            activity.restart_service();
            activity.refreshAppearance();
        }
    }
}
