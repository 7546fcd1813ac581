/*
 * A list preference that can be locked: while fullversion is false, a tap shows a toast instead of
 * calling the base onClick that opens the choice dialog.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.ListPreference;

public class CustomListPreferences extends ListPreference {
    /**
     * Starts true, so locking needs an explicit setFullversion(false).
     */
    public boolean fullversion = true;
    @Override
    public void onClick() {
        if(fullversion) {
            super.onClick();
        }else{
            // Uses the application-wide context rather than the preference's own, unlike the
            // sibling preference classes.
            Toast.makeText(App.appContext, "Only available in FULL version", Toast.LENGTH_SHORT).show();
        }
    }
    public CustomListPreferences(Context context) {
        super(context);
    }

    public CustomListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreferences(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreferences(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setFullversion(boolean fv) {
        fullversion = fv;
    }
}
