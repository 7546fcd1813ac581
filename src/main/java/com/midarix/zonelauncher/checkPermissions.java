/*
 * Screen that applies the saved light or dark theme and sends the user to the system's
 * draw-over-other-apps permission page. Tapping the drawSwitch row opens that page for this
 * package if the permission is missing, or shows a toast if it is already granted.
 */
package com.midarix.zonelauncher;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

public class checkPermissions extends AppCompatActivity {

    public RelativeLayout drawSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = sp.getString("theme", "");

        // Only the exact value "dark" matches. setTheme runs before setContentView so the layout
        // inflates with the chosen theme.
        if(theme.matches("dark")){
            setTheme(R.style.Dark_AppTheme);
        } else{
            setTheme(R.style.AppTheme);
        }




        setContentView(R.layout.activity_check_permissions);

        drawSwitch = findViewById(R.id.drawSwitch);

        drawSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // The grant is checked again on every tap, so the row always acts on the current
                // permission state.
                if (!Settings.canDrawOverlays(checkPermissions.this)) {
                    // The package: URI opens the permission page for this app directly rather than
                    // the full list of apps.
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(myIntent, 2084);
                    // This screen closes right after handing off, so coming back from settings
                    // does not land here again.
                    finish();
                } else {
                    Toast.makeText(checkPermissions.this, "Already Enabled", Toast.LENGTH_SHORT).show();
                }


            }
        });



    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
