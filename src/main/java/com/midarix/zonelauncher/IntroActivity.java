/*
 * Runs the onboarding pager and, once the user moves past page 2, starts mainService and plays a
 * looping hand animation that shows which way to swipe from the trigger. onCreate sets the default
 * "theme" preference to "dark", records the screen size that startGuideAnimation later uses for
 * the swipe distance, and links the pager to its tabs. advanceOnboarding moves the pager forward
 * and uses canResolveIntent to check for MIUI permission editor activities. onBackPressed hides
 * the guide and returns to the first page.
 */
package com.midarix.zonelauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.launcher.actions.GuideAnimationListener;
import app.intro.IntroPagerAdapter;

import com.midarix.zonelauncher.ui.intro.CustomViewPager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import utils.ToastUtils;

public class IntroActivity extends AppCompatActivity {
    public RelativeLayout rootView;

    public RelativeLayout guideWrapper;
    public ImageView handImage;
    public TextView titleView, subtitleView, subtitle2View;

    /**
     * Pixel size of the display, captured in onCreate; startGuideAnimation reads it, so that
     * method must run after onCreate.
     */
    public int screenHeight, screenWidth;
    public Typeface regularFont, boldFont;

    public CustomViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.darker));

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Overwrites any earlier choice on each launch of this screen; Hotspot and RearrangeZones
        // read this key to pick their theme.
        mSharedPreferences.edit().putString("theme", "dark").apply();

        rootView = findViewById(R.id.root_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        IntroPagerAdapter adapter = new IntroPagerAdapter(this, getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // The drop_test extra opens the pager directly at page index 5.
        if (getIntent().getBooleanExtra("drop_test", false))
            viewPager.setCurrentItem(5);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and on every return; while coming_from_accessibility stays true,
        // each resume puts the pager back on page 2, because the flag is not cleared here.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("coming_from_accessibility", false))
            viewPager.setCurrentItem(2);
    }

    public void advanceOnboarding() {
        // && binds tighter than ||, so every page other than 2 advances by one, and page 2
        // advances by one only when one of the two MIUI intents resolves and the device runs P or
        // newer.
        int currentItem = viewPager.getCurrentItem();
        // On page 2 the next page is only shown on MIUI devices running Android P or newer
        if (currentItem != 2 || (canResolveIntent(App.appContext, new Intent("miui.intent.action.APP_PERM_EDITOR").addCategory(Intent.CATEGORY_DEFAULT)) || canResolveIntent(App.appContext, new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")))) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            viewPager.setCurrentItem(currentItem + 1);
        } else {
            // Reached only from page 2, this jumps over page 3 to page 4 and then starts
            // mainService, as a foreground service on Android O and newer.
            viewPager.setCurrentItem(currentItem + 2);
            try {
                Intent serviceIntent = new Intent(this, mainService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);

                // The hint is requested one second later on this thread's Handler, after the
                // service has had a chance to set mainService.instance; if it is still null, no
                // hint is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainService.instance != null)
                            mainService.instance.showFirstLaunchHint();
                    }
                }, 1000);

                startGuideAnimation();
            } catch (Exception e) {
                ToastUtils.showError(this);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reveals the guide overlay and animates the hand image along a swipe from the trigger side,
     * with the distance and direction derived from the screen width, the trigger side and the
     * navigation mode.
     */
    public void startGuideAnimation() {
        guideWrapper = findViewById(R.id.hand_wrapper);
        LinearLayout textGuide = findViewById(R.id.text_guide);
        handImage = findViewById(R.id.hand_image);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        subtitle2View = findViewById(R.id.subtitle2);

        regularFont = Typeface.createFromAsset(getAssets(), "fonts/GoogleSans-Regular.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/GoogleSans-Medium.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/GoogleSans-Bold.ttf");

        titleView.setTypeface(boldFont);
        subtitleView.setTypeface(regularFont);
        subtitle2View.setTypeface(regularFont);

        subtitle2View.setVisibility(View.GONE);

        guideWrapper.setVisibility(View.VISIBLE);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The side comes from the same "settings" file the other screens use; any value containing
        // "right" counts as right, and a missing key defaults to "right".
        String triggerPosition = settings.getString("triggerPosition", "right");

        // A right-side trigger gives a negative distance so the hand moves leftward; with a screen
        // width of 1080 this is -1080, and a left-side trigger gives +1080.
        int swipeLength = triggerPosition.contains("right") ? -screenWidth : screenWidth;
        int xValue, yValue = 0;


        Resources resources = getResources();
        // Looks up the platform integer config_navBarInteractionMode by name; an id of 0 means it
        // was not found, so the mode stays 0.
        int id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        int navigationMode = 0;
        if (id > 0)
            navigationMode = (resources.getInteger(id));

        // In mode 2, when the root view is taller than the reported screen height, or on Android Q
        // and newer, the swipe covers a quarter of the width plus 300 px downward and the second
        // subtitle is shown; for example, width 1080 with a right trigger gives (-270, 300)
        // instead of (-540, 0).
        if (navigationMode == 2 || rootView.getHeight() > screenHeight || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            xValue = swipeLength / 4;
            yValue = 300;
            subtitle2View.setVisibility(View.VISIBLE);
        } else {
            xValue = swipeLength / 2;
        }

        Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setRepeatCount(Animation.INFINITE);

        handImage.startAnimation(fadeAnimation);

        // Moves from the view's own position to (xValue, yValue) in one second and repeats without
        // end, together with the fade added to the set below.
        TranslateAnimation transitionAnimation = new TranslateAnimation(0, xValue, 0, yValue);
        transitionAnimation.setDuration(1000);
        transitionAnimation.setRepeatCount(Animation.INFINITE);
        transitionAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(transitionAnimation);
        animationSet.addAnimation(fadeAnimation);
        animationSet.setRepeatMode(Animation.RESTART);
        animationSet.setFillAfter(true);
        handImage.startAnimation(animationSet);

        // The listener receives this activity and is attached after the set has already been
        // started.
        animationSet.setAnimationListener(new GuideAnimationListener(this));

        guideWrapper.setClickable(true);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) handImage.getLayoutParams();
        // Pins the hand to the vertical centre of the trigger's side and picks the matching
        // drawable; only the left side also adds a YoYo FadeOutRight loop.
        if (triggerPosition.contains("right")) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            handImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_hand_right));
        } else {
            handImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_hand));
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Posting the call delays it until handImage has been through a layout pass with the
            // new rules.
            handImage.post(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.FadeOutRight)
                            .duration(1000)
                            .repeat(99999).playOn(handImage);
                }
            });
        }
        // Applying the edited params triggers a new layout, so the rule changes above take effect.
        handImage.setLayoutParams(layoutParams);
    }

    /**
     * Returns false for a null intent; MATCH_DEFAULT_ONLY counts only activities that accept
     * CATEGORY_DEFAULT, so an activity that can only be launched explicitly may not count.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        if (intent == null)
            return false;
        final PackageManager pm = context.getPackageManager();
        ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null;
    }

    @Override
    public void onBackPressed() {
        // Back first hides the guide if it is showing, then returns to page 0; only on page 0 does
        // it leave the activity.
        if (guideWrapper != null && guideWrapper.getVisibility() == View.VISIBLE) {
            guideWrapper.setVisibility(View.GONE);
        }

        if (viewPager.getCurrentItem() != 0)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }
}
