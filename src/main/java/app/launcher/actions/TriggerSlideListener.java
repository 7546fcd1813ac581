/*
 * Drags the editor's horizontal trigger bar sideways with the finger, keeping it fully on screen
 * and moving its sensitivity and expand handles along with it.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.BaseTriggerEditor;

public class TriggerSlideListener implements View.OnTouchListener
{
    public int rawX;
    public int startX;

    public final BaseTriggerEditor editor;

    public int deltaX;

    public TriggerSlideListener(BaseTriggerEditor triggerEditor)
    {
        this.editor = triggerEditor;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        this.rawX = (int)motionEvent.getRawX();
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                this.startX = (int)motionEvent.getRawX();
                break;

            case MotionEvent.ACTION_MOVE:
                // deltaX is the movement since the last event, because startX is reset to rawX
                // after each step.
                this.deltaX = this.rawX - this.startX;
                this.editor.horizontalTriggerBar.setX(this.editor.horizontalTriggerBar.getX() + this.deltaX);

                // Clamps x to between 0 and screenWidth minus the bar width; with screenWidth 1080
                // and a bar 300 wide, x stays between 0 and 780.
                if (this.editor.horizontalTriggerBar.getX() < 0.0F)
                    this.editor.horizontalTriggerBar.setX(0.0F);

                if (this.editor.horizontalTriggerBar.getX() > this.editor.screenWidth - this.editor.horizontalTriggerBar.getWidth())
                    this.editor.horizontalTriggerBar.setX(this.editor.screenWidth - this.editor.horizontalTriggerBar.getWidth());

                this.startX = this.rawX;

                this.editor.positionHorizontalSensitivity();
                this.editor.positionExpandRight();
                this.editor.positionExpandLeft();
                break;
        }
        // Returning true keeps move events coming after ACTION_DOWN; ACTION_UP needs no handling
        // here.
        return true;
    }
}
