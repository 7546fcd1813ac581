/*
 * Started service that holds a full-screen overlay explaining how to switch on the app's
 * accessibility service. onCreate inflates the overlay and builds its window parameters but does
 * not attach it; callers reach the running service through the static instance and call
 * showOverlay to add it and fill in the steps. Tapping the background or the dismiss button
 * removes the overlay, rebuilds the views and stops the service. WifiToggleTask flips Wi-Fi on a
 * background thread and then also stops the service.
 */
package com.midarix.zonelauncher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import utils.ToastUtils;

public class helperService extends Service {
    public View overlayView;
    public WindowManager windowManager;
    /**
     * Static, so it is shared across instances and replaced each time onCreate runs.
     */
    public static WindowManager.LayoutParams overlayLayoutParams;
    public Button dismissButton;
    public RelativeLayout contextMenu;
    /**
     * Set in onCreate and never reset to null here.
     */
    public static helperService instance;
    public PackageManager packageManager;
    public View background;
    public RelativeLayout firstTimeMessage;
    public Button enableButton;
    public Button closeButton;
    public Button skipButton;
    public Button helpButton;
    public String pendingText;
    public dispatchedReltiveLayout accessibilityHelperLayout;
    public TextView messageText;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView messageImage;




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {

        // Published first so other components can call showOverlay once creation finishes.
        instance = this;

        // Inflated with no parent, so the window's size and flags come from overlayLayoutParams,
        // not from the layout root.
        overlayView = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_helper_service, null);
        firstTimeMessage  =  overlayView.findViewById(R.id.first_time_message);
        dismissButton = overlayView.findViewById(R.id.dismiss_accessibility);
        accessibilityHelperLayout = overlayView.findViewById(R.id.accessibility_helper);
        messageText = overlayView.findViewById(R.id.text_message);
        background = overlayView.findViewById(R.id.bg);
        contextMenu = overlayView.findViewById(R.id.context_menu);

        // The dimmed background and the dismiss button both lead to the same reset path.
        background.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ removeOverlayAndRestart(); }
        });


        dismissButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ removeOverlayAndRestart(); }
        });

        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY, and older releases
        // use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath, and
        // TRANSLUCENT lets it show through transparent areas.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            overlayLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,

                    PixelFormat.TRANSLUCENT

            );

        } else{
            overlayLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,

                    PixelFormat.TRANSLUCENT
            );

        }



        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Adding and removing the window animate like a dialog.
        overlayLayoutParams.windowAnimations = android.R.style.Animation_Dialog;




    }




    /**
     * Detaches the overlay, then re-runs onCreate to inflate a new, unattached view with fresh
     * listeners, and only then asks the system to stop the service. If the view was never
     * attached, removeView throws; the error is reported as Code 8 and the reset still goes ahead.
     * onDestroy here only calls super, so anything added to it would also run during this in-place
     * reset.
     */
    public void removeOverlayAndRestart(){
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e){
            ToastUtils.showMessage(App.appContext, "Code 8");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        onDestroy();
        onCreate();
        stopSelf();
    }

    /**
     * Precondition: onCreate has run, so windowManager and overlayView exist. If addView fails,
     * for example without overlay permission or because the view is already attached, it reports
     * Code 7 and still goes on to fill in the text.
     */
    public void showOverlay(){
        try {
            windowManager.addView(overlayView,  overlayLayoutParams);
        } catch (Exception e){
            ToastUtils.showMessage(App.appContext, "Code 7");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }




        //Check if it is MIUI phone
        BufferedReader reader = null;
        String miuiVersion = null;
        try
        {
            // Reads a system property through a child process and blocks the calling thread until
            // output arrives. On devices without the property the line comes back empty or null.
            Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            miuiVersion = reader.readLine();
            // Closing again in catch and finally has no effect on an already-closed
            // BufferedReader. Only IOException is caught here.
            reader.close();
            process.destroy();
        } catch (IOException e)
        {
            if (reader != null)
            {
                try { reader.close(); } catch (IOException e1) { e1.printStackTrace(); }
            }
        }
        finally
        {
            if (reader != null)
            {
                try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        // The three-step text appears only when the property is non-empty and the SDK is at least
        // P. Example: a device reporting a version on Android 9 gets three steps, while the same
        // device on Android 8, or any device with no value, gets two.
        if(TextUtils.isEmpty(miuiVersion) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            messageText.setText("1) Find 'Zone Launcher' from the screen below \n \n");
            messageText.append("2) Enable it");
        } else{
            messageText.setText("1) Open 'More downloaded services' \n \n");
            messageText.append("2) Find 'Zone Launcher' \n \n");
            messageText.append("3) Enable it");
        }



        // Made visible only here, after the text is in place.
        accessibilityHelperLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Inner, non-static task that uses the enclosing service's context and calls its stopSelf.
     */
    public class WifiToggleTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... params) {

            WifiManager wifiManager = (WifiManager)getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Reads the current Wi-Fi state and requests the opposite one.
            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());

            return null;
        }

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            // Runs on the main thread once the toggle request returns, and stops the service.
            stopSelf();


        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
