/*
 * A list preference that can be locked by setting fullversion to false; a locked click shows a
 * toast through the application instance instead of running ListPreference's click, so the choice
 * dialog is not requested and the stored value stays as it was.
 */
package com.midarix.zonelauncher.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.ListPreference;

import com.midarix.zonelauncher.App;

public class CustomListPreferences extends ListPreference {

    /**
     * True by default, so it behaves as a plain ListPreference until setFullversion(false) is
     * called.
     */
    public boolean fullversion = true;

    @Override
    public void onClick() {
        if (fullversion) {
            super.onClick();
        } else {
            android.widget.Toast.makeText(App.instance,"Only available in FULL version", Toast.LENGTH_SHORT).show();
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

    public CustomListPreferences(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setFullversion(boolean fullversion) {
        this.fullversion = fullversion;
    }
}
