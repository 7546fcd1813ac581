/*
 * A color preference that can be locked: while fullversion is false, a click only shows a short
 * toast and the base color-picker click handling does not run.
 */
package com.midarix.zonelauncher.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.midarix.zonelauncher.App;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

public class CustomColorPreference extends com.jaredrummler.android.colorpicker.ColorPreferenceCompat {

    /**
     * Defaults to unlocked; the owner locks it through setFullversion.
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

    public CustomColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullversion(boolean fullversion) {
        this.fullversion = fullversion;
    }
}
