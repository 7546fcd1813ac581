/*
 * Runs a foreground service that keeps launcher overlays in WindowManager windows: edge trigger
 * windows built from the database's trigger rows, a separate shadow window, and a full-screen main
 * window, added hidden, that holds a category bar, an app grid and a letter index. onCreate builds
 * all of it in one fixed order, because later steps read fields that earlier ones set. During a
 * drag, listeners on category buttons, scroll strips, the edit button and the grid change what the
 * grid shows, and a drop calls hideWindow. FilterAppsTask and LoadAppsTask read the database off
 * the UI thread and share static fields with the service and LaunchItemAdapter.
 */
package com.midarix.zonelauncher;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.activities.EditorActivity;

import app.launcher.actions.AppEntry;
import app.launcher.actions.AppEntry2;
import app.launcher.actions.EdgeFadeUpdater;
import app.launcher.actions.LaunchItemAdapter;
import app.launcher.actions.LayoutRefreshTask;
import app.launcher.actions.LetterDragListener;
import app.launcher.actions.TriggerOption;
import app.launcher.actions.TriggerTouchListener;
import app.launcher.actions.ZoneDatabase;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.signature.ObjectKey;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.flexbox.FlexboxLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import jp.wasabeef.glide.transformations.BlurTransformation;

import utils.ToastUtils;

public class mainService extends Service {

    /**
     * Every row of the all-apps query, keyed 0 to n-1 in cursor order. It is null until
     * LoadAppsTask fills it, and onCreate sets it back to null just before starting that task when
     * the letter index is shown.
     */
    public static SparseArray<AppEntry> allApps;
    public static GestureDetector gestureDetector;
    public static WindowManager.LayoutParams mainWindowParams, shadowWindowParams, triggerWindowParams;
    /**
     * The selected category's blocks_count, or -1 after selectCategory(0). FilterAppsTask copies
     * it into the adapter's itemLimit in both of its modes.
     */
    public static int categoryBlocksCount;
    public static RelativeLayout primaryScrollArea, secondaryScrollArea;
    /**
     * LoadAppsTask sets this true only when the number of rows it stored equals the cursor's
     * count. The no-argument FilterAppsTask constructor sets it back to false.
     */
    public static boolean appsLoaded;
    /**
     * A single 200 ms delay with no per-tick work. When it finishes it smooth-scrolls the grid
     * toward the last adapter item, shows the secondary scroll strip and turns on the grid's
     * vertical fading edge.
     */
    public CountDownTimer autoScrollTimer = new CountDownTimer(200, 200) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Index of the last item; for example, 30 items give a target of 29. With one item or
            // none the value is 0 or -1, and the shared scroller keeps whatever target it was last
            // given.
            int actScrollDown = appAdapter.getItemCount() - 1;

            if (actScrollDown > 0) {
                if (appAdapter.getItemCount() > 0) {
                    smoothScroller.setTargetPosition(actScrollDown);
                }
            }

