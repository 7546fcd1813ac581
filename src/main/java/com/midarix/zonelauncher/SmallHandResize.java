/*
 * Lets the user drag and resize a rectangle on a full-screen, immersive surface, then saves its
 * size and position as fractions of the screen in the "settings" preferences. onCreate applies the
 * theme and immersive flags, restores the saved fractions once the first layout pass has run, and
 * wires three touch listeners. Dragging the rectangle moves it, the top-left handle resizes from
 * that corner, and the bottom-right handle resizes from the opposite one. Save stores four
 * fractions and restarts mainService's running instance; cancel only closes the screen.
 */
package com.midarix.zonelauncher;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public class SmallHandResize extends AppCompatActivity {

    public Button saveButton, cancelButton;
    public RelativeLayout smallScreenLayout, mainBackgroundLayout, topLeftHandle, bottomRightHandle;
    /**
     * screenWidth comes from the display metrics. After layout, screenHeight is replaced by the
     * background layout's height, so every vertical fraction and clamp is relative to that layout
     * rather than the full display.
     */
    public int screenWidth, screenHeight;
    public SharedPreferences settingsPrefs;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(App.appContext);

        // requestWindowFeature must come before setContentView further down, otherwise the
        // framework throws because content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String app_theme = prefs.getString("theme", "");
        if (app_theme.matches("dark")) {
            setTheme(R.style.Dark_AppTheme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.darker));
        } else {
            setTheme(R.style.AppTheme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.ligh_gray));
        }
        // These flags hide both the status bar and the navigation bar. IMMERSIVE_STICKY lets a
        // swipe reveal them briefly without clearing the flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the system clears FULLSCREEN, the same flag set is reapplied so the
                        // screen goes back to immersive mode.
                        if ((visibility &
                                View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });


        setContentView(R.layout.activity_small_hand);
        // requireNonNull makes a theme without an action bar fail here with a
        // NullPointerException.
        Objects.requireNonNull(getSupportActionBar()).hide();

        // The size and position keys live in the named "settings" file, the same file
        // StarterActivity uses for fresh_install and run_times. It is separate from the default
        // preferences that hold the theme.
        settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE);

        smallScreenLayout = findViewById(R.id.smallScreen);
        mainBackgroundLayout = findViewById(R.id.mainBG);
        bottomRightHandle = findViewById(R.id.bottomRight);
        topLeftHandle = findViewById(R.id.topLeft);


        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_button);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;


        // post defers this block until after the first layout pass, when mainBackgroundLayout has
        // a real height; read earlier, getHeight would return 0.
        smallScreenLayout.post(new Runnable() {
            @Override
            public void run() {
                screenHeight = mainBackgroundLayout.getHeight();

                float useWidth;
                // With no saved values, the rectangle starts 80% of the width and 70% of the
                // height.
                useWidth = settingsPrefs.getFloat("small_window_width", (float) 0.8);

                float useHeight;
                useHeight = settingsPrefs.getFloat("small_window_height", (float) 0.7);

                // Example: a 1080-pixel-wide screen and a 2000-pixel-high background give width
                // round(1080*0.8)=864 and height round(2000*0.7)=1400.
                smallScreenLayout.getLayoutParams().height = Math.round(screenHeight * useHeight);
                smallScreenLayout.getLayoutParams().width = Math.round(screenWidth * useWidth);

                float small_window_x;
                small_window_x = settingsPrefs.getFloat("small_window_x", 0);

                float small_window_y;
                small_window_y = settingsPrefs.getFloat("small_window_y", 0);

                // No saved size yet: place the window in the bottom right corner
                if (settingsPrefs.getFloat("small_window_width", -100) == -100) {
                    // getFloat returns the -100 sentinel only while the width key has never been
                    // written. With the numbers above, x = 1080-864 = 216 and y = 2000-1400 = 600.
                    smallScreenLayout.setX(screenWidth - (screenWidth * useWidth));
                    smallScreenLayout.setY(screenHeight - (screenHeight * useHeight));
                } else {
                    // Saved x and y are fractions, so multiplying by the screen size gives pixels
                    // again; a saved x of 0.2 on a 1080-wide screen gives 216.
                    smallScreenLayout.setX(small_window_x * screenWidth);
                    smallScreenLayout.setY(small_window_y * screenHeight);
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pixels become fractions using the same references as loading: width and x over
                // the display width, height and y over the background height. For example,
                // 864/1080 = 0.8.
                float small_window_width = (float) smallScreenLayout.getWidth() / (float) screenWidth;
                float small_window_height = (float) smallScreenLayout.getHeight() / (float) screenHeight;
                float small_window_y = smallScreenLayout.getY() / screenHeight;
                float small_window_x = smallScreenLayout.getX() / screenWidth;

                // Each key uses its own editor and apply, so four asynchronous writes are queued.
                // Reads in this process see the new values at once.
                settingsPrefs.edit().putFloat("small_window_width", small_window_width).apply();
                settingsPrefs.edit().putFloat("small_window_height", small_window_height).apply();
                settingsPrefs.edit().putFloat("small_window_y", small_window_y).apply();
                settingsPrefs.edit().putFloat("small_window_x", small_window_x).apply();

                // When a mainService instance is set, its onDestroy and then its onCreate are
                // called directly, in that order. When none is set, only the preferences change.
                if(mainService.instance != null) {
                    mainService.instance.onDestroy();
                    mainService.instance.onCreate();
                }

                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Move listener: each MOVE event shifts the rectangle by how far the finger moved since
        // the previous event, then clamps it inside the screenWidth by screenHeight area.
        smallScreenLayout.setOnTouchListener(new View.OnTouchListener() {
            public int lastX, lastY, rawX, rawY, deltaX, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Raw coordinates are relative to the screen, so they stay steady while the
                // touched view itself moves under the finger.
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = rawX - lastX;
                        deltaY = rawY - lastY;


                        smallScreenLayout.setX(smallScreenLayout.getX() + deltaX);
                        smallScreenLayout.setY(smallScreenLayout.getY() + deltaY);


                        // The left and top clamps run before the right and bottom ones. Example:
                        // with width 864 and x dragged to 300, 300+864 = 1164 is over 1080, so x
                        // becomes 216.
                        if (smallScreenLayout.getX() < 0) {
                            smallScreenLayout.setX(0);
                        }

                        if (smallScreenLayout.getY() < 0) {
                            smallScreenLayout.setY(0);
                        }

                        if (smallScreenLayout.getX() + smallScreenLayout.getWidth() > screenWidth) {
                            smallScreenLayout.setX(screenWidth - smallScreenLayout.getWidth());
                        }

                        if (smallScreenLayout.getY() + smallScreenLayout.getHeight() > screenHeight) {
                            smallScreenLayout.setY(screenHeight - smallScreenLayout.getHeight());
                        }

                        // Storing the current point makes the next delta measure only the movement
                        // since this event, not since touch-down.
                        lastX = rawX;
                        lastY = rawY;

                        break;

                }
                return true;
            }
        });


        // Top-left handle: width and height change by the opposite of the finger movement, and x
        // and y shift by that movement, so the bottom-right corner stays put.
        topLeftHandle.setOnTouchListener(new View.OnTouchListener() {
            public int lastX, lastY, rawX, rawY, deltaX, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();


                        smallScreenLayout.setPivotX(smallScreenLayout.getX() + smallScreenLayout.getWidth());
                        smallScreenLayout.setPivotY(smallScreenLayout.getY() + smallScreenLayout.getHeight());


                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = rawX - lastX;
                        deltaY = rawY - lastY;

                        // Example: width 864 at x 216, with the finger moving 20 left (deltaX
                        // -20), gives width 884 and x 196, so the right edge stays at 1080.
                        smallScreenLayout.getLayoutParams().width = smallScreenLayout.getWidth() - deltaX;
                        smallScreenLayout.getLayoutParams().height = smallScreenLayout.getHeight() - deltaY;

                        smallScreenLayout.setY(smallScreenLayout.getY() + deltaY);
                        smallScreenLayout.setX(smallScreenLayout.getX() + deltaX);

                        if (smallScreenLayout.getX() < 0) {
                            smallScreenLayout.setX(0);
                        }

                        if (smallScreenLayout.getY() < 0) {
                            smallScreenLayout.setY(0);
                        }

                        if (smallScreenLayout.getX() + smallScreenLayout.getWidth() > screenWidth) {
                            smallScreenLayout.setX(screenWidth - smallScreenLayout.getWidth());
                        }

                        if (smallScreenLayout.getY() + smallScreenLayout.getHeight() > screenHeight) {
                            smallScreenLayout.setY(screenHeight - smallScreenLayout.getHeight());
                        }

                        // Minimum size floor: a height under a third of screenHeight is reset to a
                        // third plus one pixel. With a 2000-pixel background, any height under 666
                        // becomes 667.
                        if (smallScreenLayout.getHeight() < screenHeight / 3) {
                            smallScreenLayout.getLayoutParams().height = (screenHeight / 3) + 1;
                        }

                        if (smallScreenLayout.getWidth() < screenWidth / 3) {
                            smallScreenLayout.getLayoutParams().width = (screenWidth / 3) + 1;
                        }

                        // Writing LayoutParams fields directly does not trigger measuring again,
                        // so requestLayout is needed for the new size to appear.
                        smallScreenLayout.requestLayout();
                        topLeftHandle.requestLayout();

                        lastX = rawX;
                        lastY = rawY;


                        break;

                }
                return true;
            }
        });


        // Bottom-right handle: width and height grow or shrink by the finger movement while x and
        // y stay, so the top-left corner is fixed. The same edge clamps and one-third floors
        // apply.
        bottomRightHandle.setOnTouchListener(new View.OnTouchListener() {
            public int lastX, lastY, rawX, rawY, deltaX, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();


                        smallScreenLayout.setPivotX(0);
                        smallScreenLayout.setPivotY(0);


                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaX = rawX - lastX;
                        deltaY = rawY - lastY;

                        // Example: a width of 864 with the finger moving 50 to the right becomes
                        // 914; moving 50 to the left gives 814.
                        smallScreenLayout.getLayoutParams().width = smallScreenLayout.getWidth() + deltaX;
                        smallScreenLayout.getLayoutParams().height = smallScreenLayout.getHeight() + deltaY;

                        if (smallScreenLayout.getX() < 0) {
                            smallScreenLayout.setX(0);
                        }

                        if (smallScreenLayout.getY() < 0) {
                            smallScreenLayout.setY(0);
                        }

                        if (smallScreenLayout.getX() + smallScreenLayout.getWidth() > screenWidth) {
                            smallScreenLayout.setX(screenWidth - smallScreenLayout.getWidth());
                        }

                        if (smallScreenLayout.getY() + smallScreenLayout.getHeight() > screenHeight) {
                            smallScreenLayout.setY(screenHeight - smallScreenLayout.getHeight());
                        }

                        if (smallScreenLayout.getHeight() < screenHeight / 3) {
                            smallScreenLayout.getLayoutParams().height = (screenHeight / 3) + 1;
                        }

                        if (smallScreenLayout.getWidth() < screenWidth / 3) {
                            smallScreenLayout.getLayoutParams().width = (screenWidth / 3) + 1;
                        }

                        smallScreenLayout.requestLayout();
                        topLeftHandle.requestLayout();

                        lastX = rawX;
                        lastY = rawY;


                        break;

                }
                return true;
            }
        });


    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags whenever the window regains focus, because the system may
        // clear them while focus is elsewhere.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility
                    (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

}
