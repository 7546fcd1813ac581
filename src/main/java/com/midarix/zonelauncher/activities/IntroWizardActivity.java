/*
 * Runs the first-run intro: a tabbed ViewPager of intro pages, an animated hand that shows where
 * to swipe, and control of the app's foreground mainService. onCreate measures the screen, opens
 * the preference file and sets up the pager, and setupHandGuide relies on those values, so it must
 * run after onCreate. The service is bound in onStart and unbound in onPause or onDestroy, and
 * restart_service stops and restarts it through a one-second CountDownTimer. Page changes come
 * from goToNextPage, onBackPressed, onResume and the drop_test intent extra.
 */
package com.midarix.zonelauncher.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.midarix.zonelauncher.IMainService;
import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.mainService;
import com.midarix.zonelauncher.ui.intro.CustomViewPager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.intro.IntroPagerAdapter;
import app.launcher.actions.GuideAnimationListener;
import app.launcher.actions.ShortcutActions;

import utils.ToastUtils;

public class IntroWizardActivity extends AppCompatActivity  {
    public TextView titleView;
    public TextView subtitleView;
    public TextView subtitle2View;
    public CustomViewPager viewPager;
    public Typeface typeface;
    /**
     * Real display height minus the status bar height, set in onCreate; for example 2340 px with a
     * 63 px status bar gives 2277.
     */
    public int screenHeight;
    public int screenWidth;
    public SharedPreferences prefs;
    public ImageView handImage;
    public RelativeLayout handWrapper;
    public RelativeLayout rootView;