            // The scroll starts even when the target was not changed above, so it then heads for
            // the previous target.
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
            }


            setTopScrollVisible(true);

            recyclerView.setVerticalFadingEdgeEnabled(true);

        }

    };
    /**
     * windowWidth and windowHeight are the main window's size, set by updateScreenMetrics with the
     * navigation bar added on one axis. screenHeight and screenWidth are the usable display size,
     * read again for each trigger that onCreate builds.
     */
    public int windowWidth, windowHeight, rotation, defaultCategoryId,
            screenHeight, screenWidth;
    /**
     * landscape is true for rotations of 90 and 270 degrees. It drives trigger sizing, window
     * gravity, column count and scroll speed.
     */
    public boolean landscape, torchOn;
    public ImageView shadowView, backgroundView;
    public boolean smallHandMode;
    /**
     * When triggers are built, this gets one entry per trigger row in database order: the movable
     * view of an enabled trigger, or null for a disabled one. Indexes therefore match
     * triggerConfigs. The list stays empty when triggers are switched off for landscape, and
     * onDestroy nulls every entry.
     */
    public ArrayList<View> triggerLayouts;
    /**
     * Portrait sizes (A) and landscape sizes (B) for the movable views. Both are appended only for
     * enabled triggers, so their indexes follow triggerViews, not triggerConfigs.
     */
    public ArrayList<RelativeLayout.LayoutParams> triggerLayoutParamsA, triggerLayoutParamsB;
    public ContextThemeWrapper themedContext;
    public boolean dragInProgress, darkTheme;
    /**
     * Window params for each enabled trigger: triggerOffsetParams holds the portrait copy and
     * triggerParams the landscape copy. They are appended in the same step as triggerViews.
     */
    public ArrayList<WindowManager.LayoutParams> triggerOffsetParams;
    public ArrayList<WindowManager.LayoutParams> triggerParams;
    public ArrayList<View> triggerViews;
    public ArrayList<AppEntry2> triggerConfigs;
    public View mainView;
    public RelativeLayout activityWrapper;
    /**
     * The one LinearSmoothScroller built in onCreate. Every scroll in this class reuses it by
     * setting a new target position before startSmoothScroll.
     */
    public RecyclerView.SmoothScroller smoothScroller;
    /**
     * Attached to primaryScrollArea, the strip at the end the grid grows toward (see
     * applyPreferences). Hovering starts autoScrollTimer only when more items lie past the last
     * fully visible cell. Leaving cancels the timer and backs the grid up by one row.
     */
    public View.OnDragListener scrollAreaDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Read again on every event because setupGridLayout can replace the manager on the
            // recycler.
            gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            if (scrollDownIcon != null && scrollUpIcon != null) {

                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    // This is the index just past the last fully visible cell, and the block below
                    // reuses it as a flag: 1 when the adapter holds more items than that,
                    // otherwise 0. For example, 20 items with cell 11 last visible gives 12 < 20,
                    // so the flag is 1 and scrolling starts. With cell 19 last visible, 20 is not
                    // below 20, so the event ends here.
                    int actScrollDown = gridLayoutManager.findLastCompletelyVisibleItemPosition() + 1;

                    if (appAdapter != null) {
                        if (appAdapter.getItemCount() > actScrollDown) {
                            actScrollDown = 1;
                        } else {
                            actScrollDown = 0;
                        }
                    } else {
                        actScrollDown = 0;
                    }

                    if (actScrollDown == 0) {
                        return true;
                    }

                    autoScrollTimer.start();
                    // reversedGrid decides which icon belongs to this strip: scrollDownIcon for a
                    // top-to-bottom grid, scrollUpIcon for a reversed one. The icon is doubled in
                    // size while hovered.
                    if (!reversedGrid) {
                        v.findViewById(R.id.scrollDownIcon).setScaleY(2);
                        v.findViewById(R.id.scrollDownIcon).setScaleX(2);
                    } else {
                        v.findViewById(R.id.scrollUpIcon).setScaleY(2);
                        v.findViewById(R.id.scrollUpIcon).setScaleX(2);
                    }

                } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {

                    // Cancelling here means leaving the strip within 200 ms skips the jump to the
                    // end.
                    autoScrollTimer.cancel();

                    // Once the last item is fully visible, this strip has nothing left to do, so
                    // it is hidden.
                    if (gridLayoutManager.findLastCompletelyVisibleItemPosition() == appAdapter.getItemCount() - 1) {
                        setBottomScrollVisible(false);
                    }

                    if (gridLayoutManager.findLastCompletelyVisibleItemPosition() != appAdapter.getItemCount() - 1) {
                        if (recyclerView.getLayoutManager() != null) {
                            // Targets one row before the last visible cell, using the columns
                            // setting (default 4). For example, last visible 23 with 4 columns
                            // gives 19. A negative result, or an empty adapter, skips the scroll.
                            int setPosition = gridLayoutManager.findLastVisibleItemPosition() - settings.getInt("columns", 4);
                            if (setPosition >= 0) {
                                if (appAdapter.getItemCount() > 0) {
                                    smoothScroller.setTargetPosition(setPosition);
                                    recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                                }
                            }
                        }
                    }

                    if (!reversedGrid) {
                        v.findViewById(R.id.scrollDownIcon).setScaleY(1);
                        v.findViewById(R.id.scrollDownIcon).setScaleX(1);
                    } else {
                        v.findViewById(R.id.scrollUpIcon).setScaleY(1);
                        v.findViewById(R.id.scrollUpIcon).setScaleX(1);
                    }

                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    // A drop on the strip ends the session like any other drop.
                    hideWindow();
                }
            }

            return true;
        }
    };
    /**
     * Attached to secondaryScrollArea. Hovering jumps the grid toward item 0 and brings back the
     * primary strip. Leaving nudges the grid forward one row and hides this strip once item 0 is
     * fully visible.
     */
    public View.OnDragListener otherScrollDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            if (scrollDownIcon != null && scrollUpIcon != null) {

                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {

                    // With an empty adapter the target is left as it was, but the scroll below
                    // still starts.
                    if (appAdapter.getItemCount() > 0) {
                        smoothScroller.setTargetPosition(0);
                    }

                    if (recyclerView.getLayoutManager() != null) {
                        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    }

                    // After moving toward the start there is content past the far end again, so
                    // that end's strip is shown.
                    setBottomScrollVisible(true);

                    recyclerView.setVerticalFadingEdgeEnabled(true);

                    if (!reversedGrid) {
                        v.findViewById(R.id.scrollUpIcon).setScaleY(2);
                        v.findViewById(R.id.scrollUpIcon).setScaleX(2);
                    } else {
                        v.findViewById(R.id.scrollDownIcon).setScaleY(2);
                        v.findViewById(R.id.scrollDownIcon).setScaleX(2);
                    }

                } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {

                    // Position of the first completely visible item
                    // When no item is completely visible the value is -1, which leaves the area
                    // shown.
                    if (gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        setTopScrollVisible(false);
                    }

                    // When the first visible cell is not 0, the grid eases forward by one row. For
                    // example, first visible 8 with 4 columns targets 12.
                    if (gridLayoutManager.findFirstVisibleItemPosition() != 0) {
                        if (recyclerView.getLayoutManager() != null) {
                            smoothScroller.setTargetPosition(gridLayoutManager.findFirstVisibleItemPosition() + settings.getInt("columns", 4));

                            recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        }
                    }

                    if (!reversedGrid) {
                        v.findViewById(R.id.scrollUpIcon).setScaleY(1);
                        v.findViewById(R.id.scrollUpIcon).setScaleX(1);
                    } else {
                        v.findViewById(R.id.scrollDownIcon).setScaleY(1);
                        v.findViewById(R.id.scrollDownIcon).setScaleX(1);
                    }

                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    hideWindow();
                }
            }

            return true;
        }
    };
    public RelativeLayout movableTrigger, lettersIndexWrapper;
    /**
     * Attached to the grid itself. A drop ends the session, and entering marks dragActive and puts
     * back the letter index's captured layout params.
     */
    public View.OnDragListener recyclerDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            if (event.getAction() == DragEvent.ACTION_DROP) {
                hideWindow();
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                dragActive = true;

                // lettersIndexParams is captured only when the letter index is shown, so it is
                // null when the index is hidden.
                if (lettersIndexParams != null) {
                    lettersIndexWrapper.setLayoutParams(lettersIndexParams);
                }
            }

            return true;
        }
    };
    public View triggerView;
    public boolean dragActive;
    public dispatchedReltiveLayout hideMeLayout;
    public ImageView scrollDownIcon, scrollUpIcon;
    public TextView editLabel;
    /**
     * Attached to activityWrapper. It ends the session on a drop and also when a drag ended that
     * no view accepted, because getResult is false then.
     */
    public View.OnDragListener rootDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Handles each of the expected events

            if (event.getAction() == DragEvent.ACTION_DROP || (event.getAction() == DragEvent.ACTION_DRAG_ENDED && !event.getResult())) {
                hideWindow();
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                dragActive = true;

                if (lettersIndexParams != null) {
                    lettersIndexWrapper.setLayoutParams(lettersIndexParams);
                }
            }

            return true;
        }
    };
    public RelativeLayout editButton;
    public RelativeLayout bottomBarLayout;
    /**
     * Hovering the edit button enlarges it to 1.5 and shows its label beside the finger. A drop
     * opens EditorActivity for the current category under the "cat_id" extra and then hides the
     * window.
     */
    public View.OnDragListener editDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    editLabel.setVisibility(View.VISIBLE);
                    editButton.setScaleX((float) 1.5);
                    editButton.setScaleY((float) 1.5);
                    break;
                case DragEvent.ACTION_DROP:
                    editLabel.setVisibility(View.GONE);
                    editButton.setScaleX(1);
                    editButton.setScaleY(1);

                    Intent intent = new Intent(mainService.this, EditorActivity.class);
                    intent.putExtra("cat_id", currentCategoryId);
                    // A service has no task of its own, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    hideWindow();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    editLabel.setVisibility(View.GONE);
                    editButton.setScaleX(1);
                    editButton.setScaleY(1);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Moves the figure with  user's finger
                    int[] coords = new int[2];
                    v.getLocationInWindow(coords);

                    // The label is offset from the drag point by 60 px left and 100 px up.
                    // event.getX and getY are in the edit button's own coordinates.
                    editLabel.setTranslationY(event.getY() - 100);
                    editLabel.setTranslationX(event.getX() - 60);

                    break;
            }


            return true;
        }
    };
    public static WindowManager windowManager;
    /**
     * 1 in portrait and 2 in landscape, set by updateScreenMetrics. The grid's span count is the
     * columns setting times this value.
     */
    public static int columnMultiplier = 1;
    public boolean categoryNameHidden;
    /**
     * Static and shared by every category button, so a newer drag exit can cancel an older
     * button's pending fade.
     */
    public static CountDownTimer categoryNameTimer;
    public static GridLayoutManager gridLayoutManager;
    public RelativeLayout categoryNameWrapper;
    public TextView categoryNameText;
    public static FlexboxLayout lettersLayout;
    public TextView letterTitleText;
    public TextView beforeLetterText, afterLetterText;
    public RelativeLayout letterTitleContainer;
    public RelativeLayout.LayoutParams lettersIndexParams;
    public View shadowContainer;
    /**
     * Static, and read by FilterAppsTask. onDestroy sets it to null, and a task finishing after
     * that skips the adapter update.
     */
    public static LaunchItemAdapter appAdapter;
    /**
     * settings is the private "settings" file that holds columns and the small-window fractions.
     * preferences, below, is the default shared preferences file with the display options.
     */
    public static SharedPreferences settings;
    public static ZoneDatabase dbHelper;
    public static boolean reversedGrid;
    public static MyRecyclerView recyclerView;
    public static FlexboxLayout categoriesLayout;
    /**
     * Both cursors are static, so FilterAppsTask and LoadAppsTask running at once write the same
     * appsCursor field.
     */
    public static Cursor categoriesCursor, appsCursor;
    public static SharedPreferences preferences;
    public static CountDownTimer secondaryTimer;
    public ImageView editIcon;
    public LinearLayout firstLaunchIcon;
    public ImageView categoryNameBg;
    public LinearSnapHelper snapHelper;


    /**
     * Set in onCreate to the running service.
     */
    public static mainService instance;
    public IBinder binder = new ServiceBinder();

    public static ProgressBar progressBar;
    /**
     * Changed only when a category button's hidden id matches the id passed to selectCategory. The
     * edit drop sends this value to EditorActivity.
     */
    public static int currentCategoryId;

    public RelativeLayout smallHandBackground;

    public RelativeLayout insideHideMeLayout;

    public static TextView emptyText;


    /**
     * Marks one category button as selected and starts loading that category's items into the
     * grid. An id of 0 instead blanks every button's name and colour, sets categoryBlocksCount to
     * -1, and loads nothing.
     */
    public void selectCategory(int id) {
        try {
            if (id == 0) {
                categoryBlocksCount = -1;
                for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
                    View child = categoriesLayout.getChildAt(i);
                    TextView catText = child.findViewById(R.id.catName);
                    FrameLayout catColor = child.findViewById(R.id.catColor);
                    catText.setText(" ");
                    catColor.setVisibility(View.INVISIBLE);
                }
            } else {

                // The category row supplies the name, colour and blocks count used below.
                TriggerOption category = dbHelper.loadCategory(id);

                // blocksCount holds the category's blocks_count row value. The adapter later gets it as
                // its limit.
                categoryBlocksCount = category.blocksCount;

                // Every button is blanked first, so only the button whose hidden id equals id ends
                // up showing its name and colour.
                for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
                    View child = categoriesLayout.getChildAt(i);
                    TextView catText = child.findViewById(R.id.catName);
                    TextView hiddenId = child.findViewById(R.id.hiddenId);
                    FrameLayout catColor = child.findViewById(R.id.catColor);
                    catText.setText(" ");
                    catColor.setVisibility(View.GONE);
                    // The hidden text was filled with the category id by loadCategories. A
                    // non-numeric text throws and lands in the catch below.
                    if (id == Integer.parseInt(hiddenId.getText().toString())) {
                        catText.setText(category.name);
                        catColor.setVisibility(View.VISIBLE);
                        currentCategoryId = id;
                        categoryNameText.setText(category.name);
                        // The floating name label is always white on a background tinted with the
                        // category colour. Color.parseColor throws on a colour string it cannot
                        // parse.
                        categoryNameText.setTextColor(Color.parseColor("#ffffff"));
                        categoryNameBg.setColorFilter(Color.parseColor(category.color));


                    }
                }

                // The items load even when no button matched, for example before the bar has been
                // built.
                new FilterAppsTask(id, false).execute();

            }
        } catch (Exception e) {
            // Any failure shows a "Code 2" toast and is reported to Crashlytics, and the grid
            // keeps its old content.
            ToastUtils.showMessage(App.appContext, "Code 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Builds full-screen overlay params, TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE
     * before it, then chooses gravity and animation. The main view is added with these params, or
     * its existing window is updated when isUpdater is true. Either way the view is left GONE.
     */
    @SuppressLint("RtlHardcoded")
    public void showWindow(boolean isUpdater) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainWindowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            mainWindowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);

        }

        // In landscape, rotation 90 pins the window left and 270 pins it right. Portrait pins it
        // to the top.
        if (landscape) {
            if (rotation == Surface.ROTATION_90) {
                mainWindowParams.gravity = Gravity.LEFT;
                Log.d("xxxx", "LLLLLLLLEFT");
            } else if (rotation == Surface.ROTATION_270) {
                mainWindowParams.gravity = Gravity.RIGHT;
                Log.d("xxxx", "RIGHTTTTTTT");
            }
        } else {
            mainWindowParams.gravity = Gravity.TOP;
        }

        WindowManager.LayoutParams windowParams;

        // main_animation chooses a system window animation style. The "fly" default and any
        // unknown value fall to the dialog animation. windowParams is the same object as
        // mainWindowParams, not a copy.
        switch (preferences.getString("main_animation", "fly")) {
            case "animation_2": {
                windowParams = mainWindowParams;
                windowParams.windowAnimations = android.R.style.Animation_InputMethod;
                break;
            }
            case "animation_3": {
                windowParams = mainWindowParams;
                windowParams.windowAnimations = android.R.style.Animation_Toast;
                break;
            }
            case "animation_4": {
                windowParams = mainWindowParams;
                windowParams.windowAnimations = android.R.style.Animation_Translucent;
                break;
            }
            case "animation_5": {
                windowParams = mainWindowParams;
                windowParams.windowAnimations = android.R.style.Animation_Activity;
                break;
            }
            default: {
                windowParams = mainWindowParams;
                windowParams.windowAnimations = android.R.style.Animation_Dialog;
                break;
            }
        }

        // The size comes from the last updateScreenMetrics call, so that call must come first
        // after a rotation.
        mainWindowParams.height = windowHeight;
        mainWindowParams.width = windowWidth;

        // A failing add or update is only reported to Crashlytics, and the method goes on.
        try {
            if (isUpdater) {
                windowManager.updateViewLayout(mainView, mainWindowParams);
            } else {
                windowManager.addView(mainView, mainWindowParams);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        mainView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the category bar with one inflated button per category row. Each button keeps its
     * id in a hidden text view and its colour on a card and a circle. Its drag listener selects
     * the category while hovered and fades the floating name out on exit.
     */
    @SuppressLint("InflateParams")
    public void loadCategories() {

        try {
            // Old buttons are removed first, so calling this again does not duplicate the bar.
            categoriesLayout.removeAllViews();
            categoriesCursor = dbHelper.queryCategories();

            if (categoriesCursor != null) {
                if (!categoriesCursor.isClosed()) {
                    categoriesCursor.moveToFirst();

                    // The getCount check stops the loop at once for an empty result.
                    while (!categoriesCursor.isAfterLast() && categoriesCursor.getCount() > 0) {

                        final TriggerOption option = new TriggerOption();

                        option.name = categoriesCursor.getString(categoriesCursor.getColumnIndex("cat_name"));
                        option.color = categoriesCursor.getString(categoriesCursor.getColumnIndex("cat_color"));
                        // ids and blocks_count are stored as text and parsed here. A non-numeric
                        // value throws, the catch below stops the loop, and the bar is left with
                        // only the rows read so far.
                        option.id = Integer.parseInt(categoriesCursor.getString(categoriesCursor.getColumnIndex("cat_id")));
                        option.blocksCount = Integer.parseInt(categoriesCursor.getString(categoriesCursor.getColumnIndex("blocks_count")));

                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View cat = null;
                        if (inflater != null) {
                            cat = inflater.inflate(R.layout.category_button, null);
                        }


                        if (cat != null) {
                            TextView catName = cat.findViewById(R.id.catName);
                            CardView catColor = cat.findViewById(R.id.catColor);
                            ImageView hiddenIcon = cat.findViewById(R.id.hiddenCircle);
                            TextView hiddenId = cat.findViewById(R.id.hiddenId);
                            hiddenId.setText(String.valueOf(option.id));
                            catName.setText(" ");
                            catColor.setVisibility(View.GONE);

                            catColor.setCardBackgroundColor(Color.parseColor(option.color));

                            hiddenIcon.setColorFilter(Color.parseColor(option.color));

                            categoriesLayout.addView(cat);

                            // This runs while the first button is the only child, so the default
                            // category is highlighted only if it is that first row. Its items load
                            // either way, and hideWindow later reselects it with the full bar.
                            if (categoriesCursor.isFirst()) {
                                selectCategory(defaultCategoryId);
                            }

                            categoriesCursor.moveToNext();

                            // This listener captures its own row's TriggerOption, so each button
                            // selects its own category.
                            cat.setOnDragListener(new View.OnDragListener() {
                                public boolean onDrag(View v, final DragEvent event) {
                                    switch (event.getAction()) {
                                        case DragEvent.ACTION_DRAG_ENTERED:
                                            // The short vibration on entering a category can be
                                            // switched off with zone_select_vibration.
                                            if (preferences.getBoolean("zone_select_vibration", true)) {
                                                vibrate();
                                            }

                                            selectCategory(option.id);
                                            // Cancelling a pending fade keeps the name from a
                                            // previous button's exit from hiding the label that is
                                            // just being shown.
                                            if (categoryNameTimer != null) {
                                                categoryNameTimer.cancel();
                                            }

                                            categoryNameWrapper.setVisibility(View.VISIBLE);

                                            break;
                                        case DragEvent.ACTION_DRAG_EXITED:
                                            if (categoryNameTimer != null) {
                                                categoryNameTimer.cancel();
                                            }

                                            categoryNameHidden = false;

                                            // 700 ms in 300 ms ticks, and the first tick comes
                                            // right after start. That tick plays the hide
                                            // animation once, and categoryNameHidden stops later
                                            // ticks from playing it again.
                                            categoryNameTimer = new CountDownTimer(700, 300) {

                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                    if (!categoryNameHidden) {
                                                        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_cat_name_wrapper);
                                                        categoryNameWrapper.startAnimation(animation);
                                                        categoryNameWrapper.setVisibility(View.GONE);
                                                        categoryNameHidden = true;
                                                    }
                                                }

                                                @Override
                                                public void onFinish() {
                                                }
                                            }.start();

                                            break;
                                        // A drop on a button ends the session with that category's
                                        // items already loaded, and the floating name is hidden at
                                        // once.
                                        case DragEvent.ACTION_DROP:
                                            hideWindow();
                                            categoryNameWrapper.setVisibility(View.GONE);
                                            break;
                                    }

                                    return true;
                                }
                            });
                        }
                    }
                    categoriesCursor.close();
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Puts a new GridLayoutManager on the grid. Its span count is the columns setting (default 4)
     * times columnMultiplier, for example 4 × 2 = 8 in landscape.
     */
    public void setupGridLayout() {
        gridLayoutManager = new GridLayoutManager(App.appContext, settings.getInt("columns", 4) * columnMultiplier);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Fills backgroundView according to background_type: a solid colour, the system wallpaper, or
     * bg.jpg from the app's files directory. The images load through Glide with a centre crop and,
     * when enable_blur is on, a blur.
     */
    public void applyBackground() {
        int bgBlur = preferences.getInt("blur_amount", 5);

        // An amount of 0 becomes 1 so the blur never gets a zero radius or sampling. The radius is
        // 3 × amount and the sampling equals the amount, so the default 5 gives radius 15 and
        // sampling 5.
        if (bgBlur == 0) {
            bgBlur = 1;
        }

        int blurRadius = Math.round(bgBlur * 3);
        int blurSampling = Math.round(bgBlur);

        String backgroundType = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("background_type", "");
        // An empty or missing type leaves the background untouched, and so does any type the
        // switch does not list.
        if (!backgroundType.matches("")) {
            switch (backgroundType) {
                case "solid_color": {
                    // A stored colour of 0 counts as unset and leaves the background alone.
                    if (preferences.getInt("background_color", 0) != 0) {
                        backgroundView.setBackgroundColor(preferences.getInt("background_color", 111111));
                    }
                    break;
                }
                case "homescreen": {
                    try {
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        Drawable wallpaperDrawable = wpm.getDrawable();

                        if (preferences.getBoolean("enable_blur", false)) {
                            Glide.with(this)
                                    .load(wallpaperDrawable)
                                    .transform(new CenterCrop(), new BlurTransformation(blurRadius, blurSampling))
                                    .into(backgroundView);
                            // Only the blurred branch enlarges the view, to 1.2 here and 1.1 for a
                            // custom image.
                            backgroundView.setScaleX(1.2F);
                            backgroundView.setScaleY(1.2F);
                        } else {
                            Glide.with(this)
                                    .load(wallpaperDrawable)
                                    .transform(new CenterCrop())
                                    .into(backgroundView);
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                }
                case "custom_image": {
                    try {
                        String bgDir = getFilesDir().getPath() + File.separatorChar + "bg.jpg";

                        if (preferences.getBoolean("enable_blur", false)) {
                            // customID is Glide's cache signature, so storing a new customID makes
                            // Glide load bg.jpg again instead of reusing its cached copy under the
                            // same path.
                            Glide.with(this)
                                    .load(bgDir)
                                    .signature(new ObjectKey(preferences.getString("customID", "")))
                                    .transform(new CenterCrop(), new BlurTransformation(blurRadius, blurSampling))
                                    .into(backgroundView);
                            backgroundView.setScaleX(1.1F);
                            backgroundView.setScaleY(1.1F);
                        } else {
                            Glide.with(this)
                                    .load(bgDir)
                                    .transform(new CenterCrop())
                                    .signature(new ObjectKey(preferences.getString("customID", "")))
                                    .into(backgroundView);
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        // Any failure is reported and shows a toast that asks for storage
                        // permission.
                        ToastUtils.showMessage(App.appContext, " Make sure storage permissions are enabled.");
                    }
                    break;
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // LayoutRefreshTask gets this service and runs on the grid's message queue 200 ms after
        // the change.
        recyclerView.postDelayed(new LayoutRefreshTask(this), 200);
    }


    /**
     * Builds everything in order: theme, inflated views, database and default category, window
     * size, view lookups, applyPreferences, shadow window, trigger windows, the hidden main
     * window, grid and scroller, small-hand layout, drag listeners, letter index and category bar.
     * Each step reads fields set by the steps before it.
     */
    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    @Override
    public void onCreate() {
        super.onCreate();

        // The local variable hides the field until it is copied over below.
        ContextThemeWrapper themedContext;
        instance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String theme = preferences.getString("theme", "");
        // Only the exact theme value "dark" picks the dark style; anything else gets the default
        // style.
        if (theme.matches("dark")) {
            darkTheme = true;
            themedContext = new ContextThemeWrapper(this, R.style.Dark_AppTheme);
        } else {
            darkTheme = false;
            themedContext = new ContextThemeWrapper(this, R.style.AppTheme);
        }

        this.themedContext = themedContext;

        mainView = LayoutInflater.from(themedContext).inflate(R.layout.layout_main_service, null);
        shadowContainer = LayoutInflater.from(themedContext).inflate(R.layout.shadow_view_container, null);

        settings = getSharedPreferences("settings", MODE_PRIVATE);

        dbHelper = ZoneDatabase.getInstance(this);

        // The first category id becomes both the default and the current category. hideWindow
        // returns to it.
        defaultCategoryId = dbHelper.getFirstCategoryId();
        currentCategoryId = defaultCategoryId;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // A first window size with the navigation bar added to the height. updateScreenMetrics
        // replaces it below for the actual rotation.
        windowHeight = displayMetrics.heightPixels + getNavigationBarHeight();
        windowWidth = displayMetrics.widthPixels;

        hideMeLayout = mainView.findViewById(R.id.hideMe);
        progressBar = mainView.findViewById(R.id.progressBar);

        insideHideMeLayout = mainView.findViewById(R.id.insideHideMe);

        bottomBarLayout = mainView.findViewById(R.id.bottomBar);

        smallHandBackground = mainView.findViewById(R.id.small_hand_background);

        // Static, so touch code outside this class can feed it events. Both taps end in
        // GestureHandler.
        gestureDetector = new GestureDetector(this, new GestureHandler());

        letterTitleText = mainView.findViewById(R.id.letterTitle);
        beforeLetterText = mainView.findViewById(R.id.before_letterTitle);
        afterLetterText = mainView.findViewById(R.id.after_letterTitle);
        letterTitleContainer = mainView.findViewById(R.id.letterTitle_container);
        editLabel = mainView.findViewById(R.id.edit_label);
        editButton = mainView.findViewById(R.id.edit_button);
        editIcon = mainView.findViewById(R.id.edit_button_icon);
        scrollDownIcon = mainView.findViewById(R.id.scrollDownIcon);
        scrollUpIcon = mainView.findViewById(R.id.scrollUpIcon);
        activityWrapper = mainView.findViewById(R.id.activity_main_wrapper);
        shadowView = shadowContainer.findViewById(R.id.shadow);
        recyclerView = mainView.findViewById(R.id.recyclerView);
        categoriesLayout = mainView.findViewById(R.id.cats_layout);
        categoryNameText = mainView.findViewById(R.id.category_name_text);
        categoryNameBg = mainView.findViewById(R.id.category_name_bg);
        categoryNameWrapper = mainView.findViewById(R.id.category_name_wrapper);
        emptyText = mainView.findViewById(R.id.empty_text);
        lettersLayout = mainView.findViewById(R.id.lettersIndex);
        lettersIndexWrapper = mainView.findViewById(R.id.lettersIndexWrapper);
        backgroundView = mainView.findViewById(R.id.background_layout);

        // This must follow the lookups above because it touches those views. It also chooses
        // primaryScrollArea and secondaryScrollArea, which get their listeners further down.
        applyPreferences();

        // The shadow window wraps its content, never takes focus, and with FLAG_NOT_TOUCH_MODAL
        // passes touches outside its bounds to the windows below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shadowWindowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            shadowWindowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    PixelFormat.TRANSLUCENT);

        }

        try {
            // A failed add is only printed, and onDestroy's later removeView then throws an
            // IllegalArgumentException that it catches.
            windowManager.addView(shadowContainer, shadowWindowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sets landscape, rotation and the window size, which trigger sizing and showWindow
        // read next.
        updateScreenMetrics();

        triggerConfigs = new ArrayList<>();
        triggerViews = new ArrayList<>();
        triggerOffsetParams = new ArrayList<>();
        triggerParams = new ArrayList<>();
        triggerLayoutParamsA = new ArrayList<>();
        triggerLayoutParamsB = new ArrayList<>();
        triggerLayouts = new ArrayList<>();

        // Each trigger row becomes an AppEntry2 held in triggerConfigs, in cursor order.
        final Cursor triggersCursor = dbHelper.queryTriggers();

        if (triggersCursor != null) {
            if (!triggersCursor.isClosed()) {
                triggersCursor.moveToFirst();
                while (triggersCursor.getCount() > 0 && !triggersCursor.isAfterLast()) {

                    AppEntry2 config = new AppEntry2();

                    // Each field carries the trigger column of its name: position is the edge,
                    // enabled the enabled flag, length a fraction of a screen side, thickness in
                    // pixels, and offset a fraction.
                    config.target = triggersCursor.getString(triggersCursor.getColumnIndex("trigger_target"));
                    config.position = triggersCursor.getString(triggersCursor.getColumnIndex("trigger_position"));
                    config.enabled = Integer.parseInt(triggersCursor.getString(triggersCursor.getColumnIndex("trigger_enabled")));
                    config.length = triggersCursor.getString(triggersCursor.getColumnIndex("trigger_length"));
                    config.thickness = triggersCursor.getString(triggersCursor.getColumnIndex("trigger_thickness"));
                    config.offset = triggersCursor.getString(triggersCursor.getColumnIndex("trigger_offset"));

                    triggerConfigs.add(config);
                    triggersCursor.moveToNext();
                }
                triggersCursor.close();
            }
        }

        // With landscape_disabled on and the service starting in landscape, no trigger window is
        // created.
        boolean triggersEnabled = true;
        if (landscape) {
            if (preferences.getBoolean("landscape_disabled", false)) {
                triggersEnabled = false;
            }
        }

        if (triggersEnabled) {
            for (int idx = 0; idx < triggerConfigs.size(); idx++) {

                AppEntry2 config = triggerConfigs.get(idx);

                // A disabled trigger keeps a null placeholder in triggerLayouts but adds nothing
                // to the other lists.
                if (config.enabled == 0) {
                    triggerLayouts.add(null);
                } else {
                    // triggerView and movableTrigger are overwritten on each pass. After the loop
                    // they point at the last enabled trigger, which updateHotspot and
                    // showFirstLaunchHint use.
                    triggerView = LayoutInflater.from(themedContext).inflate(R.layout.trigger, null);
                    triggerViews.add(triggerView);

                    movableTrigger = triggerView.findViewById(R.id.movable);

                    triggerLayouts.add(movableTrigger);

                    String triggerEdge = config.position;
                    float triggerLength = Float.parseFloat(config.length);
                    float triggerPosition = Float.parseFloat(config.offset);
                    float triggerThickness = Float.parseFloat(config.thickness);

                    // Both orientations are sized up front, portraitParams and landscapeParams,
                    // so a rotation can switch between them without reading the config again.
                    RelativeLayout.LayoutParams portraitParams = new RelativeLayout.LayoutParams(movableTrigger.getLayoutParams());
                    RelativeLayout.LayoutParams landscapeParams = new RelativeLayout.LayoutParams(movableTrigger.getLayoutParams());

                    DisplayMetrics screenSizeMetrics = new DisplayMetrics();

                    windowManager.getDefaultDisplay().getMetrics(screenSizeMetrics);
                    screenHeight = screenSizeMetrics.heightPixels;
                    screenWidth = screenSizeMetrics.widthPixels;

                    // A top or bottom trigger has the thickness as its height and the length as a
                    // fraction of the side it sits on. In each orientation the navigation bar is
                    // added to the long side, and the current orientation's value comes from the
                    // measured side while the other is derived by swapping the sides.
                    if (triggerEdge.matches("top") || triggerEdge.matches("bottom")) {
                        if (landscape) {
                            // Example in portrait with a 1080×2160 usable screen, a 120 px
                            // navigation bar, length 0.5, thickness 30 and a top edge:
                            // portraitParams becomes 540×30, and landscapeParams becomes
                            // 0.5×(2160+120) = 1140 by 30.
                            landscapeParams.width = (int) (triggerLength * (screenWidth + getNavigationBarWidth()));
                            landscapeParams.height = (int) (triggerThickness);
                            portraitParams.height = (int) (triggerThickness);
                            portraitParams.width = (int) (triggerLength * screenHeight);
                        } else {
                            portraitParams.width = (int) (triggerLength * screenWidth);
                            portraitParams.height = (int) (triggerThickness);
                            landscapeParams.width = (int) (triggerLength * (screenHeight + getNavigationBarHeight()));
                            landscapeParams.height = (int) (triggerThickness);
                        }
                    } else {
                        // A side trigger has the thickness as its width and the length as a
                        // fraction of the height. For example, in portrait with 1080×2160 usable,
                        // a 120 px bar, length 0.5 and thickness 30, portraitParams is 30×1140 and
                        // landscapeParams is 30×540.
                        if (landscape) {
                            landscapeParams.width = (int) (triggerThickness);
                            landscapeParams.height = (int) (triggerLength * screenHeight);
                            portraitParams.height = (int) (triggerLength * (screenWidth + getNavigationBarWidth()));
                            portraitParams.width = (int) (triggerThickness);
                        } else {
                            portraitParams.height = (int) (triggerLength * (screenHeight + getNavigationBarHeight()));
                            portraitParams.width = (int) (triggerThickness);
                            landscapeParams.width = (int) (triggerThickness);
                            landscapeParams.height = (int) (triggerLength * screenWidth);
                        }
                    }

                    // Only the current orientation's size is applied now, and the other waits in
                    // the lists below.
                    if (landscape) {
                        movableTrigger.setLayoutParams(landscapeParams);
                    } else {
                        movableTrigger.setLayoutParams(portraitParams);
                    }

                    // Both lists grow together, one entry per enabled trigger.
                    triggerLayoutParamsB.add(landscapeParams);
                    triggerLayoutParamsA.add(portraitParams);

                    // Both versions use a wrap-content, unfocusable window that lets outside
                    // touches through. Only the Android O branch adds FLAG_IGNORE_CHEEK_PRESSES.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        triggerWindowParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        triggerWindowParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                                PixelFormat.TRANSLUCENT);
                    }

                    // Top and bottom triggers are anchored at the left, so x counts from the left
                    // edge. Side triggers are anchored at the top, so y counts from the top. Any
                    // side position other than "right" is treated as left.
                    if (triggerEdge.matches("top") || triggerEdge.matches("bottom")) {
                        triggerWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
                        if (triggerEdge.matches("bottom")) {
                            triggerWindowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        }
                    } else {
                        triggerWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
                        if (triggerEdge.matches("right")) {
                            triggerWindowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        }
                    }

                    // Two separate copies, so each orientation keeps its own offset.
                    WindowManager.LayoutParams landscapeWindowParams = new WindowManager.LayoutParams();
                    landscapeWindowParams.copyFrom(triggerWindowParams);
                    WindowManager.LayoutParams portraitWindowParams = new WindowManager.LayoutParams();
                    portraitWindowParams.copyFrom(triggerWindowParams);

                    // The offset is the stored fraction times the side the trigger runs along. For
                    // example, a top trigger in portrait with width 1080 and offset 0.25 gets x =
                    // 270, and its landscape copy gets 0.25 × (2160 + 120) = 570.
                    if (triggerEdge.matches("top") || triggerEdge.matches("bottom")) {
                        if (landscape) {
                            landscapeWindowParams.x = (int) ((screenWidth + getNavigationBarWidth()) * triggerPosition);
                            portraitWindowParams.x = (int) (screenHeight * triggerPosition);
                        } else {
                            landscapeWindowParams.x = (int) ((screenHeight + getNavigationBarHeight()) * triggerPosition);
                            portraitWindowParams.x = (int) (screenWidth * triggerPosition);
                        }
                    } else {
                        if (landscape) {
                            landscapeWindowParams.y = (int) (screenHeight * triggerPosition);
                            portraitWindowParams.y = (int) (screenWidth * triggerPosition);
                        } else {
                            landscapeWindowParams.y = (int) (screenWidth * triggerPosition);
                            portraitWindowParams.y = (int) ((screenHeight + getNavigationBarHeight()) * triggerPosition);
                        }
                    }

                    // triggerParams receives the landscape window params and triggerOffsetParams
                    // the portrait ones.
                    triggerParams.add(landscapeWindowParams);
                    triggerOffsetParams.add(portraitWindowParams);

                    // The window is added with the current orientation's params. A failure is only
                    // printed, and the trigger still stays in every list.
                    try {
                        if (landscape) {
                            windowManager.addView(triggerView, landscapeWindowParams);
                        } else {
                            windowManager.addView(triggerView, portraitWindowParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Touch handling on the trigger goes to TriggerTouchListener, which gets this
                    // service and the trigger's row.
                    movableTrigger.setOnTouchListener(new TriggerTouchListener(this, config));

                }
            }
        }

        // This adds the main window while it is hidden. It must follow updateScreenMetrics because
        // it reads the window size and landscape.
        showWindow(false);

        if (preferences.getBoolean("left_hand", false)) {
            // Move the letter index to the left edge
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) lettersIndexWrapper.getLayoutParams();
            lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lettersIndexWrapper.setLayoutParams(lParams);
        }

        snapHelper = new LinearSnapHelper();

        snapHelper.attachToRecyclerView(recyclerView);

        // SNAP_TO_ANY makes the scroller move only as far as it needs to bring the target into
        // view. Speed is 500 ms per inch in landscape and 200 in portrait, so at 440 dpi a
        // portrait scroll takes about 0.45 ms per pixel.
        smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int getVerticalSnapPreference() {
                return SNAP_TO_ANY;
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                int millisPerInch = landscape ? 500 : 200;
                return millisPerInch / (float) displayMetrics.densityDpi;
            }
        };

        gridLayoutManager = new GridLayoutManager(App.appContext, settings.getInt("columns", 4) * columnMultiplier);

        // With bottom_to_top, set in applyPreferences, the grid fills from the bottom.
        if (reversedGrid) {
            gridLayoutManager.setReverseLayout(true);
        }

        // The grid starts empty. FilterAppsTask later swaps LaunchItemAdapter.items and notifies
        // this adapter.
        appAdapter = new LaunchItemAdapter(new SparseArray<AppEntry>());

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(appAdapter);

        // A plain tap on the grid or on the background closes the window.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWindow();
            }
        });

        activityWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWindow();
            }
        });

        // This must follow showWindow because it reads mainWindowParams.height.
        applySmallHandMode();

        // The listeners attach after applyPreferences, so the two strips are already assigned
        // according to grid direction.
        primaryScrollArea.setOnDragListener(scrollAreaDragListener);
        secondaryScrollArea.setOnDragListener(otherScrollDragListener);
        editButton.setOnDragListener(editDragListener);
        activityWrapper.setOnDragListener(rootDragListener);
        recyclerView.setOnDragListener(recyclerDragListener);


        // With the index hidden, neither the full app list nor lettersIndexParams is loaded.
        if (!preferences.getString("alphabet_index_visibility", "visible").matches("hidden")) {

            // The load runs in the background while the index is built below on the UI thread.
            // Until it finishes, allApps is null, and a letter search then finds nothing.
            allApps = null;
            new LoadAppsTask().execute();

            // These params are captured here so the grid and root drag listeners can put them back
            // on the index wrapper.
            lettersIndexParams = (RelativeLayout.LayoutParams) lettersIndexWrapper.getLayoutParams();

            for (int letterCode = 65; letterCode <= 91; letterCode++) {
                View letterLayout = null;

                LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

                // With left_hand on, each letter uses the mirrored letter layout.
                if (preferences.getBoolean("left_hand", false)) {
                    if (inflater != null) {
                        letterLayout = inflater.inflate(R.layout.letter_layout_left, lettersLayout, false);
                    }
                } else {
                    if (inflater != null) {
                        letterLayout = inflater.inflate(R.layout.letter_layout, lettersLayout, false);
                    }
                }

                TextView letterLayoutText = null;

                if (letterLayout != null) {
                    letterLayoutText = letterLayout.findViewById(R.id.letterID);
                }

                letterTitleContainer.setVisibility(View.GONE);

                // letterCode runs from 65 to 91, giving 27 entries: 'A' to 'Z', then "#" for 91.
                // Neighbours at the ends become "#": the previous letter of 'A' and the next
                // letter of 'Z'.
                final String actLetter = letterCode < 91 ? String.valueOf((char) letterCode).intern() : "#";
                final String nextLetter = letterCode < 90 ? String.valueOf((char) (letterCode + 1)).intern() : "#";
                final String prevLetter = letterCode > 65 ? String.valueOf((char) (letterCode - 1)).intern() : "#";

                lettersLayout.addView(letterLayout);

                if (letterLayoutText != null) {
                    // The letter colour comes from alphabetic_index_color, and its default depends
                    // on the theme.
                    letterLayoutText.setTextColor(darkTheme ? preferences.getInt("alphabetic_index_color", Color.parseColor("#FF5C5C5C")) : preferences.getInt("alphabetic_index_color", Color.parseColor("#FFB3B3B3")));
                    letterLayoutText.setText(actLetter);

                    // Each letter's drag handling goes to LetterDragListener, which gets the
                    // letter and its two neighbours.
                    letterLayout.setOnDragListener(new LetterDragListener(this, actLetter, prevLetter, nextLetter));
                }

            }

        }

        // The category bar is built last, once the grid, adapter and listeners exist. An exception
        // that escapes shows a "Code 1" toast.
        try {
            loadCategories();
        } catch (Exception e) {
            ToastUtils.showMessage(App.appContext, "Code 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Moves the service to the foreground with a low-priority notification that opens
     * EditorActivity. It returns START_STICKY, so the system restarts the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent notificationIntent = new Intent(this, EditorActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // From Android O a notification channel must exist before a notification can be posted.
        // This one has minimum importance and no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Zone Launcher";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription("Click to open settings.");
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(R.color.colorPrimary));
            manager.createNotificationChannel(notificationChannel);
        }

        String contentText = "Zone Launcher";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ZoneLauncherService");
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setContentTitle(contentText);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notif);
        // Older releases need the large icon scaled down to the notification's maximum size
        if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Resources res = getResources();
            int maxWidth = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);
            // For example, a 256×128 icon with a 64×64 maximum gets a scale of min(0.25, 0.5) =
            // 0.25 and becomes 64×32. Math.max(1, …) keeps a zero-sized bitmap from dividing by
            // zero.
            if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
                double scale = Math.min((double) maxWidth / Math.max(1, largeIcon.getWidth()),
                        (double) maxHeight / Math.max(1, largeIcon.getHeight()));
                largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) Math.ceil(largeIcon.getWidth() * scale),
                        (int) Math.ceil(largeIcon.getHeight() * scale), true);
            }
        }
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // The notification id is 1.
        startForeground(1, builder.build());

        return START_STICKY;
    }

    /**
     * Shows or hides primaryScrollArea through both alpha and margin. Shown, it has a bottom
     * margin of 0, or a top margin of 40 when the grid is reversed. Hidden, it sits 100 px past
     * that edge, so it is both invisible and out of reach of drags.
     */
    public static void setBottomScrollVisible(boolean visible) {
        ViewGroup.MarginLayoutParams params;
        if (visible) {
            primaryScrollArea.setAlpha(1);

            params = (ViewGroup.MarginLayoutParams) primaryScrollArea.getLayoutParams();
            if (!reversedGrid) {
                params.bottomMargin = 0;
            } else {
                params.topMargin = 40;
            }

        } else {
            primaryScrollArea.setAlpha(0);

            params = (ViewGroup.MarginLayoutParams) primaryScrollArea.getLayoutParams();

            if (!reversedGrid) {
                params.bottomMargin = -100;
            } else {
                params.topMargin = -100;
            }
        }

        primaryScrollArea.setLayoutParams(params);
    }

    /**
     * Does the same for secondaryScrollArea, with a margin of 40 when shown and -20000 when
     * hidden, which moves it far off screen. Showing it also turns on the grid's fading edge.
     */
    public static void setTopScrollVisible(boolean visible) {
        ViewGroup.MarginLayoutParams params;
        if (visible) {
            secondaryScrollArea.setAlpha(1);

            params = (ViewGroup.MarginLayoutParams) secondaryScrollArea.getLayoutParams();
            if (!reversedGrid) {

                params.topMargin = 40;
            } else {
                params.bottomMargin = 40;
            }

            secondaryScrollArea.setLayoutParams(params);

            recyclerView.setVerticalFadingEdgeEnabled(true);
        } else {
            secondaryScrollArea.setAlpha(0);

            params = (ViewGroup.MarginLayoutParams) secondaryScrollArea.getLayoutParams();

            if (!reversedGrid) {
                params.topMargin = -20000;
            } else {
                params.bottomMargin = -20000;
            }

            secondaryScrollArea.setLayoutParams(params);
        }
    }

    /**
     * Reads the current rotation. At 90 or 270 degrees the service is in landscape: columns double
     * and the navigation bar width is added to the window width. Otherwise the bar height is added
     * to the height. For example, a portrait display with 1080×2160 usable and 2280 real height
     * gives a window of 1080×2280.
     */
    public void updateScreenMetrics() {
        DisplayMetrics d = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(d);

        rotation = windowManager.getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            landscape = true;
            columnMultiplier = 2;
            windowHeight = d.heightPixels;
            windowWidth = d.widthPixels + getNavigationBarWidth();
        } else {
            landscape = false;
            columnMultiplier = 1;
            windowHeight = d.heightPixels + getNavigationBarHeight();
            windowWidth = d.widthPixels;
        }
    }

    /**
     * shouldHide true makes every non-null trigger view GONE, and false makes it VISIBLE. Null
     * slots for disabled triggers are skipped.
     */
    public void setTriggerVisibility(boolean shouldHide) {
        for (int i = 0; i < triggerLayouts.size(); i++) {
            if (shouldHide) {
                if (triggerLayouts.get(i) != null) {
                    triggerLayouts.get(i).setVisibility(View.GONE);
                }
            } else {
                if (triggerLayouts.get(i) != null) {
                    triggerLayouts.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the real display height minus the usable height, or 0 when the real height is not
     * larger. For example, 2280 − 2160 = 120.
     */
    public final int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Greys the trigger at index with the category_button drawable and alpha 0.3. After 500 ms the
     * drawable is removed, but the alpha stays at 0.3. The index must lie within triggerLayouts.
     */
    public void flashTrigger(final int index) {
        if (triggerLayouts.get(index) != null) {
            triggerLayouts.get(index).setAlpha(0.3f);
            triggerLayouts.get(index).setBackground(ContextCompat.getDrawable(this, R.drawable.category_button));
            triggerLayouts.get(index).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (triggerLayouts.get(index) != null) {
                        triggerLayouts.get(index).setBackground(null);
                    }
                }
            }, 500);
        }
    }

    /**
     * Does the same as getNavigationBarHeight for width: the real width minus the usable width, or
     * 0.
     */
    public final int getNavigationBarWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int usableWidth = metrics.widthPixels;
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int realWidth = metrics.widthPixels;
        if (realWidth > usableWidth) {
            return realWidth - usableWidth;
        } else {
            return 0;
        }
    }

    /**
     * Applies the layout params that HotspotActivity edits in place to the trigger they belong to.
     */
    public void updateHotspot() {
        // Setting the same params object again requests a new layout, so width or height changed
        // in place take effect.
        movableTrigger.setLayoutParams(movableTrigger.getLayoutParams());
    }

    /**
     * Acts on the root trigger views, one per enabled trigger, not on the movable inner views held
     * in triggerLayouts.
     */
    public void setTriggerViewsVisible(boolean visible) {
        for (int idx = 0; idx < triggerViews.size(); idx++) {
            if (visible) {
                triggerViews.get(idx).setVisibility(View.VISIBLE);

            } else {
                triggerViews.get(idx).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the main view, switches back to the default category, which also loads its items, and
     * leaves the grid INVISIBLE.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void hideWindow() {

        mainView.setVisibility(View.GONE);

        try {
            selectCategory(defaultCategoryId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * In portrait with small_hand on, the inner panel shrinks to fractions of the window over a
     * dim backdrop. For example, a 1080×2280 window with the default 0.8 and 0.7 gives an 864×1596
     * panel at x 216, y 684, in the bottom-right corner. Otherwise the panel fills the window at
     * 0,0.
     */
    public void applySmallHandMode() {
        smallHandMode = preferences.getBoolean("small_hand", false);

        if (smallHandMode && !landscape) {

            smallHandBackground.setVisibility(View.VISIBLE);

            // windowHeight is taken from the main window params, so showWindow must have run
            // first.
            windowHeight = mainWindowParams.height;

            float widthPercentage = settings.getFloat("small_window_width", (float) 0.8);
            float heightPercentage = settings.getFloat("small_window_height", (float) 0.7);

            insideHideMeLayout.getLayoutParams().height = Math.round(windowHeight * heightPercentage);
            insideHideMeLayout.getLayoutParams().width = Math.round(windowWidth * widthPercentage);

            float xPos = settings.getFloat("small_window_x", 0);
            float yPos = settings.getFloat("small_window_y", 0);

            // The -100 default is a marker for "no width saved". Only then is the panel pushed to
            // the bottom-right corner; otherwise the saved x and y fractions place it.
            if (settings.getFloat("small_window_width", -100) == -100) {
                insideHideMeLayout.setX(windowWidth - (widthPercentage * windowWidth));
                insideHideMeLayout.setY(windowHeight - (heightPercentage * windowHeight));
            } else {
                insideHideMeLayout.setX(xPos * windowWidth);
                insideHideMeLayout.setY(yPos * windowHeight);
            }

            smallHandBackground.setBackgroundColor(preferences.getInt("small_hand_background", ContextCompat.getColor(this, R.color.darkest)));
            // small_hand_dim is a percentage, so the default 50 gives alpha 0.5.
            smallHandBackground.setAlpha(preferences.getInt("small_hand_dim", 50) / 100f);
        } else {
            smallHandBackground.setVisibility(View.GONE);
            insideHideMeLayout.setX(0);
            insideHideMeLayout.setY(0);
            insideHideMeLayout.getLayoutParams().width = windowWidth;
            insideHideMeLayout.getLayoutParams().height = windowHeight;
        }
    }


    /**
     * Applies the display preferences to views that onCreate has already looked up, then loads the
     * background. It also sets reversedGrid and which scroll strip is primary, which later code
     * relies on.
     */
    public void applyPreferences() {

        // bottom_to_top makes the up strip primary. primaryScrollArea is the strip that
        // auto-scrolls toward the last item.
        String gridDir = preferences.getString("grid_direction", "top_to_bottom");
        if (gridDir.matches("bottom_to_top")) {
            reversedGrid = true;
            primaryScrollArea = mainView.findViewById(R.id.scrollUp);
            secondaryScrollArea = mainView.findViewById(R.id.scrollDown);
        } else {
            primaryScrollArea = mainView.findViewById(R.id.scrollDown);
            secondaryScrollArea = mainView.findViewById(R.id.scrollUp);
            reversedGrid = false;
        }

        if (preferences.getBoolean("hide_edit_icon", false)) {
            editButton.setVisibility(View.GONE);
        }

        if (preferences.getString("zones_visibility_mode", "visible").matches("hidden")) {
            categoriesLayout.setVisibility(View.GONE);
        }

        // larger and smaller scale the ring by 1.2 and 0.8, with the result cut to a whole number;
        // for example, 100 px becomes 120 or 80.
        String ringSize = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("ring_size", "");
        if (!ringSize.matches("")) {
            RelativeLayout.LayoutParams ringLayoutParams = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();
            switch (ringSize) {
                case "larger": {
                    ringLayoutParams.height *= 1.2;
                    ringLayoutParams.width *= 1.2;

                    shadowView.setLayoutParams(ringLayoutParams);
                    break;
                }
                case "smaller": {
                    ringLayoutParams.height *= 0.8;
                    ringLayoutParams.width *= 0.8;

                    shadowView.setLayoutParams(ringLayoutParams);
                    break;
                }
            }
        }

        // Only values from 0 to 99 change the alpha, for example 40 becomes 0.4. The -1 default
        // and 100 leave the background fully opaque.
        int opacity = preferences.getInt("bg_opacity", -1);

        if (opacity < 100 && opacity >= 0) {
            backgroundView.setAlpha((float) opacity / 100);
        }


        String defaultColor = darkTheme ? "#4FA8A8A8" : "#4FA8A8A8";

        // The ring is tinted by multiplying with ring_color.
        shadowView.setColorFilter(preferences.getInt("ring_color", Color.parseColor(defaultColor)), PorterDuff.Mode.MULTIPLY);

        if (preferences.getString("alphabet_index_visibility", "visible").matches("hidden")) {
            lettersIndexWrapper.setVisibility(View.GONE);
        }

        defaultColor = darkTheme ? "#FFFFFF" : "#000000";


        scrollDownIcon.setColorFilter(preferences.getInt("scroll_icons_color", Color.parseColor(defaultColor)), PorterDuff.Mode.MULTIPLY);
        scrollUpIcon.setColorFilter(preferences.getInt("scroll_icons_color", Color.parseColor(defaultColor)), PorterDuff.Mode.MULTIPLY);

        // A stored colour of 0 counts as unset and leaves the edit icon untinted.
        if (preferences.getInt("edit_icon_color", 0) != 0) {
            editIcon.setColorFilter(preferences.getInt("edit_icon_color", 111111), PorterDuff.Mode.MULTIPLY);
        }


        if (preferences.getString("ring_thickness", "").matches("thick")) {
            shadowView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_thick));
        } else if (preferences.getString("ring_thickness", "").matches("thin")) {
            shadowView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_thin));
        }

        // Only "top" and "center" change the grid's rules. The "bottom" default and unknown values
        // keep the layout's own alignment.
        String gridPosition = preferences.getString("grid_position", "bottom");

        RelativeLayout.LayoutParams gridLayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        switch (gridPosition) {
            case "top": {
                gridLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gridLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                recyclerView.setLayoutParams(gridLayoutParams);
                break;
            }
            case "center": {
                gridLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gridLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                recyclerView.setLayoutParams(gridLayoutParams);
                break;
            }
        }

        // With immersive display off, the bottom bar is raised by the navigation bar height so it
        // stays above the bar.
        if (preferences.getBoolean("disable_immersive_display", false)) {

            RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) bottomBarLayout.getLayoutParams();
            bottomBarParams.setMargins(0, 0, 0, getNavigationBarHeight());

            bottomBarLayout.setLayoutParams(bottomBarParams);

        }


        // The background is applied last, after backgroundView's alpha is set above.
        applyBackground();
    }

    /**
     * The binder the screens get: IMainService for the newer ones, getService() for the older.
     */
    public class ServiceBinder extends IMainService.Stub {
        /**
         * Returns the running service object so a bound caller can call its methods directly.
         */
        public mainService getService() {
            return mainService.this;
        }

        @Override
        public void setTriggersVisible(boolean visible) {
            setTriggerViewsVisible(visible);
        }

        @Override
        public void onEditorStopped() {
            setTriggerViewsVisible(true);
        }
    }

    /**
     * Callbacks for the static gestureDetector. Either tap hides the main window and removes every
     * trigger for a while: 3 s after a double tap and 1.5 s after a single confirmed tap.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            hideWindow();

            for (int i = 0; i < triggerLayouts.size(); i++) {
                if (triggerLayouts.get(i) != null) {
                    triggerLayouts.get(i).setVisibility(View.GONE);
                }
            }

            // The Handler is bound to the looper of the thread that delivers the gesture, and the
            // triggers come back there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    for (int i = 0; i < triggerLayouts.size(); i++) {


                        if (triggerLayouts.get(i) != null) {
                            triggerLayouts.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 3000);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            hideWindow();

            for (int i = 0; i < triggerLayouts.size(); i++) {
                if (triggerLayouts.get(i) != null) {
                    triggerLayouts.get(i).setVisibility(View.GONE);
                }
            }

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    for (int i = 0; i < triggerLayouts.size(); i++) {


                        if (triggerLayouts.get(i) != null) {
                            triggerLayouts.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }, 1500);


            return true;

        }
    }

    /**
     * Prepares the window for a first drop test. It tints the last trigger translucent red, hides
     * the letter index and bottom bar, makes the grid transparent and shows the first-launch
     * target. A drop on that target opens IntroActivity with drop_test set, then restores these
     * views and hides the window.
     */
    public void showFirstLaunchHint() {

        if (movableTrigger != null) {
            movableTrigger.setBackgroundColor(Color.parseColor("#80F44336"));
        }

        lettersLayout.setVisibility(View.GONE);

        bottomBarLayout.setVisibility(View.GONE);

        recyclerView.setAlpha(0);

        firstLaunchIcon = mainView.findViewById(R.id.first_launch_icon);
        firstLaunchIcon.setVisibility(View.VISIBLE);

        firstLaunchIcon.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    v.setScaleX(1.2f);
                    v.setScaleY(1.2f);
                } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                } else if (event.getAction() == DragEvent.ACTION_DROP) {
                    final Intent intent = new Intent(App.appContext, IntroActivity.class);
                    intent.putExtra("drop_test", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);


                    movableTrigger.setBackground(null);

                    lettersLayout.setVisibility(View.VISIBLE);
                    bottomBarLayout.setVisibility(View.VISIBLE);
                    firstLaunchIcon.setVisibility(View.GONE);

                    recyclerView.setAlpha(1);

                    hideWindow();
                }
                return true;
            }
        });
    }

    /**
     * Flashes the trigger only when triggerLayouts holds exactly one entry; with more entries, or
     * none, it does nothing. Alpha stays at 0.3 after the drawable is cleared 500 ms later.
     */
    public void flashSoleTrigger() {
        if (triggerLayouts.size() == 1) {
            for (int idx = 0; idx < triggerLayouts.size(); idx++) {
                if (triggerLayouts.get(idx) != null) {
                    triggerLayouts.get(idx).setAlpha(0.3f);
                    triggerLayouts.get(idx).setBackground(ContextCompat.getDrawable(this, R.drawable.category_button));
                    final int index = idx;
                    triggerLayouts.get(idx).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (triggerLayouts.get(index) != null)
                                triggerLayouts.get(index).setBackground(null);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * A 15 ms pulse that uses VibrationEffect from Android O and the plain duration call before
     * it.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            //deprecated in API26
            if (vibrator != null) {
                vibrator.vibrate(15);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same ServiceBinder instance.
        return binder;
    }


    /**
     * Tears down in order: drag listeners, grid adapter and view pool, trigger views, then the
     * trigger, main and shadow windows. removeView throws IllegalArgumentException for a view that
     * is not attached, and each removal catches it so the others still run.
     */
    @Override
    public void onDestroy() {

        activityWrapper.setOnDragListener(null);
        recyclerView.setOnDragListener(null);
        lettersIndexWrapper.setOnDragListener(null);
        secondaryScrollArea.setOnDragListener(null);
        primaryScrollArea.setOnDragListener(null);

        triggerWindowParams = null;

        mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // With the static adapter null, a FilterAppsTask that finishes later skips its adapter
        // update.
        appAdapter = null;
        recyclerView.setLayoutManager(null);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setAdapter(null);

        for (int idx = 0; idx < triggerLayouts.size(); idx++) {
            if (triggerLayouts.get(idx) != null) {
                triggerLayouts.get(idx).getLayoutParams().width = 0;
                triggerLayouts.get(idx).getLayoutParams().height = 0;
                triggerLayouts.get(idx).setVisibility(View.GONE);
                triggerLayouts.get(idx).setOnTouchListener(null);
                triggerLayouts.get(idx).invalidate();
                triggerLayouts.get(idx).setBackground(null);
                // The slot is nulled rather than removed, so the list keeps its size and indexes.
                triggerLayouts.set(idx, null);
            }
        }

        for (int idx = 0; idx < triggerViews.size(); idx++) {
            try {
                triggerViews.get(idx).getLayoutParams().width = 0;
                triggerViews.get(idx).getLayoutParams().height = 0;
                triggerViews.get(idx).setVisibility(View.GONE);

                WindowManager windowManager = (WindowManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
                windowManager.removeView(triggerViews.get(idx));
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

        }
        try {
            mainView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
            windowManager.removeView(mainView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            WindowManager windowManager = (WindowManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
            windowManager.removeView(shadowContainer);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of this service shortly after the task is removed
        PendingIntent restartIntent = PendingIntent.getService(this, 1,
                new Intent(getApplicationContext(), mainService.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Asks the alarm service to start this service again 1000 ms after the task is
            // removed, on the elapsed-time clock and waking the device. FLAG_ONE_SHOT lets the
            // PendingIntent be used once.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartIntent);
        }
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Loads grid contents in two modes. The id constructor reads one category's items keyed by
     * their stored position. The no-argument constructor, given a letter as the first execute
     * argument, filters allApps by each label's first character. doInBackground returns null and
     * keeps its results in fields that onPostExecute publishes to LaunchItemAdapter.items.
     */
    public static class FilterAppsTask extends AsyncTask<String, String, SparseArray<AppEntry>> {

        public SparseArray<AppEntry> filteredApps;

        /**
         * Stays empty when allApps was null, and onPostExecute then skips the adapter update.
         */
        public String actLetter = "";

        public boolean isCategory;
        public int categoryId;
        public SparseArray<AppEntry> categoryApps;
        public AppEntry actApp;

        public FilterAppsTask() {
            appsLoaded = false;
            isCategory = false;
        }

        /**
         * Category mode for the category actId.
         */
        public FilterAppsTask(int actId, boolean flag) {
            isCategory = true;
            categoryId = actId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public SparseArray<AppEntry> doInBackground(String... arg) {

            if (isCategory) {
                // Gets the database instance again when the shared helper reports it is not open.
                if (!dbHelper.opened) {
                    dbHelper = ZoneDatabase.getInstance(App.appContext);
                }

                appsCursor = dbHelper.queryItemsByCategory(categoryId + "");

                categoryApps = new SparseArray<>();

                if (appsCursor != null) {
                    if (!appsCursor.isClosed()) {
                        appsCursor.moveToFirst();
                        while (appsCursor.getCount() > 0 && !appsCursor.isAfterLast()) {

                            actApp = new AppEntry();
                            actApp.id = appsCursor.getString(appsCursor.getColumnIndex("item_id"));
                            actApp.name = appsCursor.getString(appsCursor.getColumnIndex("name"));
                            actApp.activity = appsCursor.getString(appsCursor.getColumnIndex("activity"));
                            actApp.label = appsCursor.getString(appsCursor.getColumnIndex("app_label"));
                            actApp.type = appsCursor.getString(appsCursor.getColumnIndex("type"));
                            actApp.position = appsCursor.getString(appsCursor.getColumnIndex("position"));
                            actApp.icon = appsCursor.getString(appsCursor.getColumnIndex("icon"));

                            // Items are keyed by their position column, so two rows with the same
                            // position keep only the later one, and a non-numeric position throws.
                            categoryApps.put(Integer.parseInt(actApp.position), actApp);

                            if (!appsCursor.isClosed()) {
                                appsCursor.moveToNext();
                            }
                        }
                        appsCursor.close();
                    }
                }
            } else {
                // Letter mode works only once LoadAppsTask has filled allApps. arg[0] is the
                // letter.
                if (allApps != null) {

                    actLetter = arg[0].intern();

                    filteredApps = new SparseArray<>();

                    if (allApps != null) {
                        if (allApps.size() > 0) {
                            int absCount = 0;
                            for (int count = 0; count < Objects.requireNonNull(allApps).size(); count++) {
                                if (allApps != null) {
                                    if (allApps.get(count) != null) {
                                        if (allApps.get(count).label != null) {
                                            if (!allApps.get(count).label.isEmpty()) {
                                                // A label matches when its lower-cased first
                                                // character matches the lower-cased letter, for
                                                // example "Maps" for "M". "#" matches labels whose
                                                // first character is not an ASCII letter, for
                                                // example "2048".
                                                if (String.valueOf(allApps.get(count).label.charAt(0)).toLowerCase().matches(actLetter.toLowerCase()) || actLetter.matches("#") && String.valueOf(allApps.get(count).label.charAt(0)).toLowerCase().matches("^[^a-zA-Z]")) {
                                                    // Matches get packed keys from 0, so matches found
                                                    // at 3 and 7 become keys 0 and 1.
                                                    filteredApps.put(absCount, allApps.get(count));
                                                    absCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(SparseArray<AppEntry> apps) {
            super.onPostExecute(apps);

            // The spinner shown in onPreExecute is hidden whatever the result.
            progressBar.setVisibility(View.GONE);

            if (appAdapter != null) {
                if (isCategory) {
                    // selectCategory stores the category's blocks_count in categoryBlocksCount, or
                    // -1 after selectCategory(0), and that value becomes the adapter's limit.
                    appAdapter.itemLimit = categoryBlocksCount;
                    LaunchItemAdapter.items = categoryApps;
                    appAdapter.notifyDataSetChanged();
                } else {
                    if (!actLetter.matches("")) {
                        if (filteredApps != null) {
                            LaunchItemAdapter.items = filteredApps;
                            // Letter results use the same limit that the last selectCategory left.
                            appAdapter.itemLimit = categoryBlocksCount;
                            appAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // In letter mode the empty text appears when nothing matched, and also when allApps
            // was still null. Category mode always hides it.
            if (!isCategory) {
                if ((filteredApps != null ? filteredApps.size() : 0) == 0) {
                    if (emptyText != null) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyText != null) {
                        emptyText.setVisibility(View.GONE);
                    }
                }
            } else {
                if (emptyText != null) {
                    emptyText.setVisibility(View.GONE);
                }
            }

            // EdgeFadeUpdater gets this task and runs 250 ms later on the grid's queue.
            recyclerView.postDelayed(new EdgeFadeUpdater(this), 250);

            // Only a category load plays the 200 ms fade-in on the grid.
            if (isCategory) {
                YoYo.with(Techniques.FadeInUp)
                        .duration(200)
                        .playOn(recyclerView);
            }
        }
    }

    /**
     * Fills the static allApps from the database when it is null. It has no work to do on the UI thread.
     */
    public static class LoadAppsTask extends AsyncTask<String, String, SparseArray<AppEntry>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads every queryAllApps row into allApps under keys 0 to n-1, with position set to the
         * same number and type set to "app". Exceptions are logged and reported, and the list
         * keeps the rows read so far.
         */
        @Override
        public SparseArray<AppEntry> doInBackground(String... args) {
            try {
                // allApps is static; each start of the service clears it first, so a restart reads the
                // changed all_apps.
                if (allApps == null) {
                    appsCursor = dbHelper.queryAllApps();

                    allApps = new SparseArray<>();

                    if (appsCursor != null) {
                        if (!appsCursor.isClosed()) {
                            appsCursor.moveToFirst();
                            int appNum = 0;
                            while (appsCursor.getCount() > 0 && !appsCursor.isAfterLast()) {

                                AppEntry actApp = new AppEntry();

                                actApp.name = appsCursor.getString(appsCursor.getColumnIndex("name"));
                                actApp.label = appsCursor.getString(appsCursor.getColumnIndex("app_label"));
                                actApp.activity = appsCursor.getString(appsCursor.getColumnIndex("activity"));
                                actApp.type = "app";
                                actApp.position = "" + appNum;


                                allApps.put(appNum, actApp);

                                appNum++;

                                if (!appsCursor.isClosed()) {
                                    appsCursor.moveToNext();

                                }
                            }
                            // A partial read leaves appsLoaded unchanged.
                            if (appsCursor.getCount() == allApps.size()) {
                                appsLoaded = true;
                            }
                            appsCursor.close();
                        }
                    }

                }
            } catch (Exception e) {
                Log.d("xxxxappp", "" + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(SparseArray<AppEntry> apps) {
            super.onPostExecute(apps);
        }
    }


}
