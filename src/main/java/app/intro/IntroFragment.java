/*
 * Drives one page of a six-step onboarding flow. The step number arrives in the fragment
 * arguments, and onCreate stores it, loads the fonts and publishes it to the view model.
 * onCreateView then switches on it to set up one shared set of label, subtitle, image, web view
 * and buttons for that step. Button handlers save choices to the trigger store and shared
 * preferences, open system settings screens or start services, then call the host IntroActivity's
 * advanceOnboarding. onResume dims the step-3 permission buttons once granted, and ProgressTask
 * loads the app list in the background on step 1 before revealing its button.
 */
package app.intro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.launcher.actions.ZoneDatabase;

import com.midarix.zonelauncher.App;
import com.midarix.zonelauncher.IntroActivity;
import com.midarix.zonelauncher.MyAccessibilityService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.StarterActivity;
import com.midarix.zonelauncher.helperService;
import com.midarix.zonelauncher.mainService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.Objects;

import utils.ToastUtils;

public class IntroFragment extends Fragment {

    /**
     * Scoped to this fragment; onCreate sets its selectedSection to this page's step number.
     */
    public IntroViewModel viewModel;
    /**
     * Step number counted from 1; it stays 1 when no arguments are given, which selects the
     * welcome page.
     */
    public int sectionNumber = 1;
    public ProgressBar progressBar;
    public WebView webView;
    /**
     * Set to true once the Enable Permission button on step 4 has been tapped.
     */
    public boolean settingsOpened;
    /**
     * Singleton from ZoneDatabase.getInstance; step 2 writes the chosen trigger side into it.
     */
    public ZoneDatabase triggerStore;
    /**
     * The typefaces are loaded in onCreate, which runs before onCreateView applies them to the
     * views.
     */
    public Typeface regularFont;
    public Typeface mediumFont;
    public Typeface boldFont;
    /**
     * Held as fields, unlike the other views, because onResume changes their alpha after the view
     * is built.
     */
    public Button mainButton;
    public Button secondButton;

    public IntroFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(IntroViewModel.class);
        if (getArguments() != null) {
            // The key must match the one IntroPagerAdapter.getItem writes, which stores position +
            // 1, so pager position 0 becomes step 1.
            sectionNumber = getArguments().getInt("section_number");
        }

        triggerStore = ZoneDatabase.getInstance(getContext());