    /**
     * Set from the binder once the bind made in onStart connects.
     */
    public IMainService launcherService;
    /**
     * True when bindService accepted the bind or the connection arrived; cleared whenever onPause
     * or onDestroy unbinds, so unbindService is not called twice.
     */
    public boolean serviceBound;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
            launcherService = IMainService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    /**
     * One-second countdown with no work on each tick. When it finishes it stops mainService and
     * starts it again as a foreground service; restart_service cancels and restarts it, so several
     * calls within one second lead to a single restart.
     */
    public CountDownTimer timer = new CountDownTimer(1000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent(IntroWizardActivity.this.getApplicationContext(), mainService.class);
            try {
                // A failure to stop is ignored so that the start below still runs.
                IntroWizardActivity.this.stopService(intent);
            } catch (Exception e) {
            }
            ContextCompat.startForegroundService(IntroWizardActivity.this.getApplicationContext(), intent);
        }
    };

    /**
     * Styles the guide text and animates the hand away from the trigger side. Needs prefs,
     * rootView, handWrapper, screenWidth and screenHeight from onCreate, and a finished layout,
     * since rootView.getHeight() is 0 before layout.
     */
    public void setupHandGuide(){
        final LinearLayout textGuide = findViewById(R.id.text_guide);
        handImage        = findViewById(R.id.hand_image);
        titleView       =  findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        subtitle2View = findViewById(R.id.subtitle2);
        
        typeface = Typeface.createFromAsset(getAssets(),  "fonts/GoogleSans-Regular.ttf");
        Typeface.createFromAsset(getAssets(),  "fonts/GoogleSans-Medium.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(),  "fonts/GoogleSans-Bold.ttf");
        titleView.setTypeface(boldTypeface);
        subtitleView.setTypeface(typeface);
        subtitle2View.setTypeface(typeface);
        
        Intent startIntent = getIntent();

        // With drop_test only the fonts are applied; onCreate also hides the hand in that case.
        if(startIntent.getBooleanExtra("drop_test", false) == true)
        return;

        subtitle2View.setVisibility(View.GONE);
        
        handWrapper.setVisibility(View.INVISIBLE);
        
        // The wrapper turns visible 300 ms later, matching the animation set's 300 ms start
        // offset.
        handImage.postDelayed(() -> handWrapper.setVisibility(View.VISIBLE), 300);

        int myX         = 0;
        int myY          = 0;

        String position = prefs.getString("triggerPosition", "right");
        
        // Before Android 10, when the root view fills the real height minus the status bar, the
        // hand moves 600 px down and the second subtitle shows; otherwise it moves half a screen
        // width sideways.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && rootView.getHeight() == screenHeight){
            subtitle2View.setVisibility(View.VISIBLE);
            
            myY = 600;
        }
        else{
            // A right-side trigger sends the hand left: a width of 1080 gives -1080 and then -540.
            // Any other position gives +540.
            myX = position.contains("right") ? -screenWidth : screenWidth;
            myX = myX/2;
        }
        
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
       
        //set duration for start
        alpha.setDuration(1000);
        //after animation,if you want to keep the state then use below line
        alpha.setFillAfter(true);
        //Here you can define the number of times animation will repeat
        //It can also take variable -1 which will repeat infinetly
        alpha.setRepeatCount(Animation.INFINITE);
        handImage.startAnimation(alpha);
            
        
        // define animation
        TranslateAnimation anim = new TranslateAnimation(0, myX, 0, myY);
        
        //set duration for start
        anim.setDuration(1000);
        //after animation,if you want to keep the state then use below line
        anim.setFillAfter(true);
        //Here you can define the number of times animation will repeat
        //It can also take variable -1 which will repeat infinetly
        anim.setRepeatCount(Animation.INFINITE);
        
        // true makes the children share the set's interpolator; starting the set replaces the lone
        // alpha animation started above.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(anim);
        set.addAnimation(alpha);
        
        set.setRepeatMode(Animation.RESTART);
        //Here you can define the delay you want to have between individual loop(ie per start)
        set.setStartOffset(300);
        set.setFillAfter(true);
        
        //finally set the animation in your ImageView
        handImage.startAnimation(set);
        
        set.setAnimationListener(new GuideAnimationListener(this));
        
        // The cast requires the hand's parent to be a RelativeLayout, which the rules below depend
        // on.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handImage.getLayoutParams();


        // A right trigger pins the hand to the right edge, centered vertically; removeRule drops
        // the opposite edge rule so only one edge is set.
        if(position.contains("right")){
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            handImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_hand_right));
        }
        else{
            handImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_hand));
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            // Posted so the YoYo fade-out starts after layout; it repeats 99999 times on top of
            // the translation set.
            handImage.post(new Runnable() {
                @Override
                public void run() {
                        YoYo.with(Techniques.FadeOutRight)
                            .duration(1000)
                            .repeat(99999)
                            .playOn(handImage);
                    }
            });
        }

        // Setting the params again is what makes the rule changes take effect.
        handImage.setLayoutParams(params);
    }
    
    
    // test whether an Intent can be handled
    public static boolean isIntentResolvable(Context context, Intent intent) {
        // False for a null intent; MATCH_DEFAULT_ONLY counts only activities that accept
        // CATEGORY_DEFAULT, the ones an implicit startActivity would pick.
        return intent != null && context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
    
    public void goToNextPage(){
        int currentPage = viewPager.getCurrentItem();
        // From page 2 the pager goes to page 3 only when the permission editor resolves on Android
        // 9 or newer; otherwise page 3 is skipped and page 4 shows. Any other page just moves
        // ahead by one.
        if(currentPage == 2){
            try{
                if(isMiuiPermissionEditorAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                viewPager.setCurrentItem(currentPage + 1);
                else
                viewPager.setCurrentItem(currentPage + 2);
                
            }
            catch(Exception e){
                // A failure is logged and sent to Crashlytics, and the page stays where it was.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else
        viewPager.setCurrentItem(currentPage + 1);
    }
    
    public boolean isMiuiPermissionEditorAvailable() {
        // True if either the editor action or the explicit securitycenter component resolves.
        return isIntentResolvable(getApplicationContext(), new Intent("miui.intent.action.APP_PERM_EDITOR").addCategory(Intent.CATEGORY_DEFAULT)) || isIntentResolvable(getApplicationContext(), new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")));
    }
    
    
    public void startMainService(){
        // The show_first_time_views flag is written before the permission check, so it is set even
        // when the service does not start.
        prefs.edit().putBoolean("show_first_time_views", true).apply();
        // Without overlay permission only a message is shown.
        if (Settings.canDrawOverlays(this)) { //if drawing on top of view is permited
            Intent serviceLauncher = new Intent(this, mainService.class);
            try {
                ContextCompat.startForegroundService(getApplicationContext(), serviceLauncher);
            } catch (Exception e) {
                ToastUtils.showError(getApplicationContext());
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else {
            ToastUtils.showMessage(getApplicationContext(), "You need to enable 'Draw on top' permissions");
        }
    }
    
    @Override
    public void onBackPressed(){
        // A visible hand is hidden first. Back from any page but 0 returns to page 0, and only
        // page 0 closes the activity.
        if(handWrapper != null)
        if(handWrapper.getVisibility() == View.VISIBLE)
        handWrapper.setVisibility(View.GONE);
        if (viewPager.getCurrentItem() != 0)
        viewPager.setCurrentItem(0);
        else
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);
        // The file name is the package name plus "_settings".
        prefs = getSharedPreferences(getPackageName() + "_settings", Context.MODE_MULTI_PROCESS);
        
        getWindow().setNavigationBarColor(getResources().getColor(R.color.darkest));
        // Forces the dark theme preference, which FolderEditorActivity reads when it picks its
        // theme.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("theme", "dark").apply();
        rootView = findViewById(R.id.root_view);
        handWrapper = findViewById(R.id.hand_wrapper);

        
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, hence the status bar subtraction below.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
       
        screenHeight = metrics.heightPixels;
        
        // The status_bar_height dimension is looked up by name; if it is missing the id is 0 and
        // nothing is subtracted.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        screenHeight -= statusBarHeight;
        screenWidth = metrics.widthPixels;
        
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(introPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        Intent intent = getIntent();

        // drop_test jumps straight to page 5 with the hand hidden.
        if(intent.getBooleanExtra("drop_test", false) == true){
            viewPager.setCurrentItem(5);
            handWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(this.serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because of this unbind, the service stays bound only from onStart until the first
        // onPause.
        if (serviceBound) {
            unbindService(this.serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The coming_from_accessibility flag is not cleared here, so while it is set every resume
        // moves the pager to page 2.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("coming_from_accessibility", false)) {
            viewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flags of 0 bind without creating the service, so it connects only if mainService is
        // already running; the return value records whether the bind was accepted.
        serviceBound = bindService(new Intent(this, mainService.class), this.serviceConnection, 0);
    }

    public void restart_service() {
        // Restarts only when mainService is running and overlay permission is granted; the timer
        // does the stop and the start one second later.
        if (ShortcutActions.isServiceRunning(mainService.class, getApplicationContext())) {
            if (Settings.canDrawOverlays(getApplicationContext())) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer.start();
                }
            }
        }
    }
}
