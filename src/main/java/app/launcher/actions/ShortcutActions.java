/*
 * Carries out the shortcut actions a trigger can be bound to, identified by string keys such as
 * "home" or "torch", and gives each key's icon and label. The navigation and system keys go
 * through global actions on the static accessibility service instance. Last app and the context
 * menu read recent usage events. Wi-Fi and the context menu start a helper service and act on its
 * static instance one second later. getAvailableActions lists the keys offered on the running
 * platform version, while the icon and label lookups also accept keys that performAction ignores.
 */
package app.launcher.actions;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.midarix.zonelauncher.AccessibilityPermission;
import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.helperService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.gun0912.tedpermission.TedPermission;
import utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ShortcutActions extends App {
    /**
     * Scans the running services reported by ActivityManager and returns true on the first one
     * whose class name equals the given class's name. It returns false when none match.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relaunches the most recent app other than the one in front. It collects activity events from
     * the last 30 seconds (and up to 10 seconds ahead), newest first. It then starts the first
     * entry whose package differs from the newest event's package, is not the current default home
     * app, and is not the system recents screen.
     */
    public static void launchLastApp(final Context context) {
        UsageStatsManager mUsageStatsManager;

        // Usage access counts as granted when the app-op is allowed, or when it is left at its
        // default and the PACKAGE_USAGE_STATS permission is held. Without access, the settings
        // screen is opened and a toast is shown, and the method does not return here.
        int mode = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED || (mode == AppOpsManager.MODE_DEFAULT && context.
                checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                == PackageManager.PERMISSION_GRANTED);

        if (!granted) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            android.widget.Toast.makeText(context, "Enable Zone Launcher to access this feature", Toast.LENGTH_LONG).show();
        }
        mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        // The window runs from now minus 30 000 ms to now plus 10 000 ms. Events with no class
        // name are dropped. Both lists get exactly one entry per kept event, so they stay
        // index-aligned.
        UsageEvents events = mUsageStatsManager.queryEvents(System.currentTimeMillis() - 1000 * 30, System.currentTimeMillis() + 1000 * 10);
        UsageEvents.Event event = new UsageEvents.Event();
        ArrayList<String> runningActivityPackages = new ArrayList<>();
        ArrayList<String> runningActivityClass = new ArrayList<>();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getClassName() != null) {
                runningActivityPackages.add(event.getPackageName());
                runningActivityClass.add(event.getClassName());
            }
        }

        // Reversing both lists the same way keeps them aligned and puts the newest event at index
        // 0, which is taken as the app in front.
        Collections.reverse(runningActivityPackages);
        Collections.reverse(runningActivityClass);

        for (int i = 0; i < runningActivityPackages.size(); i++) {
            if (runningActivityPackages.get(i) != null && runningActivityClass.get(i) != null) {
                // matches treats the newest package name as a regular expression, so its dots
                // match any character. With an empty list the loop body never runs, so get(0) is
                // never reached here.
                if (!runningActivityPackages.get(i).matches(runningActivityPackages.get(0))) {

                    // Check if this is a home app or not
                    // If is not, proceed
                    // if is a home app, continue
                    String currentApp = runningActivityPackages.get(i);
                    // The default home app is resolved for every candidate, and events from it are
                    // skipped so the shortcut does not land on the home screen.
                    Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
                    homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo resolveInfo = appContext.getPackageManager().resolveActivity(homeScreenIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    String currentHomePackage = "";
                    if (resolveInfo != null)
                        currentHomePackage = resolveInfo.activityInfo.packageName;

                    if (!currentApp.matches(currentHomePackage)) {
                        if (!runningActivityClass.get(i).matches("com.android.systemui.recents.RecentsActivity")) {
                            // The first candidate that passes every filter ends the loop, whether
                            // the start succeeds or fails. If starting the exact activity fails
                            // with a "Permission Denial" message, the package's launch intent is
                            // tried instead. Any other exception is only printed.
                            try {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setClassName(runningActivityPackages.get(i), runningActivityClass.get(i));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                                break;
                            } catch (Exception ex) {
                                if (String.valueOf(ex.getMessage()).contains("Permission Denial")) {
                                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(runningActivityPackages.get(i));
                                    if (intent != null) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        appContext.startActivity(intent);
                                    }
                                }
                                ex.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses a branch by key using regex matches; every key here is plain text, so each matches
     * only itself. Each branch either completes and returns, or reports a failure through
     * Crashlytics and a toast and returns. For the accessibility actions, the branch falls through
     * to the permission prompt when no service instance exists. An unknown key returns with no
     * effect.
     */
    public static void performAction(String actionType, final Context context) {
        if (actionType.matches("home")) {
            // The static instance is read once into a local, so the null check and the call use
            // the same object.
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("recents")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("back")) {
            if (MyAccessibilityService.instance != null) {
                try {
                    // Back is posted 200 ms later, and the static instance is read again when the
                    // runnable runs. The try covers only the posting. new Handler() binds to the
                    // calling thread's Looper, so this must be called on a thread that has one,
                    // such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                        }
                    }, 200);

                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("notifications")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("power")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("split_screen")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("new_screenshot")) {
            if (MyAccessibilityService.instance != null) {
                try {
                    // Same 200 ms delay and the same Looper requirement as the back action. The
                    // instance is read again inside the runnable.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                        }
                    }, 200);
                    return;

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("new_lockscreen")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("quick_settings")) {
            AccessibilityService accessibilityService = MyAccessibilityService.instance;
            if (accessibilityService != null) {
                try {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                    return;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    ToastUtils.showMessage(context, "Accessibility service error");
                    return;
                }
            }
        } else if (actionType.matches("last_app")) {
            // Any exception from launchLastApp, such as a missing system service, is recorded and
            // shown as a generic error toast.
            try {
                launchLastApp(context);
                return;
            } catch (Exception e) {
                ToastUtils.showError(context);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return;
            }

        } else if (actionType.matches("torch")) {
            try {
                // Requests the camera permission through the permission library. TorchToggler is
                // the listener that receives the outcome of the check.
                TedPermission.Builder permissionRequest = TedPermission.with(context);
                permissionRequest.setPermissions(android.Manifest.permission.CAMERA);
                permissionRequest.setPermissionListener(new TorchToggler(context));
                permissionRequest.check();
                return;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(context);
                return;
            }
        } else if (actionType.matches("wifi")) {
            try {
                // The helper service is started as a foreground service from O onward and as a
                // plain service before that. After one second, if the service is reported as
                // running, a Wi-Fi toggle task is run on its static instance. Otherwise nothing
                // happens.
                Intent serviceIntent = new Intent(context, helperService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isServiceRunning(helperService.class, context)) {
                            helperService.instance.new WifiToggleTask().execute();
                        }
                    }
                }, 1000);
                return;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(context);
                return;
            }
        } else if (actionType.matches("bluetooth")) {
            try {
                // getDefaultAdapter returns null on a device without Bluetooth. The resulting
                // NullPointerException lands in the catch below and shows the generic error toast.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                } else {
                    bluetoothAdapter.enable();
                }
                return;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(context);
                return;
            }
        } else if (actionType.matches("context_menu")) {
            // This branch returns after its catch. A failure in showContextMenu, including an
            // empty event list, therefore never reaches the accessibility prompt.
            try {
                showContextMenu(context);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ToastUtils.showError(context);
            }
            return;
        } else {
            return;
        }
        // Reached only when an accessibility action was requested without the service running
        promptAccessibilityPermission(context);
    }

    /**
     * Returns the drawable resource for a key, or 0 for any key not listed. "old_screenshot" and
     * "new_screenshot" share one image.
     */
    public static int getActionIcon(String actionType) {
        if (actionType.matches("home")) return R.drawable.home_action;
        else if (actionType.matches("back")) return R.drawable.back_action;
        else if (actionType.matches("recents")) return R.drawable.recents_action;
        else if (actionType.matches("power")) return R.drawable.power_action;
        else if (actionType.matches("notifications")) return R.drawable.notifications_action;
        else if (actionType.matches("split_screen")) return R.drawable.split_action;
        else if (actionType.matches("new_screenshot")) return R.drawable.screenshot_action;
        else if (actionType.matches("old_screenshot")) return R.drawable.screenshot_action;
        else if (actionType.matches("new_lockscreen")) return R.drawable.lockscreen_action;
        else if (actionType.matches("quick_settings")) return R.drawable.quicksettings_action;
        else if (actionType.matches("wifi")) return R.drawable.wifi_action;
        else if (actionType.matches("hotspot")) return R.drawable.hotspot_action;
        else if (actionType.matches("torch")) return R.drawable.flash_action;
        else if (actionType.matches("bluetooth")) return R.drawable.bluetooth_action;
        else if (actionType.matches("lock_orientation")) return R.drawable.screenrotation_action;
        else if (actionType.matches("last_app")) return R.drawable.lastapp_action;
        else if (actionType.matches("context_menu")) return R.drawable.context_menu;
        else if (actionType.matches("folder")) return R.drawable.ic_folder_black_24dp;
        return 0;
    }

    /**
     * Returns the keys in the order they are added. The screenshot and lock-screen keys are
     * offered only from API 28 (P), and Wi-Fi only below API 29 (Q). "context_menu" is always
     * first.
     */
    public static ArrayList<String> getAvailableActions() {
        ArrayList<String> actionsList = new ArrayList<>();
        actionsList.add("context_menu");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            actionsList.add("new_screenshot");
            actionsList.add("new_lockscreen");
        }

        actionsList.add("split_screen");
        actionsList.add("last_app");
        actionsList.add("torch");
        actionsList.add("home");
        actionsList.add("back");
        actionsList.add("recents");
        actionsList.add("power");
        actionsList.add("notifications");
        actionsList.add("quick_settings");
        actionsList.add("bluetooth");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            actionsList.add("wifi");
        }

        return actionsList;
    }

    /**
     * Shows a short toast, then opens the AccessibilityPermission screen. FLAG_ACTIVITY_NEW_TASK
     * is needed because the context may not be an activity.
     */
    public static void promptAccessibilityPermission(final Context context) {
        Toast.makeText(context, "Accessibility service needs to be enabled first.",
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(context, AccessibilityPermission.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the display label for a key, or null for any key not listed. Callers must handle
     * null before showing it.
     */
    public static String getActionLabel(String actionType) {
        if (actionType.matches("home"))
            return "Home";
        else if (actionType.matches("folder"))
            return "Folder";
        else if (actionType.matches("back"))
            return "Back";
        else if (actionType.matches("recents"))
            return "Recents";
        else if (actionType.matches("power"))
            return "Power Menu";
        else if (actionType.matches("notifications"))
            return "Notifications";
        else if (actionType.matches("split_screen"))
            return "Split Screen";
        else if (actionType.matches("new_screenshot"))
            return "Screenshot";
        else if (actionType.matches("old_screenshot"))
            return "Screenshot";
        else if (actionType.matches("new_lockscreen"))
            return "Lockscreen";
        else if (actionType.matches("quick_settings"))
            return "Quick Settings";
        else if (actionType.matches("wifi"))
            return "WIFI";
        else if (actionType.matches("hotspot"))
            return "Hotspot";
        else if (actionType.matches("torch"))
            return "Torch";
        else if (actionType.matches("bluetooth"))
            return "Bluetooth";
        else if (actionType.matches("lock_orientation"))
            return "Orientation";
        else if (actionType.matches("last_app"))
            return "Last App";
        else if (actionType.matches("context_menu"))
            return "Context Menu";
        return null;
    }

    /**
     * Repeats the usage-access check and event collection of launchLastApp, and takes the newest
     * event's package as the app in front. After one second it fills the helper service's overlay
     * with that package's icon, label and version name. It then sets listeners on four buttons,
     * shows the context menu view, and adds the overlay to the window.
     */
    public static void showContextMenu(final Context context) {
        UsageStatsManager mUsageStatsManager;

        int mode = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED || (mode == AppOpsManager.MODE_DEFAULT && context.
                checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                == PackageManager.PERMISSION_GRANTED);

        if (!granted) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            android.widget.Toast.makeText(context, "Enable Zone Launcher to access this feature", Toast.LENGTH_LONG).show();
        }
        mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        UsageEvents events = mUsageStatsManager.queryEvents(System.currentTimeMillis() - 1000 * 30, System.currentTimeMillis() + 1000 * 10);
        UsageEvents.Event event = new UsageEvents.Event();
        ArrayList<String> runningActivityPackages = new ArrayList<>();
        ArrayList<String> runningActivityClass = new ArrayList<>();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getClassName() != null) {
                runningActivityPackages.add(event.getPackageName());
                runningActivityClass.add(event.getClassName());
            }
        }

        Collections.reverse(runningActivityPackages);
        Collections.reverse(runningActivityClass);

        // The helper service is started before the delay, so its instance and overlay view can
        // exist by the time the runnable runs.
        context.startService(new Intent(context, helperService.class));

        // With no events in the window, get(0) throws. performAction catches that and reports it
        // through ToastUtils.showError.
        final String pkg = runningActivityPackages.get(0);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the service is not reported as running after one second, nothing is shown.
                if (isServiceRunning(helperService.class, context)) {
                    helperService.instance.pendingText = pkg;

                    // Each service field is bound to an overlay view by id. The listeners below
                    // attach by field, so closeButton gets AppDetailsClickListener and skipButton
                    // gets ShareClickListener.
                    helperService.instance.messageImage = helperService.instance.overlayView.findViewById(R.id.app_icon);
                    helperService.instance.titleText = helperService.instance.overlayView.findViewById(R.id.version);
                    helperService.instance.subtitleText = helperService.instance.overlayView.findViewById(R.id.app_name);
                    helperService.instance.helpButton = helperService.instance.overlayView.findViewById(R.id.uninstall);
                    helperService.instance.enableButton = helperService.instance.overlayView.findViewById(R.id.google_play);
                    helperService.instance.skipButton = helperService.instance.overlayView.findViewById(R.id.share);
                    helperService.instance.closeButton = helperService.instance.overlayView.findViewById(R.id.info);

                    helperService.instance.packageManager = App.appContext.getPackageManager();
                    PackageInfo packageInfo = null;
                    // If the package is not found, the error is only printed, and the icon, label
                    // and version views are left as they were.
                    try {
                        packageInfo = helperService.instance.getPackageManager().getPackageInfo(helperService.instance.pendingText, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (packageInfo != null) {
                        helperService.instance.messageImage.setBackground(packageInfo.applicationInfo.loadIcon(helperService.instance.packageManager));
                        helperService.instance.subtitleText.setText(packageInfo.applicationInfo.loadLabel(helperService.instance.packageManager));
                        helperService.instance.titleText.setText(packageInfo.versionName);
                    }

                    helperService.instance.closeButton.setOnClickListener(new AppDetailsClickListener(helperService.instance));
                    helperService.instance.skipButton.setOnClickListener(new ShareClickListener(helperService.instance));
                    helperService.instance.helpButton.setOnClickListener(new UninstallClickListener(helperService.instance));
                    helperService.instance.enableButton.setOnClickListener(new PlayStoreClickListener(helperService.instance));

                    helperService.instance.contextMenu.setVisibility(View.VISIBLE);

                    // addView fails, for example, when the overlay view is already attached to a
                    // window. The failure is recorded and a short code toast is shown instead.
                    try {
                        helperService.instance.windowManager.addView(helperService.instance.overlayView, helperService.overlayLayoutParams);
                    } catch (Exception e) {
                        ToastUtils.showMessage(appContext, "Code 13");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }
}
