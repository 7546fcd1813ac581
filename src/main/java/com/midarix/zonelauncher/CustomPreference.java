/*
 * A plain preference that setFullversion(false) can lock, which blocks both the base click
 * handling and access to its click listener.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

public class CustomPreference extends Preference {
    public boolean fullversion = true;
    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }
    /**
     * While the preference is locked, callers that read the listener through this getter receive
     * null and so find nothing to invoke.
     */
    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        if(fullversion)
            return super.getOnPreferenceClickListener();
        else
            return null;
    }
    @Override
    public void onClick() {
        // When unlocked, the base behavior runs; when locked, only a toast is shown.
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
