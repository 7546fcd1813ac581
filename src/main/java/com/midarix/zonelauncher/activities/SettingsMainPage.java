/*
 * Hosts the launcher's settings screens: one activity swaps preference fragments into a single
 * container, keeps a back stack of pages, and returns to EditorActivity when the user leaves the
 * root page. Nearly every preference change calls restart_service on the hosting activity. When
 * mainService is running and overlay drawing is allowed, that call restarts the service after a
 * one-second debounce. While resumed, the activity binds to mainService without creating it, and
 * it unbinds on pause, stop or destroy. Options gated on App.instance.purchaseState are marked
 * locked in each page, and a picked background image is written as a JPEG to internal storage.
 */
package com.midarix.zonelauncher.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.IMainService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.customViews.CustomColorPreference;
import com.midarix.zonelauncher.customViews.CustomListPreferences;
import com.midarix.zonelauncher.customViews.CustomPreference;
import com.midarix.zonelauncher.customViews.CustomSwitchPreference;
import com.midarix.zonelauncher.mainService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.launcher.actions.ShortcutActions;
import callbacks.PermissionCallback;
import iconpacks.IconPackInfo;
import iconpacks.IconPackManager;
import permissions.PermissionUtils;
import tasks.DelayedChangeRunnable;

/**
 * Every nested fragment casts requireContext() to this class to reach restart_service. Those
 * fragments must therefore be hosted by SettingsMainPage; hosted anywhere else, the cast throws
 * ClassCastException on the first preference change.
 */