        // requireNonNull throws if the fragment has no context at this point.
        regularFont = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "fonts/GoogleSans-Regular.ttf");
        mediumFont = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "fonts/GoogleSans-Medium.ttf");
        boldFont = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "fonts/GoogleSans-Bold.ttf");

        viewModel.selectedSection.setValue(sectionNumber);
    }

    /**
     * Walks every service the ActivityManager reports as running and compares each class name with
     * helperService's fully qualified name. Returns false when nothing matches, including when the
     * list is empty.
     */
    public static boolean isHelperServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical limit on how many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (helperService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_intro, container, false);
        progressBar = root.findViewById(R.id.progressBar);
        webView = root.findViewById(R.id.webView);

        final TextView sectionLabel = root.findViewById(R.id.section_label);
        final TextView subtitle = root.findViewById(R.id.subtitle);
        final Button nextButton = root.findViewById(R.id.next_button);
        mainButton = root.findViewById(R.id.main_button);
        secondButton = root.findViewById(R.id.second_button);
        final ImageView imageView = root.findViewById(R.id.image);

        sectionLabel.setTypeface(boldFont);
        subtitle.setTypeface(regularFont);
        mainButton.setTypeface(mediumFont);
        secondButton.setTypeface(mediumFont);

        // Each case shows and wires only the views its step uses, and views it leaves alone keep
        // the visibility they were inflated with. A number outside 1 to 6 leaves the inflated
        // layout unchanged.
        switch (sectionNumber) {
            case 1:
                imageView.setVisibility(View.VISIBLE);

                Drawable drawable = getResources().getDrawable(R.drawable.intro_animated_drawable);
                imageView.setImageDrawable(drawable);
                // The cast expects the drawable resource to be an animation list. Stopping a
                // running animation before start makes it play again from its first frame.
                AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
                if (animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
                animationDrawable.start();

                sectionLabel.setText("ZONE LAUNCHER");
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText("Launch ANY app from ANYWHERE");
                mainButton.setText("GET STARTED");
                mainButton.setTextColor(getResources().getColor(R.color.white));
                mainButton.setBackgroundTintList(getResources().getColorStateList(R.color.red_button));

                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IntroActivity) getContext()).advanceOnboarding();
                    }
                });
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays visible while ProgressTask loads the app list. Its
                // post-execute step hides the bar and makes mainButton visible.
                new ProgressTask(progressBar, mainButton).execute(new String[0]);
                break;
            case 2:
                sectionLabel.setText("How do you hold your Phone most often?");
                mainButton.setText("Left Hand");
                secondButton.setText("Right Hand");
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IntroActivity) getContext()).advanceOnboarding();
                        // The chosen side is stored twice, in ZoneDatabase and in the "settings"
                        // preferences file under "triggerPosition".
                        triggerStore.setTriggerPosition("left");
                        getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("triggerPosition", "left").apply();

                    }
                });

                secondButton.setVisibility(View.VISIBLE);
                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        triggerStore.setTriggerPosition("right");
                        getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("triggerPosition", "right").apply();
                        ((IntroActivity) getContext()).advanceOnboarding();
                    }
                });
                break;
            case 3:
                sectionLabel.setText("Please enable these permissions then press NEXT");
                secondButton.setText("Draw on top permission");
                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the permission is already granted, the tap only shows a toast.
                        if (hasOverlayPermission(IntroFragment.this)) {
                            Toast.makeText(getContext(), "Already enabled", Toast.LENGTH_SHORT).show();
                        } else {
                            // Builds a "package:" URI followed by this app's package name, so the
                            // overlay settings screen opens on this app's entry.
                            String uriStringTemp = "";
                            // Draw on top perm not granted
                            uriStringTemp += "package:";
                            uriStringTemp += getContext().getPackageName();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(uriStringTemp));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, 2084);
                        }
                    }
                });

                secondButton.setVisibility(View.VISIBLE);
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setText("Accessibility (optional)");
                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-null static instance is taken as the sign that the accessibility
                        // service is enabled.
                        if (MyAccessibilityService.instance != null) {
                            Toast.makeText(getContext(), "Already enabled", Toast.LENGTH_SHORT).show();
                        } else {
                            // Accessibility service not enabled
                            Intent intent = new Intent(getContext(), helperService.class);
                            // helperService is started before the settings screen opens, so it can
                            // be running when the delayed check below fires.
                            getContext().startService(intent);

                            Intent intent2 = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent2, 0);

                            // Records that the user left for accessibility settings. The NEXT
                            // button resets this flag to false.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("coming_from_accessibility", true).apply();

                            // Show overlay after service start
                            Handler h = new Handler();
                            // After 500 ms, the overlay is shown only if the ActivityManager lists
                            // helperService as running. Any exception is reported to Crashlytics
                            // and swallowed, including a null instance or a missing context.
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isHelperServiceRunning(getContext())) {
                                            helperService.instance.showOverlay();
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }

                    }
                });

                nextButton.setVisibility(View.VISIBLE);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("coming_from_accessibility", false).apply();

                        // Overlay permission is required to go on. Accessibility is optional, but
                        // skipping it needs confirmation in a dialog. With both enabled, the page
                        // advances directly.
                        if (hasOverlayPermission(IntroFragment.this)) {
                            if (MyAccessibilityService.instance == null) {
                                AlertDialog ad = new AlertDialog.Builder(getContext()).create();
                                ad.setTitle("Continue without enabling Accessibility service ?");
                                ad.setMessage("Disabling this permission makes the app more easily killed " +
                                        "by memory managers and it loses many of it's functionality.");
                                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        ((IntroActivity) getContext()).advanceOnboarding();
                                    }
                                });
                                ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                // Cancel only dismisses the dialog, which leaves the user on step
                                // 3.
                                ad.show();
                            } else {
                                ((IntroActivity) getContext()).advanceOnboarding();
                            }
                        } else {
                            Toast.makeText(getContext(), "Please accept the Draw permission first", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                break;
            case 4:
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setText("Enable Permission");
                sectionLabel.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Step 4 replaces the title with bundled HTML instructions loaded from the app's
                // assets.
                webView.loadUrl("file:///android_asset/xiaomi.html");
                webView.setBackgroundColor(Color.TRANSPARENT);

                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the permission editor activity cannot be started, startActivity
                        // throws and the step is skipped by advancing at once. In either case NEXT
                        // is revealed afterwards.
                        try {
                            openMiuiPermissionEditor(IntroFragment.this);
                        } catch (Exception e) {
                            ((IntroActivity) getContext()).advanceOnboarding();
                        }
                        nextButton.setVisibility(View.VISIBLE);
                        settingsOpened = true;
                    }
                });

                // Hides NEXT one second after the view is built, so it only returns once Enable
                // Permission has been tapped.
                nextButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setVisibility(View.GONE);
                    }
                }, 1000);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), mainService.class);
                        try {
                            // From API 26 a service started while the app may be in the background
                            // has to go through startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(intent);
                            } else {
                                getContext().startService(intent);
                            }
                            // Let the service come up before showing its first-launch hint
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the service is still not up after 500 ms, the hint is
                                    // skipped without retry.
                                    mainService service = mainService.instance;
                                    if (service != null) {
                                        service.showFirstLaunchHint();
                                    }
                                }
                            }, 500);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        ((IntroActivity) getContext()).advanceOnboarding();
                        ((IntroActivity) getContext()).startGuideAnimation();
                    }
                });

                break;
            case 5:
                mainButton.setVisibility(View.GONE);
                subtitle.setVisibility(View.GONE);
                sectionLabel.setVisibility(View.GONE);
                // Step 5 hides the text and the main button and only starts helperService.
                Intent intent = new Intent(getContext(), helperService.class);
                getContext().startService(intent);

                break;
            case 6:
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setTextColor(getResources().getColor(R.color.white));
                mainButton.setBackgroundTintList(getResources().getColorStateList(R.color.red_button));

                sectionLabel.setText("Well done!");
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText("Now let's start adding your custom shortcuts");
                mainButton.setText("LET'S GO");

                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores fresh_install as false in the "settings" preferences, then
                        // finishAffinity closes this activity and any below it in the same task
                        // before StarterActivity is launched.
                        getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("fresh_install", false).apply();
                        getActivity().finishAffinity();
                        Intent intent = new Intent(getContext(), StarterActivity.class);
                        intent.putExtra("helperServiceIsRunning", true);
                        startActivity(intent);
                    }
                });

                break;
            default:
                break;
        }

        return root;
    }

    /**
     * The result depends only on Settings.canDrawOverlays for App.appContext; the fragment
     * argument does not change it.
     */
    public static boolean hasOverlayPermission(IntroFragment fragment) {
        boolean result = true;
        if (Settings.canDrawOverlays(App.appContext)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Opens a vendor-specific permission editor by its explicit component and passes this app's
     * package name as an extra. startActivity throws if that component does not exist on the
     * device, and the step 4 caller catches this.
     */
    public static void openMiuiPermissionEditor(IntroFragment fragment) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", Objects.requireNonNull(fragment.getContext()).getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After one second, each step-3 permission button drops to 40% opacity if its permission
        // is granted and goes back to full opacity otherwise. On every other step both stay at
        // full opacity.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasOverlayPermission(IntroFragment.this) && sectionNumber == 3) {
                    secondButton.setAlpha(0.4f); // make it dimmer
                } else {
                    secondButton.setAlpha(1.0f);
                }
                if (MyAccessibilityService.instance != null && sectionNumber == 3) {
                    mainButton.setAlpha(0.4f);
                } else {
                    mainButton.setAlpha(1.0f);
                }
            }
        }, 1000);
    }

    /**
     * Hides the progress bar and shows the button once the background work is done.
     */
    public static class ProgressTask extends AsyncTask {
        /**
         * Weak references let the views be garbage-collected if the fragment is destroyed while
         * the load is still running.
         */
        public WeakReference<Button> buttonRef;
        public WeakReference<ProgressBar> progressRef;

        public ProgressTask(ProgressBar progress, Button button) {
            buttonRef = new WeakReference<>(button);
            progressRef = new WeakReference<>(progress);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public Object doInBackground(Object[] objects) {
            // Runs on a worker thread and passes the application context and its package manager,
            // so no fragment reference is held.
            ToastUtils.loadApps(true, App.appContext, App.appContext.getPackageManager());

            return null;
        }

        @Override
        public void onPostExecute(Object s) {
            // doInBackground always returns null, and casting null to String always succeeds.
            super.onPostExecute((String) s);
            // A missing view, collected or never set, is skipped rather than dereferenced.
            if (progressRef.get() != null) {
                ProgressBar progress = progressRef.get();
                progress.setVisibility(View.GONE);
            }
            if (buttonRef.get() != null) {
                Button button = buttonRef.get();
                button.setVisibility(View.VISIBLE);
            }
        }
    }
}
