/*
 * Follows the app's own chain of screens under Robolectric: each built activity's next started
 * intent becomes the next activity to build, until one starts nothing. Services queued along the
 * way are created and given one start command before the screen is captured. Capture happens after
 * the main looper has been advanced, so posted work has run and the picture and the text list show
 * the settled screen.
 */
package com.midarix.zonelauncher;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a launcher would, with Robolectric as the host: the manifest's launcher
 * activity, then each activity (and service) that the app starts. Each screen's name and visible
 * texts are printed and its picture is written to target/screens/.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // A paused choreographer and an inline AsyncTask executor keep frame callbacks and
        // background tasks on the test thread, so the idleFor call below decides when they run.
        ShadowChoreographer.setPaused(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File screens = new File("target/screens");
        screens.mkdirs();
        // The launch intent is null when no launcher activity is declared, and then the loop body
        // never runs.
        Intent intent = App.appContext.getPackageManager().getLaunchIntentForPackage(App.appContext.getPackageName());
        for (int n = 1; intent != null; n++) {
            // asSubclass throws if the component named in the intent is not an Activity, which
            // stops the walk at that step.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Half a second of main-looper time runs delayed posts, including any that start
            // further activities or services, before anything is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            // The queue is read again after each start, so a service that itself starts another
            // service from the application context is also drained before moving on.
            for (Intent service; (service = shadowOf(App.instance).getNextStartedService()) != null; ) {
                System.out.println("Service: " + service.getComponent().getClassName());
                // startCommand(0, 1) delivers the intent with no flags and start id 1.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            View root = activity.getWindow().getDecorView();
            // Files are numbered in visit order: step 1 with an activity class named X is written
            // as "1-X.png".
            File picture = new File(screens, n + "-" + type.getSimpleName() + ".png");
            draw(activity, root, picture);
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("Screen " + n + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : "")
                    + "\n  texts: " + texts + "\n  picture: " + picture);
            // A finishing activity still passes on whatever it started; a null result ends the
            // loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Depth-first, in child order; a view that is not shown, or has no visible area on screen, is
     * skipped together with its whole subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out, so only labels with content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Forces a measure and layout at the full display size before drawing into the bitmap. At the
     * class qualifier w360dp-h640dp-xhdpi (density 2) that is 720 by 1280 px.
     */
    private static void draw(Activity activity, View root, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
