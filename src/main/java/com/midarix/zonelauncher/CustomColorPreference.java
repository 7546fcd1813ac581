/*
 * A color picker preference that can be locked: while fullversion is false, a tap shows a notice
 * instead of opening the picker.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

public class CustomColorPreference extends ColorPreferenceCompat {

    /**
     * Defaults to true, so the picker is locked only after setFullversion(false).
     */
    public boolean fullversion = true;
    public CustomColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onClick() {
        if(fullversion) {
            super.onClick();
        }else{
            Toast.makeText(getContext(), "Only available in FULL version", Toast.LENGTH_SHORT).show();
        }
    }

    public void setFullversion(boolean fv) {
        fullversion = fv;
    }
}
