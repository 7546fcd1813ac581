/*
 * Holds state as public fields so that code outside the activity can read and move the editor's
 * views directly. Subclasses supply the six placement methods, which work from these views, the
 * screen size and the two edge flags.
 */
package com.midarix.zonelauncher;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What the trigger editors (TriggerEditor and activities/TriggerEditorActivity) share with the
 * touch listeners in app.launcher.actions: the mock bars, their handles, the screen size and the
 * edge flags, and the methods that place the handles around the bars.
 */
public abstract class BaseTriggerEditor extends AppCompatActivity {

    public ImageView expandDown;
    public ImageView expandUp;
    public ImageView sensitivityButton;
    public RelativeLayout triggerBar;
    public ImageView horizontalSensitivityButton;
    public RelativeLayout horizontalTriggerBar;
    public ImageView expandLeft;
    public ImageView expandRight;
    public int screenWidth;
    public int screenHeight;
    /**
     * Both edge flags start false; atBottom gets Java's default value without an explicit
     * initializer.
     */
    public boolean atRight = false;
    public boolean atBottom;

    /**
     * Abstract, so every concrete editor must define where each handle sits relative to its bar.
     */
    public abstract void positionHorizontalSensitivity();

    public abstract void positionSensitivityButton();

    public abstract void positionExpandDown();

    public abstract void positionExpandLeft();

    public abstract void positionExpandRight();

    public abstract void positionExpandUp();
}
