/*
 * Shows whether the app's accessibility service is on and offers a button that sends the user to
 * the system accessibility settings. It applies the saved theme first. If the prominent disclosure
 * has not been agreed to, it launches the disclosure screen and finishes, though the rest of
 * onCreate still runs. The on/off check reads two secure settings, the global accessibility flag
 * and then the colon-separated list of enabled services, and searches that list for this app's
 * service component.
 */
package com.midarix.zonelauncher.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.ui.intro.ProminentDisclosureActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AccessibilityActivity extends AppCompatActivity {

    public Button accessButton;
    public TextView statusText;
    public LinearLayout defaultMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = prefs.getString("theme", "");
        boolean dark = theme.matches("dark");

        //determining whether the theme is dark or not
        if (dark) setTheme(R.style.Dark_AppTheme);
        else setTheme(R.style.AppTheme); //defults to light theme


        setContentView(R.layout.activity_accessibility_permission);

        SharedPreferences settings= getSharedPreferences("settings", MODE_PRIVATE);
        boolean disclosureAgreed = settings.getBoolean("disclosure_agreed", false);
        // disclosure_agreed lives in the private settings file, not in the default preferences,
        // and defaults to false, so a fresh install always goes to the disclosure screen first.
        if (!disclosureAgreed) {
            Intent intent = new Intent(this, ProminentDisclosureActivity.class);
            startActivity(intent);
            finish();
        }

        if (dark) setTheme(R.style.Dark_AppTheme);
        else setTheme(R.style.AppTheme); //defults to light theme

        accessButton = findViewById(R.id.accessSwitch);
        statusText = findViewById(R.id.status_text);
        LinearLayout messageContainer = findViewById(R.id.message);
        defaultMessage=findViewById(R.id.default_message);


        accessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null MyAccessibilityService.instance counts as the service being off: the
                // system settings screen opens in a new task and this activity closes, so coming
                // back starts a fresh check; otherwise the user only gets a toast.
                if (MyAccessibilityService.instance==null) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, 0);
                    AccessibilityActivity.this.finish();
                }else {
                    Toast.makeText(AccessibilityActivity.this, "Already Enabled", Toast.LENGTH_SHORT).show();
                }
            }
        });



        // accessibility permission things:
        // to check if the accessibility is on or not
        boolean accessibilityEnabled=false;
        String expectedComponentName =null;
        String service=null;
        try {
            //The component name for our service
            expectedComponentName = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
            int accessibilityEnabledInt = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabledInt == 1) {
                accessibilityEnabled=true;
            }
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // If the global flag is missing, the exception is logged and reported to Crashlytics
            // and accessibilityEnabled stays false, so the screen shows the disabled state.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        // A global flag of 1 is not enough, so the result is reset and becomes true only when this
        // app's component is listed; for a list a/A:pkg/Svc the splitter yields a/A and then
        // pkg/Svc, each compared case-insensitively, and the loop stops at the first match.
        if (accessibilityEnabled) {
            // enabled only if our service is in the list of enabled services
            accessibilityEnabled = false;
            service = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (service != null) {
                colonSplitter.setString(service);
                while (colonSplitter.hasNext()) {
                    if (colonSplitter.next().equalsIgnoreCase(expectedComponentName)) {
                        accessibilityEnabled = true;
                        break;
                    }else{
                        accessibilityEnabled =false;
                    }
                }
            }
        }


        // deciding whether to show the off and on mode according to the service
        if (accessibilityEnabled){
            accessButton.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent2), PorterDuff.Mode.MULTIPLY);
            statusText.setText("STATUS: ENABLED");
            accessButton.setText("DISABLE");
            defaultMessage.setVisibility(View.GONE);
        }


    }

}
