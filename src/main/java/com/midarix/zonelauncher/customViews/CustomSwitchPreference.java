/*
 * A switch preference that can be locked through fullversion; when locked, a click shows a toast
 * instead of running SwitchPreference's click, so the switch does not toggle and its saved state
 * is unchanged.
 */
package com.midarix.zonelauncher.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.SwitchPreference;

import com.midarix.zonelauncher.App;

public class CustomSwitchPreference extends SwitchPreference {

    /**
     * True by default; setFullversion(false) locks the switch.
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

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSwitchPreference(Context context) {
        super(context);
    }

    public void setFullversion(boolean fullversion) {
        this.fullversion = fullversion;
    }
}
