/*
 * Entry screen that applies the saved light or dark theme, builds the main layout and attaches an
 * IntroPagerAdapter to a ViewPager linked with a TabLayout, then gives each tab an icon. The tabs
 * and the pager must both be in the layout; if either one is absent, the activity throws instead
 * of showing the screen.
 */
package com.midarix.zonelauncher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import app.intro.IntroPagerAdapter;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme preference defaults to empty, and matches() needs the whole string to be
        // exactly dark, so any other value, unset included, picks the light theme; setTheme runs
        // before inflation so the inflated views take the chosen style.
        String theme = prefs.getString("theme","");
        boolean dark = theme.matches("dark");
        if (dark) setTheme(R.style.Dark_AppTheme);
        else setTheme(R.style.AppTheme);

        View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        // viewId follows the lookup in progress, tabs first and then the pager, so the exception
        // below names whichever view was missing.
        int viewId = R.id.tabs;
        TabLayout tabs = root.findViewById(R.id.tabs);
        if (tabs != null) {
            viewId = R.id.view_pager;
            ViewPager viewPager = root.findViewById(viewId);
            if (viewPager != null) {
                setContentView(root);


                // Get the ViewPager and set it's PagerAdapter so that it can display items
                IntroPagerAdapter adapter = new IntroPagerAdapter(this, getSupportFragmentManager());
                viewPager.setAdapter(adapter);
                tabs.setupWithViewPager(viewPager);

                // Tabs 0 and 1 get their own icons, and every index from 2 up sets the settings
                // icon on tab 2.
                for (int k = 0; k < tabs.getTabCount(); k++) {
                    TabLayout.Tab tab;
                    if (k==0) {
                        tab = tabs.getTabAt(0);
                        Objects.requireNonNull(tab).setIcon(R.drawable.ic_apps_black_24dp);
                    } else if (k==1){
                        tab = tabs.getTabAt(1);
                        Objects.requireNonNull(tab).setIcon(R.drawable.ic_border_left_black_24dp);
                    } else{
                        tab = tabs.getTabAt(2);
                        Objects.requireNonNull(tab).setIcon(R.drawable.ic_outline_settings_24);
                    }
                }
                return;
            }
        }
        String missingId = root.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));

    }
}
