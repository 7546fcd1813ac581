/*
 * A switch preference that can be locked: while fullversion is false, a tap shows a toast and
 * skips the base onClick, which would flip the checked state and store it.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.SwitchPreference;

public class CustomSwitchPreference extends SwitchPreference {

    /**
     * Defaults to true, so the switch behaves normally until setFullversion(false) is called.
     */
    public boolean fullversion = true;
    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context) {
        super(context);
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
