/*
 * A plain preference that can be locked through fullversion. When locked, clicks only show a
 * toast, the base click path is bypassed, and the listener getter reports no listener, so code
 * that asks for it finds none.
 */
package com.midarix.zonelauncher.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import com.midarix.zonelauncher.App;

public class CustomPreference extends Preference {

    public boolean fullversion = true;

    @Override
    public void onClick() {
        if (fullversion) {
            super.onClick();
        } else {
            android.widget.Toast.makeText(App.instance,"Only available in FULL version", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void performClick() {
        // The library calls the click listener through its field, not through the getter below,
        // so a locked entry skips the whole click after its toast.
        if (fullversion) {
            super.performClick();
        } else {
            // Sends a locked click to the toast in onClick instead of the base handling, which
            // would otherwise also fire the stored listener and any intent.
            onClick();
        }
    }

    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        if (fullversion) {
            return super.getOnPreferenceClickListener();
        }
        // Null while locked even if a listener was set; unlocking returns the stored one again.
        return null;
    }

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setFullversion(boolean fullversion) {
        this.fullversion = fullversion;
    }
}
