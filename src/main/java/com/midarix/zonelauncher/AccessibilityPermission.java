/*
 * Shows whether MyAccessibilityService is active and offers a button that opens the system
 * accessibility settings. The screen's state is decided once in onCreate. A non-null
 * MyAccessibilityService.instance tints the icon with the accent color. Otherwise the secure
 * settings are read, and if this app's service is listed as enabled while the instance is still
 * null, an alternate message and error icon replace the default message.
 */
package com.midarix.zonelauncher;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class AccessibilityPermission extends AppCompatActivity {

    public Button accessSwitch;
    public LinearLayout messageLayout;
    public ImageView iconView;
    public LinearLayout defaultMessageLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The stored "theme" string must match the regex "dark" in full, so only the exact value
        // "dark" selects the dark style. A missing key gives "" and the light style. setTheme runs
        // before setContentView so the inflated views use the chosen style.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
        {
            setTheme(R.style.Dark_AppTheme);
        } else  {
            setTheme(R.style.AppTheme);
        }

        setContentView(R.layout.activity_accessibility_permission);

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "").matches("dark"))
        {
            setTheme(R.style.Dark_AppTheme);
        } else  {
            setTheme(R.style.AppTheme);
        }

        accessSwitch = findViewById(R.id.accessSwitch);
        messageLayout = findViewById(R.id.message);
        iconView = findViewById(R.id.accessIcon);
        defaultMessageLayout = findViewById(R.id.default_message);

        accessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no instance, the system accessibility settings open in a new task and this
                // screen finishes, so returning does not land back here. Otherwise only a toast is
                // shown.
                if(MyAccessibilityService.instance == null){
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, 0);
                    finish();
                } else {
                    Toast.makeText(AccessibilityPermission.this, "Already Enabled",Toast.LENGTH_SHORT).show();
                }
            }
        });

        if(MyAccessibilityService.instance != null){
            iconView.setColorFilter(getResources().getColor(R.color.colorAccent));
        } else {

            // Component string in the form "<package name>/<canonical class name>", compared below
            // against the system's list of enabled services.
            final String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
            int accessibilityEnabled = 0;
            try {
                // If ACCESSIBILITY_ENABLED is absent, the exception is swallowed and the value
                // stays 0, so the list is never read and result stays false.
                accessibilityEnabled = Settings.Secure.getInt(
                        getApplicationContext().getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
            }

            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

            boolean result = false;

            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(
                        getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list. Each entry is
                    // compared without regard to case, and the loop stops at the first match. For
                    // "a/b.X:c/d.Y" the entries checked are "a/b.X" and then "c/d.Y".
                    mStringColonSplitter.setString(settingValue);
                    while (mStringColonSplitter.hasNext()) {
                        String accessibilityService = mStringColonSplitter.next();

                        if (accessibilityService.equalsIgnoreCase(service)) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            // Reached only when the instance is null but the settings list the service as enabled.
            if(result){

                messageLayout.setVisibility(View.VISIBLE);
                defaultMessageLayout.setVisibility(View.GONE);
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_outline_black_24dp));
                iconView.setColorFilter(getResources().getColor(R.color.colorPrimary));
            }


        }

    }



}