public class SettingsMainPage extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Bundle key under which onSaveInstanceState stores the visible page title, so onCreate can
     * restore it after the activity is recreated.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";
    /**
     * Starts true on the root page and is cleared when a sub-page opens or the appearance is
     * refreshed. Nothing shown here sets it back to true.
     */
    public boolean firstPage = true;
    public LinearLayout navBar;
    public LinearLayout editor_button;
    public SharedPreferences themePrefs;
    public LinearLayout settings_button;
    public boolean isPurchased;
    /**
     * True from onServiceConnected until onServiceDisconnected, or until the next unbind in
     * onPause, onStop or onDestroy clears it.
     */
    public boolean mBounded;
    /**
     * Binder interface to mainService, null until the connection delivers it. Unbinding does not
     * trigger onServiceDisconnected, so this can stay non-null after mBounded has been cleared.
     */
    public IMainService mServer;
    public String TAG = "settingsActivity";


    // Stops mainService and starts it again once the timer has run out
    public CountDownTimer service_protector_timer = new CountDownTimer(1000, 200) {
        // Ticks every 200 ms are ignored; only completion matters. restart_service cancels and
        // restarts this one-second countdown, so a burst of changes yields one restart. For
        // example, changes at 0, 300 and 700 ms restart the service once, at about 1700 ms.
        public void onTick(long millisUntilFinished) {

        }

        // Stopping first means the following start creates a fresh service instance, rather than
        // only delivering another start command to the instance already running.
        public void onFinish() {
            Intent my_Intent = new Intent(getApplicationContext(), mainService.class);
            // stopService on a service that is not running just returns false. The empty catch
            // absorbs any exception the call throws, so the start below still runs.
            try {
                stopService(my_Intent);
            } catch (Exception ignored) {

            }
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below, so on newer platforms the service has to promote itself to the foreground
            // soon after starting.
            ContextCompat.startForegroundService(getApplicationContext(), my_Intent);
        }
    };

    /**
     * Keeps mBounded and mServer in step with the binding requested in onResume.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            // asInterface returns the in-process implementation when the service lives in this
            // process, and a proxy that forwards calls over the binder otherwise.
            mServer = IMainService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read from the stored preference and applied before setContentView. Setting
        // it later would leave the already inflated views styled with the manifest theme.
        themePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String theme = themePrefs.getString("theme", "");
        // matches treats its argument as a regex over the whole string, so only exactly "dark"
        // selects the dark style. A missing key yields "" and the light style.
        if (theme.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);

        } else {
            setTheme(R.style.AppTheme);

        }


        setContentView(R.layout.settings_activity);


        // The editor and settings buttons sit inside the navBar layout, so they are looked up from
        // that view.
        navBar = findViewById(R.id.navBar);
        editor_button = navBar.findViewById(R.id.editor_button);
        settings_button = navBar.findViewById(R.id.settings_button);

        Log.d("TAG", "onCreateEditorSettings: " + App.instance.purchaseState);

        // The editor button is drawn dimmed on this screen; tapping it still switches to the
        // editor.
        editor_button.setAlpha(0.3f);

        editor_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the editor finishes this activity, so settings do not stay
                // underneath on the task's back stack. A fade-in replaces the default transition.
                Intent intent = new Intent(SettingsMainPage.this, EditorActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, 0);
                finish();
            }
        });


        // On first creation the header page is added without a back-stack entry, which makes it
        // the root that onBackPressed detects by a zero count. After recreation the fragment
        // manager restores the pages itself, so only the title saved under TITLE_TAG is reapplied.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings, new HeaderFragment());
            transaction.commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));

        }

        // Up is enabled on the root page too, with a root-specific indicator drawable.
        // onSupportNavigateUp decides what a press does.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.empty_totally);
        }
    }

    /**
     * Called by the preference library when a preference names a fragment class. The class is
     * built through the fragment factory, receives the preference's extras as arguments, and
     * replaces the container with a back-stack entry, so back or up returns to the calling page.
     * Returning true tells the library the navigation is handled. A preference with no fragment
     * name makes requireNonNull throw NullPointerException.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                Objects.requireNonNull(pref.getFragment()));
        fragment.setArguments(args);
        // The calling page is recorded as the target fragment with request code 0.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settings, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Leaving the root page: the title becomes the clicked preference's title.
        firstPage = false;
        setTitle(pref.getTitle());

        // getSupportActionBar returns null when the theme has no action bar, hence the null check.
        // On sub-pages the indicator changes to the back arrow.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        return true;
    }

    /**
     * Recreates the activity, then rebuilds the page stack. The header page becomes the root and
     * ThemesAndBackgrounds is pushed on top with a back-stack entry, so the user stays on the
     * themes page and back returns to the header.
     */
    public void refreshAppearance() {
        recreate();
        firstPage = false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pending transactions run first, so popBackStackImmediate sees the current stack and
        // removes the top page synchronously.
        fragmentManager.executePendingTransactions();
        getSupportFragmentManager().popBackStackImmediate();


        // The header replace carries no back-stack entry, while the themes replace after it does.
        // One back press therefore leads to the header, and a second leaves settings.
        FragmentTransaction headerTransaction = fragmentManager.beginTransaction();
        headerTransaction.replace(R.id.settings, new HeaderFragment());
        headerTransaction.commit();

        FragmentTransaction themesTransaction = fragmentManager.beginTransaction();
        themesTransaction.replace(R.id.settings, new ThemesAndBackgrounds());
        themesTransaction.addToBackStack(null);
        themesTransaction.commit();
    }

    /**
     * Receives the image chosen in ThemesAndBackgrounds. The request code is not compared, so any
     * RESULT_OK result has its data URI decoded to a bitmap and handed to save_file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {

                // An IOException from reading the URI or from save_file lands in the catch below,
                // where it is logged and recorded with Crashlytics instead of crashing the screen.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Log.d(TAG, "onActivityResult1: ");
                save_file(bitmap);


            } catch (IOException e) {


                Log.d("TAG", "onActivityResultError: " + e);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * With no back-stack entries the root page is showing, so back leaves settings for
     * EditorActivity with a fade. Otherwise the default handling pops one sub-page. Example:
     * header, then the triggers page gives a count of 1; the first back pops to the header, and
     * the second opens the editor.
     */
    @Override
    public void onBackPressed() {
        int level = getSupportFragmentManager().getBackStackEntryCount();
        if (level == 0) {

            finishAfterTransition();
            startActivity(new Intent(this, EditorActivity.class));
            overridePendingTransition(android.R.anim.fade_in, 0);
            finish();

        } else {
            super.onBackPressed();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding is attempted in onPause, onStop and onDestroy. Once the first call succeeds,
        // later calls throw IllegalArgumentException for a connection that is no longer
        // registered, and the empty catch absorbs it.
        try {
            unbindService(mConnection);
            mBounded=false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Paired with the bind in onResume, so the activity holds the connection only while it
            // is in the foreground.
            unbindService(mConnection);
            mBounded=false;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent mIntent = new Intent(this, mainService.class);
        // Flags 0, without BIND_AUTO_CREATE, never create mainService. The connection is delivered
        // only while the service exists, or once something else starts it.
        bindService(mIntent, mConnection, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current activity title
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unbindService(mConnection);
            mBounded=false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Up pops one sub-page when the stack holds one. On the root page popBackStackImmediate
     * returns false and the default up navigation runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Shared entry point for the preference listeners. It does nothing unless mainService is
     * reported running and the overlay permission is granted. Otherwise cancel-then-start resets
     * the one-second countdown, so rapid changes collapse into a single restart when it finishes.
     */
    public void restart_service() {
        if (ShortcutActions.isServiceRunning(mainService.class, getApplicationContext())) {


            if (Settings.canDrawOverlays(getApplicationContext())) {

                if (service_protector_timer != null) {
                    service_protector_timer.cancel();
                    service_protector_timer.start();
                }
            }
        }
    }

    /**
     * Replaces bg.jpg in the app's internal files directory with a JPEG of the bitmap at quality
     * 75, then records a new customID and restarts the service. Throws IOException when the file
     * cannot be created or written.
     */
    public void save_file(Bitmap bitmap) throws IOException {
        //create a file to write bitmap data
        File f = new File(getFilesDir(), "bg.jpg");
        // Deleting first lets createNewFile report true. If the old file survives the delete,
        // createNewFile returns false, and nothing is written, stored or restarted.
        f.delete();

        //Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole image is compressed into memory first, so the file receives a single write of
        // the finished bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] bitmapdata = bos.toByteArray();

        //write the bytes in file
        if (f.createNewFile()) {
            // Reached only when createNewFile made a new file. Try-with-resources closes the
            // stream even when write fails, and the IOException then propagates to
            // onActivityResult.
            try (FileOutputStream fos = new FileOutputStream(f, false)) {
                fos.write(bitmapdata);
                fos.flush();
            }

            //store a new random id for the saved image

            double random = Math.random();
            // Math.random gives a value in [0, 1), stored as text such as "0.4271". The customID
            // key therefore changes on every save, even though the file name is always bg.jpg.
            Log.d("TAG", "save_file4: " + random);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("customID", "" + random).apply();
            restart_service();
        }

    }

    /**
     * Page with orientation, backup, blacklist, battery optimization, notification and link
     * entries. Backup and blacklist get click handlers only when purchaseState is 1; otherwise
     * they are marked locked and this class attaches no handler to them.
     */
    public static class MoreSettings extends PreferenceFragmentCompat {
        public SwitchPreference landscape_disabled;
        public CustomPreference backup;
        public CustomPreference blacklist;
        public Preference disable_battery_optimization;
        public Preference telegram;
        public Preference hide_ongoing_notification;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.more_preferences, rootKey);
            landscape_disabled = findPreference("landscape_disabled");
            backup = findPreference("backup");
            blacklist = findPreference("blacklist");
            disable_battery_optimization = findPreference("disable_battery_optimization");
            telegram = findPreference("telegram");
            hide_ongoing_notification = findPreference("hide_ongoing_notification");

            // Any purchaseState other than 1 is treated as not purchased, here and in every other
            // page of this activity.
            if (App.instance.purchaseState != 1) {

                blacklist.setFullversion(false);
                backup.setFullversion(false);

                blacklist.setIcon(R.drawable.ic_lock_outline_black_24dp);
                backup.setIcon(R.drawable.ic_lock_outline_black_24dp);
            }

            // Wired only when the resource defines this key, because findPreference returns null
            // for an absent key.
            if (hide_ongoing_notification!=null){

                hide_ongoing_notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Opens this app's system notification settings. The package is passed
                        // both under the older app_package and app_uid extras and under the
                        // platform's EXTRA_APP_PACKAGE key, so the settings page can locate the
                        // app across platform versions.
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package",requireActivity().getApplicationContext().getPackageName());
                        intent.putExtra("app_uid",requireActivity().getApplicationContext().getApplicationInfo().uid);
                        intent.putExtra("android.provider.extra.APP_PACKAGE", requireActivity().getApplicationContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);


                        return true;
                    }
                });
            }



            disable_battery_optimization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @SuppressLint("BatteryLife")
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // If the app is already exempt, opens the system list of battery optimization
                    // exemptions. Otherwise asks the system to exempt this package directly
                    // through a package: URI.
                    Intent intent = new Intent();
                    String packageName = requireContext().getPackageName();
                    PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
                    try {
                        if (pm.isIgnoringBatteryOptimizations(packageName))
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        else {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                        }
                        startActivity(intent);

                    } catch (Exception e) {
                        // Any exception from the lookup or from startActivity, such as no activity
                        // handling the intent, falls back to opening a help web page in a browser.
                        Intent intent_dont_kill = new Intent(Intent.ACTION_VIEW);
                        intent_dont_kill.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_dont_kill.setData(Uri.parse("http://www.dontkillmyapp.com"));
                        startActivity(intent_dont_kill);
                    }

                    return true;
                }
            });
            telegram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @SuppressLint("BatteryLife")
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Opens a fixed external link with ACTION_VIEW in whichever app handles it, as
                    // a new task.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("http://www.t.me/examplechannel"));
                    startActivity(intent);

                    return true;
                }
            });
            // Toggling the orientation option only restarts the service and always accepts the new
            // value.
            landscape_disabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            // Click handlers for these two entries exist only for purchased users, so locked
            // entries do nothing from here when clicked.
            if (App.instance.purchaseState==1){
                blacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Blacklist editing needs the accessibility service. When the service is
                        // off, only a toast appears, and the click is still reported as handled.
                        if (isAccessibilityServiceEnabled(requireContext())){
                            Intent intent = new Intent(requireActivity().getApplicationContext(), BlacklistAppsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }else{
                            Toast.makeText(requireActivity().getApplicationContext(), "Accessibility service should be enabled to use this option", Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
                backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), BackupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        return true;
                    }
                });
            }

        }

        /**
         * Reports whether this app's accessibility service is switched on in the system's secure
         * settings, without binding to it.
         */
        public boolean isAccessibilityServiceEnabled(Context context) {
            // The expected entry has the form "package/canonical class name", e.g.
            // com.midarix.zonelauncher/com.midarix.zonelauncher.MyAccessibilityService.
            String service = context.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
            int accessibilityEnabled = 0;
            try {
                // A missing ACCESSIBILITY_ENABLED setting throws SettingNotFoundException. That
                // exception is recorded and leaves the flag at 0, so the method returns false.
                accessibilityEnabled = Settings.Secure.getInt(
                        context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

            // The global switch must equal 1 before the per-service list is read. The list is
            // colon-separated: for
            // "a.b/a.b.S:com.midarix.zonelauncher/com.midarix.zonelauncher.MyAccessibilityService",
            // the second token matches case-insensitively and true is returned. A null list, or no
            // token matching, gives false.
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(
                        context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue);
                    while (mStringColonSplitter.hasNext()) {
                        String accessibilityService = mStringColonSplitter.next();
                        if (accessibilityService.equalsIgnoreCase(service)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Four vibration switches, each of which restarts the service when toggled and accepts the new
     * value.
     */
    public static class vibrationPreferences extends PreferenceFragmentCompat {
        public SwitchPreference trigger_vibration;
        public SwitchPreference zone_select_vibration;
        public SwitchPreference shortcut_hover_vibration;
        public SeekBarPreference vibration_intensity;
        public SwitchPreference shortcut_launch_vibration;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.vibration_preferences, rootKey);

            trigger_vibration = findPreference("trigger_vibration");
            zone_select_vibration = findPreference("zone_select_vibration");
            shortcut_hover_vibration = findPreference("shortcut_hover_vibration");
            shortcut_launch_vibration = findPreference("shortcut_launch_vibration");
            vibration_intensity = findPreference("vibration_intensity");

            trigger_vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            zone_select_vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            shortcut_hover_vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            shortcut_launch_vibration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

        }
    }

    /**
     * Root page listing the settings sections. Its entries open sub-pages through the activity's
     * onPreferenceStartFragment.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {

        public Preference unlock;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.header_preferences, rootKey);

            unlock = findPreference("unlock");

            // Purchased users do not see the unlock entry. The null check covers a resource that
            // lacks the key.
            if (App.instance.purchaseState == 1) {
                if (unlock != null) {
                    unlock.setVisible(false);
                }
            }
        }
    }

    /**
     * General page: launch mode with a live description, visibility mode, animation and immersive
     * display, each restarting the service on change.
     */
    public static class GeneralAppearance extends PreferenceFragmentCompat {

        public SwitchPreference disable_immersive_display;
        public SharedPreferences themePrefs;
        public CustomListPreferences zones_visibility_mode;
        public CustomListPreferences main_animation;

        public String hybrid_text;
        public String single_touch_text;
        public String touch_then_tap_text;
        public ListPreference launch_mode_select;
        public Preference launch_mode_description;


        /**
         * Method reference to restartOnChange, shared by three preferences below. It only captures
         * this, so it can be built in the field initializer.
         */
        public Preference.OnPreferenceChangeListener changeListener = this::restartOnChange;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.general_appearance, rootKey);
            themePrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
            main_animation = findPreference("main_animation");
            zones_visibility_mode = findPreference("zones_visibility_mode");
            disable_immersive_display = findPreference("disable_immersive_display");

            // Unpurchased users see the animation choice marked locked with a lock icon.
            if (App.instance.purchaseState != 1) {
                main_animation.setFullversion(false);

                main_animation.setIcon(R.drawable.ic_lock_outline_black_24dp);
            }


            launch_mode_description = findPreference("launch_mode_description");
            launch_mode_select = findPreference("launch_mode_select");

            // Summary texts for the three launch modes. launch_mode_description only displays the
            // text for the current mode.
            hybrid_text = "Hybrid: Dropping the ring over the apps index or Zones' buttons keeps the window open.";
            single_touch_text = "Single touch: Keep you finger touching the screen all the time. Ideal for quick single touch actions.";
            touch_then_tap_text = "Touch then tap: Swipe the trigger to launch Zone Launcher. Then, click on icons to launch apps and shortcuts";

            launch_mode_select.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary follows the new value before it is stored. A value other than
                    // the three known ones leaves the summary as it was, but the service is still
                    // restarted.
                    switch (newValue.toString()) {
                        case "hybrid":
                            launch_mode_description.setSummary(hybrid_text);
                            break;
                        case "single_touch":
                            launch_mode_description.setSummary(single_touch_text);
                            break;
                        case "touch_then_tap":
                            launch_mode_description.setSummary(touch_then_tap_text);
                            break;
                    }
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            // Initial summary from the stored mode, defaulting to hybrid. Only hybrid and
            // touch_then_tap are tested by name, so every other stored value, including
            // single_touch, shows the single-touch text.
            if (themePrefs.getString("launch_mode_select", "hybrid").matches("hybrid")) {
                launch_mode_description.setSummary(hybrid_text);
            } else if (themePrefs.getString("launch_mode_select", "hybrid").matches("touch_then_tap")) {
                launch_mode_description.setSummary(touch_then_tap_text);
            } else {
                launch_mode_description.setSummary(single_touch_text);

            }

            zones_visibility_mode.setOnPreferenceChangeListener(changeListener);
            main_animation.setOnPreferenceChangeListener(changeListener);
            disable_immersive_display.setOnPreferenceChangeListener(changeListener);
        }

        /**
         * Accepts every change by returning true, so the preference stores it, after asking the
         * host to restart the service.
         */
        private boolean restartOnChange(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            return true;
        }
    }

    /**
     * Trigger line page. Hiding the indicator also hides thickness and color, the pause-time
     * slider shows its value in its title, and a thickness of zero is displayed as 0.5.
     */
    public static class TriggersSettings extends PreferenceFragmentCompat {
        public CustomColorPreference trigger_line_color;
        public SwitchPreference gestures_override_trigger;
        public SwitchPreference hide_trigger_indicator;
        public SeekBarPreference trigger_line_thickness;
        public SeekBarPreference trigger_line_pause_time;
        public SharedPreferences themePrefs;
        public Preference.OnPreferenceChangeListener changeListener = this::restartOnChange;

        /**
         * Shared by the color and gesture override preferences; requests a restart and accepts the
         * value.
         */
        private boolean restartOnChange(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.triggers_preferences, rootKey);
            hide_trigger_indicator = findPreference("hide_trigger_indicator");
            gestures_override_trigger = findPreference("gestures_override_trigger");
            trigger_line_thickness = findPreference("trigger_line_thickness");
            trigger_line_color = findPreference("trigger_line_color");
            trigger_line_pause_time = findPreference("trigger_line_pause_time");
            themePrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());

            hide_trigger_indicator.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    // Inside a change listener the preference still holds its old value, so
                    // isChecked is the state being left. Turning hiding off (was checked) shows
                    // thickness and color again, and turning it on hides them, which matches the
                    // initial setup below.
                    if (hide_trigger_indicator.isChecked()) {
                        trigger_line_thickness.setVisible(true);
                        trigger_line_color.setVisible(true);

                    } else {
                        trigger_line_thickness.setVisible(false);
                        trigger_line_color.setVisible(false);
                    }
                    return true;
                }
            });


            trigger_line_pause_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The title embeds the slider value in seconds: a new value of 5 gives
                    // "Tapping pause time (5 sec)".
                    trigger_line_pause_time.setTitle("Tapping pause time (" + newValue.toString() + " sec)");
                    ((SettingsMainPage) requireContext()).restart_service();

                    return true;
                }
            });
            // Stored pause time, 3 when absent. It is written into the title 100 ms later through
            // a Handler on the current thread's looper; afterwards the listener above keeps the
            // title current.
            int pauseTime = themePrefs.getInt("trigger_line_pause_time", 3);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    trigger_line_pause_time.setTitle("Tapping pause time (" + pauseTime + " sec)");
                }
            }, 100);


            // Initial visibility: a checked hide switch hides the thickness and color preferences,
            // and an unchecked one shows them.
            if (hide_trigger_indicator.isChecked()) {
                trigger_line_thickness.setVisible(false);
                trigger_line_color.setVisible(false);

            } else {
                trigger_line_thickness.setVisible(true);
                trigger_line_color.setVisible(true);

            }
            trigger_line_color.setOnPreferenceChangeListener(changeListener);
            gestures_override_trigger.setOnPreferenceChangeListener(changeListener);

            trigger_line_thickness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // A thickness of 0 moves the slider to 1 and shows "0.5" as the summary. Any
                    // other value appears as is, so 7 shows "7".
                    if (newValue.toString().matches("0")) {
                        trigger_line_thickness.setValue(1);
                        trigger_line_thickness.setSummary("0.5");
                    } else {
                        trigger_line_thickness.setSummary(newValue.toString());
                    }

                    ((SettingsMainPage) requireContext()).restart_service();


                    return true;
                }
            });
            // The stored thickness, default 5, is pushed into the slider and summary. A stored 0
            // gets the same slider-at-1 and "0.5" display as in the listener.
            int thickness = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("trigger_line_thickness", 5);
            trigger_line_thickness.setValue(thickness);

            trigger_line_thickness.setSummary(String.valueOf(thickness));

            if (thickness == 0) {
                trigger_line_thickness.setValue(1);
                trigger_line_thickness.setSummary("0.5");
            }
        }
    }

    /**
     * Icons page. It locks the premium entries, sets the label color default by theme, wires
     * restart listeners, and fills the icon pack list from installed packages that offer launcher
     * themes.
     */
    public static class IconsAppearance extends PreferenceFragmentCompat {
        public CustomListPreferences icons_size;
        public CustomListPreferences label_position;
        public CustomColorPreference action_bg_color;
        public CustomColorPreference action_icon_color;
        public CustomColorPreference edit_icon_color;
        public CustomColorPreference scroll_icons_color;
        public CustomColorPreference icons_label_color;
        public CustomSwitchPreference hide_empty_blocks;
        public CustomListPreferences iconsPackPreference;
        public IconPackManager icons;
        /**
         * Shared by most icon preferences: it requests a restart and accepts the new value.
         */
        public Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((SettingsMainPage) requireContext()).restart_service();
                return true;
            }
        };
        public CustomListPreferences grid_position;
        public CustomListPreferences grid_direction;
        public SwitchPreference hide_edit_icon;
        public SwitchPreference hide_close_icon;
        public SeekBarPreference icons_row_spacing;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.icons_appearance_preferences, rootKey);
            icons = new IconPackManager();
            icons_size = findPreference("icons_size");
            label_position = findPreference("label_position");
            action_bg_color = findPreference("action_bg_color");
            action_icon_color = findPreference("action_icon_color");
            hide_empty_blocks = findPreference("hide_empty_blocks");
            edit_icon_color = findPreference("edit_icon_color");
            scroll_icons_color = findPreference("scroll_icons_color");
            icons_label_color = findPreference("icons_label_color");
            iconsPackPreference = findPreference("iconsPackPreference");
            grid_position = findPreference("grid_position");
            grid_direction = findPreference("grid_direction");
            hide_edit_icon = findPreference("hide_edit_icon");
            hide_close_icon = findPreference("hide_close_icon");
            icons_row_spacing = findPreference("icons_row_spacing");

            // Unpurchased users see nine preferences marked locked, each with a lock icon.
            if (App.instance.purchaseState != 1) {
                icons_size.setFullversion(false);
                iconsPackPreference.setFullversion(false);
                label_position.setFullversion(false);
                action_bg_color.setFullversion(false);
                action_icon_color.setFullversion(false);
                scroll_icons_color.setFullversion(false);
                edit_icon_color.setFullversion(false);
                hide_empty_blocks.setFullversion(false);
                icons_label_color.setFullversion(false);

                icons_label_color.setIcon(R.drawable.ic_lock_outline_black_24dp);

                iconsPackPreference.setIcon(R.drawable.ic_lock_outline_black_24dp);
                action_bg_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
                action_icon_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
                icons_size.setIcon(R.drawable.ic_lock_outline_black_24dp);
                label_position.setIcon(R.drawable.ic_lock_outline_black_24dp);
                hide_empty_blocks.setIcon(R.drawable.ic_lock_outline_black_24dp);
                scroll_icons_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
                edit_icon_color.setIcon(R.drawable.ic_lock_outline_black_24dp);

            }

            SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
            // The default label color follows the dark or light theme's text color. Resetting the
            // preference then yields the color that matches the active theme.
            if (themePrefs.getString("theme", "").matches("dark")) {
                icons_label_color.setDefaultValue(getResources().getColor(R.color.darkTheme_TextColor));

            } else {
                icons_label_color.setDefaultValue(getResources().getColor(R.color.lightTheme_TextColor));

            }
            icons_label_color.setOnPreferenceChangeListener(changeListener);
            hide_edit_icon.setOnPreferenceChangeListener(changeListener);
            hide_close_icon.setOnPreferenceChangeListener(changeListener);
            icons_size.setOnPreferenceChangeListener(changeListener);

            label_position.setOnPreferenceChangeListener(changeListener);
            iconsPackPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });
            action_bg_color.setOnPreferenceChangeListener(changeListener);
            action_icon_color.setOnPreferenceChangeListener(changeListener);
            hide_empty_blocks.setOnPreferenceChangeListener(changeListener);
            edit_icon_color.setOnPreferenceChangeListener(changeListener);
            scroll_icons_color.setOnPreferenceChangeListener(changeListener);
            grid_direction.setOnPreferenceChangeListener(changeListener);
            grid_position.setOnPreferenceChangeListener(changeListener);



            // Besides restarting, the summary mirrors the new slider value.
            icons_row_spacing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    ((SettingsMainPage) requireContext()).restart_service();
                    icons_row_spacing.setSummary(newValue.toString());
                    return true;
                }
            });
            // Stored row spacing, default 10, is copied into the slider and its summary.
            int row_spacing = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("icons_row_spacing", 10);
            icons_row_spacing.setValue(row_spacing);
            icons_row_spacing.setSummary(String.valueOf(row_spacing));

            // The icon pack manager receives the application context and a fresh packs map each
            // time this page is built, so removed packs disappear on the next visit.
            icons.context = requireActivity().getApplicationContext();

            // Collect the installed icon packs (ADW and GO launcher themes)
            icons.packs = new HashMap<>();
            // Packs are found through activities answering two launcher theme intent actions.
            // GET_META_DATA is requested so the returned application info carries metadata.
            PackageManager pm = icons.context.getPackageManager();
            Intent i = new Intent("org.adw.launcher.THEMES");
            List<ResolveInfo> adwThemes = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.gau.go.launcherex.theme");
            List<ResolveInfo> golThemes = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);


            // Merging both lists can name a package twice, but packs is keyed by package name, so
            // each pack appears only once.
            ArrayList<ResolveInfo> list = new ArrayList<>(adwThemes);
            list.addAll(golThemes);

            for (ResolveInfo r : list) {
                IconPackInfo info = new IconPackInfo();
                info.packageName = r.activityInfo.packageName;

                // A package that disappears between the query and this lookup throws
                // NameNotFoundException and is left out of the list.
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA);
                    info.label = icons.context.getPackageManager().getApplicationLabel(ai).toString();
                    icons.packs.put(info.packageName, info);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            HashMap<String, IconPackInfo> iconPacks = icons.packs;


            // The two lists are built in parallel. Index 0 pairs system_default with "System
            // default"; each later index pairs a package name with its label. Both come from the
            // same unmodified HashMap, whose keySet and values traverse entries in the same order,
            // so labels line up with package names. With no packs installed, only the system
            // default remains.
            if (iconsPackPreference != null && iconPacks != null) {
                List<CharSequence> entries = new ArrayList<>();
                List<CharSequence> values = new ArrayList<>();
                values.add("system_default");
                values.addAll(iconPacks.keySet());
                entries.add("System default");
                for (IconPackInfo info : iconPacks.values()) {
                    if (info != null) entries.add(info.label);
                }

                CharSequence[] entriesArray = entries.toArray(new CharSequence[entries.size()]);
                CharSequence[] valuesArray = values.toArray(new CharSequence[values.size()]);

                iconsPackPreference.setEntries(entriesArray);
                iconsPackPreference.setEntryValues(valuesArray);
            }
        }
    }


    /**
     * Alphabet index page. The visibility choice shows or hides the color, left-hand and animation
     * options, and every change restarts the service.
     */
    public static class alphabet_index_settings extends PreferenceFragmentCompat {
        public CustomColorPreference alphabetic_index_color;
        public ListPreference alphabet_index_visibility;
        public SwitchPreference left_hand;
        public SwitchPreference disable_index_animation;

        private boolean restartOnChange(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            return true;
        }

        public Preference.OnPreferenceChangeListener changeListener = this::restartOnChange;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.alphabet_index_preferences, rootKey);
            left_hand = findPreference("left_hand");
            alphabet_index_visibility = findPreference("alphabet_index_visibility");
            disable_index_animation = findPreference("disable_index_animation");
            alphabetic_index_color = findPreference("alphabetic_index_color");

            // Unpurchased users see the index color marked locked with a lock icon.
            if (App.instance.purchaseState != 1) {
                alphabetic_index_color.setFullversion(false);

                alphabetic_index_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
            }

            SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
            // As on the icons page, the default index color is the current theme's text color.
            if (themePrefs.getString("theme", "").matches("dark")) {
                alphabetic_index_color.setDefaultValue(getResources().getColor(R.color.darkTheme_TextColor));

            } else {
                alphabetic_index_color.setDefaultValue(getResources().getColor(R.color.lightTheme_TextColor));

            }

            alphabet_index_visibility.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    // Choosing "hidden" hides the three dependent options; any other value shows
                    // them. The test uses newValue because the stored value has not been updated
                    // yet.
                    if (newValue.toString().matches("hidden")) {
                        alphabetic_index_color.setVisible(false);
                        left_hand.setVisible(false);
                        disable_index_animation.setVisible(false);
                    } else {
                        alphabetic_index_color.setVisible(true);
                        left_hand.setVisible(true);
                        disable_index_animation.setVisible(true);
                    }
                    return true;
                }
            });
            // Initial visibility from the current value, by the same rule as the listener above.
            if (alphabet_index_visibility.getValue().toString().matches("hidden")) {
                alphabetic_index_color.setVisible(false);
                left_hand.setVisible(false);
                disable_index_animation.setVisible(false);


            } else {
                alphabetic_index_color.setVisible(true);
                left_hand.setVisible(true);
                disable_index_animation.setVisible(true);
            }

            alphabetic_index_color.setOnPreferenceChangeListener(changeListener);
            left_hand.setOnPreferenceChangeListener(changeListener);
            disable_index_animation.setOnPreferenceChangeListener(changeListener);


        }
    }

    /**
     * Troubleshooting page with two entries: one opens a help web page, the other composes an
     * email to support.
     */
    public static class troubleshooting extends PreferenceFragmentCompat {
        public Preference mail;
        public Preference dontkillmyapp;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.troubleshooting, rootKey);
            dontkillmyapp = findPreference("dontkillmyapp");
            mail = findPreference("mail");

            dontkillmyapp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent_dont_kill = new Intent(Intent.ACTION_VIEW);
                    intent_dont_kill.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_dont_kill.setData(Uri.parse("http://www.dontkillmyapp.com"));
                    startActivity(intent_dont_kill);


                    // Returning false reports the click to the preference library as unhandled;
                    // the browser intent has already been started by then.
                    return false;
                }
            });
            mail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // ACTION_SENDTO with a mailto URI restricts the handlers to email apps, and
                    // the chooser asks the user which app to use each time.
                    Intent i = new Intent(android.content.Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@mail.example", null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(
                            Intent.createChooser(i, "Send email..."));
                    return false;
                }
            });


        }
    }

    /**
     * Theme and background page. The background type decides which of the color, image, blur,
     * opacity and dimming options are visible, and image access must be granted before a type can
     * be chosen.
     */
    public static class ThemesAndBackgrounds extends PreferenceFragmentCompat {
        public CustomColorPreference background_color;
        public boolean dark;
        public CustomPreference select_image;
        public CustomListPreferences theme_select;
        public SeekBarPreference bg_opacity;
        public CustomSwitchPreference enable_blur;
        public CustomListPreferences background_type;
        public SeekBarPreference bg_dimming;
        public SeekBarPreference blur_amount;
        public Preference enable_permissions;

        /**
         * Removes the stored background and color keys from the default preferences, so each reads
         * back as its default. Each removal is a separate asynchronous apply.
         */
        public void clear_all_colors() {
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("background_type").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("background_color").apply();

            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("enable_blur").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("bg_opacity").apply();

            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("icons_label_color").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("alphabetic_index_color").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("scroll_icons_color").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("edit_icon_color").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("action_bg_color").apply();
            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("action_icon_color").apply();

            PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().remove("ring_color").apply();


        }

        private boolean restartOnChange(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            return true;
        }

        /**
         * Restarts the service and mirrors the new blur amount in the summary.
         */
        private boolean blurAmountChanged(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            blur_amount.setSummary(newValue.toString());
            return true;
        }

        public Preference.OnPreferenceChangeListener changeListener = this::restartOnChange;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.colors_and_backgrounds, rootKey);

            theme_select = findPreference("theme");
            bg_opacity = findPreference("bg_opacity");
            blur_amount = findPreference("blur_amount");
            bg_dimming = findPreference("bg_dimming");
            background_type = findPreference("background_type");
            background_color = findPreference("background_color");
            enable_permissions = findPreference("enable_permissions");
            select_image = findPreference("select_image");
            enable_blur = findPreference("enable_blur");


            // Unpurchased users see type, color, image and blur marked locked, have the opacity
            // and dimming sliders disabled outright, and see only a lock icon on blur amount.
            if (App.instance.purchaseState != 1) {
                background_type.setFullversion(false);
                background_color.setFullversion(false);
                background_color.setFullversion(false);
                select_image.setFullversion(false);
                enable_blur.setFullversion(false);

                bg_opacity.setEnabled(false);
                bg_dimming.setEnabled(false);
                bg_dimming.setIcon(R.drawable.ic_lock_outline_black_24dp);
                bg_opacity.setIcon(R.drawable.ic_lock_outline_black_24dp);
                blur_amount.setIcon(R.drawable.ic_lock_outline_black_24dp);

                background_type.setIcon(R.drawable.ic_lock_outline_black_24dp);
                background_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
                select_image.setIcon(R.drawable.ic_lock_outline_black_24dp);
                enable_blur.setIcon(R.drawable.ic_lock_outline_black_24dp);
            }

            SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());


            // The dark flag and the default background color both follow the stored theme.
            if (themePrefs.getString("theme", "").matches("dark")) {
                dark = true;
                background_color.setDefaultValue(getResources().getColor(R.color.dark));


            } else {
                dark = false;
                background_color.setDefaultValue(getResources().getColor(R.color.ligh_gray));

            }


            if (theme_select != null) {
                theme_select.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Context appContext = requireActivity().getApplicationContext();
                        if (appContext != null) {
                            // The theme change is accepted at once, and a DelayedChangeRunnable is
                            // posted on the fragment's view 200 ms later. Inside the anonymous
                            // class, this refers to the listener, not the fragment; the runnable
                            // also receives the preference and the new value.
                            requireView().postDelayed(new DelayedChangeRunnable(this, preference, newValue, 0), 200);
                        }
                        return true;
                    }
                });
            }


            // Opacity and dimming both restart the service and show the new slider value as their
            // summary.
            bg_opacity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    bg_opacity.setSummary(newValue.toString());
                    return true;
                }
            });

            bg_dimming.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    bg_dimming.setSummary(newValue.toString());
                    return true;
                }
            });


            blur_amount.setOnPreferenceChangeListener(this::blurAmountChanged);

            background_color.setOnPreferenceChangeListener(changeListener);
            enable_permissions.setOnPreferenceChangeListener(changeListener);
            select_image.setOnPreferenceChangeListener(changeListener);
            enable_blur.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    // isChecked still reports the old state. Enabling blur (was unchecked) shows
                    // blur_amount and disabling hides it, which matches the initial rule below.
                    if (enable_blur.isChecked()) {
                        blur_amount.setVisible(false);
                    } else {
                        blur_amount.setVisible(true);
                    }


                    return true;
                }
            });



            // Blur amount starts visible only while blur is enabled.
            blur_amount.setVisible(enable_blur.isChecked());


            // Stored slider values are copied into the sliders and their summaries: opacity
            // defaults to 100, blur to 5 and dimming to 0.
            int current = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("bg_opacity", 100);
            bg_opacity.setValue(current);
            bg_opacity.setSummary(String.valueOf(current));

            int blur_amount_request = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("blur_amount", 5);
            blur_amount.setValue(blur_amount_request);
            blur_amount.setSummary(String.valueOf(blur_amount_request));

            int dimming = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("bg_dimming", 0);
            bg_dimming.setValue(dimming);
            bg_dimming.setSummary(String.valueOf(dimming));

            // An empty or missing background type leaves the visibility defined in the resource; a
            // stored type applies its visibility set.
            if (!themePrefs.getString("background_type", "").matches("")) {
                setup_background_types(themePrefs.getString("background_type", ""));
            }


            background_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching the type resets opacity to 100 before the new mode's visibility is
                    // applied.
                    bg_opacity.setValue(100);
                    setup_background_types(newValue.toString());
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            // Android 13 (API 33) and later use READ_MEDIA_IMAGES; older versions use
            // READ_EXTERNAL_STORAGE.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";


            // Background selection is only enabled once image access is granted
            PermissionUtils request = new PermissionUtils();
            request.permissions = new String[]{permission};

            // A grant enables the background type choice. A denial disables it and reveals
            // enable_permissions so the user can ask again.
            request.callback = new PermissionCallback() {
                @Override
                public void onGranted() {
                    background_type.setEnabled(true);

                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    background_type.setEnabled(false);
                    enable_permissions.setVisible(true);
                }
            };
            request.request();


            enable_permissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {


                    // The same request repeated on demand; once access is granted, the
                    // enable_permissions entry hides itself again.
                    PermissionUtils request = new PermissionUtils();
                    request.permissions = new String[]{permission};

                    request.callback = new PermissionCallback() {
                        @Override
                        public void onGranted() {

                            background_type.setEnabled(true);
                            enable_permissions.setVisible(false);

                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            background_type.setEnabled(false);

                        }
                    };
                    request.request();

                    return true;
                }
            });
            select_image.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The result of this picker comes back through the hosting activity's
                    // onActivityResult, which decodes the image and stores it with save_file.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1111);


                    return true;
                }
            });


        }

        /**
         * Homescreen mode: blur and both sliders are shown, while the color and image pickers are
         * hidden.
         */
        public void enable_system_background() {
            background_color.setVisible(false);
            enable_blur.setVisible(true);
            select_image.setVisible(false);
            bg_opacity.setVisible(true);
            bg_dimming.setVisible(true);


        }


        /**
         * Visibility by mode: homescreen shows blur, opacity and dimming; custom_image also shows
         * the image picker; solid_color shows only the color. Any other string changes nothing.
         */
        public void setup_background_types(String mode) {
            switch (mode) {
                case "homescreen":
                    enable_system_background();


                    break;

                case "custom_image":

                    enable_custom_background();


                    break;
                case "solid_color":

                    enable_solid_color_background();


                    break;
            }


        }

        /**
         * Custom image mode: like homescreen, plus the image picker.
         */
        public void enable_custom_background() {
            background_color.setVisible(false);
            enable_blur.setVisible(true);
            select_image.setVisible(true);
            bg_opacity.setVisible(true);
            bg_dimming.setVisible(true);
        }

        /**
         * Solid color mode: only the color preference stays visible.
         */
        public void enable_solid_color_background() {
            background_color.setVisible(true);
            enable_blur.setVisible(false);
            select_image.setVisible(false);
            bg_opacity.setVisible(false);
            bg_dimming.setVisible(false);
        }
    }

    /**
     * Ring page with color, thickness and size. All three are locked unless purchased, and each
     * change restarts the service.
     */
    public static class RingAppearance extends PreferenceFragmentCompat {
        public CustomColorPreference ring_color;
        public CustomListPreferences ring_thickness;
        public CustomListPreferences ring_size;

        private boolean restartOnChange(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            return true;
        }

        public Preference.OnPreferenceChangeListener changeListener = this::restartOnChange;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.ring_preferences, rootKey);
            ring_color = findPreference("ring_color");
            ring_thickness = findPreference("ring_thickness");
            ring_size = findPreference("ring_size");

            if (App.instance.purchaseState != 1) {
                ring_thickness.setFullversion(false);
                ring_size.setFullversion(false);
                ring_color.setFullversion(false);

                ring_color.setIcon(R.drawable.ic_lock_outline_black_24dp);
                ring_thickness.setIcon(R.drawable.ic_lock_outline_black_24dp);
                ring_size.setIcon(R.drawable.ic_lock_outline_black_24dp);
            }
            ring_color.setOnPreferenceChangeListener(changeListener);
            ring_thickness.setOnPreferenceChangeListener(changeListener);
            ring_size.setOnPreferenceChangeListener(changeListener);
        }
    }

    /**
     * One-handed mode page: a switch and a dimming slider, both restarting the service on change.
     */
    public static class SmallHandPreferences extends PreferenceFragmentCompat {
        public SwitchPreference small_hand;
        public SeekBarPreference small_hand_dim;

        /**
         * Restarts the service and mirrors the new dimming value in the summary.
         */
        private boolean smallHandDimChanged(Preference preference, Object newValue) {
            ((SettingsMainPage) requireContext()).restart_service();
            small_hand_dim.setSummary(newValue.toString());
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.small_hand_preferences, rootKey);
            small_hand = findPreference("small_hand");
            small_hand_dim = findPreference("small_hand_dim");

            small_hand.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((SettingsMainPage) requireContext()).restart_service();
                    return true;
                }
            });

            small_hand_dim.setOnPreferenceChangeListener(this::smallHandDimChanged);

            // Stored dimming, default 50, is copied into the slider and shown as its summary.
            int current = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).getInt("small_hand_dim", 50);
            small_hand_dim.setValue(current);
            small_hand_dim.setSummary(String.valueOf(current));

        }
    }
}
