package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.midarix.zonelauncher.BaseTriggerEditor;

/**
 * Drag listener for the expandRight handle. It changes the width of horizontalTriggerBar or slides
 * the bar left, keeping it on screen.
 */
public class RightHandleTouchListener implements View.OnTouchListener {

    public final BaseTriggerEditor editor;
    @SuppressLint("ClickableViewAccessibility")
    public int      startX;
    public int      rawX;
    public int      deltaX;
    public int      touchOffset;
    public RelativeLayout.LayoutParams params;

    public RightHandleTouchListener(BaseTriggerEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        rawX = (int) event.getRawX();
        // evaluate the action
        switch (event.getAction()) {
            // touched down
            case MotionEvent.ACTION_DOWN:
                // get start values
                startX = (int) event.getRawX();
                // Keeps the finger's grab point inside the handle. For example, a finger at 700 on
                // a handle at X 690 gives 10.
                touchOffset = (int)(startX - editor.expandRight.getX());
                // scale from the right edge
                editor.horizontalTriggerBar.setPivotX(editor.horizontalTriggerBar.getRight());
                // make handle less transparent
                editor.expandRight.setAlpha(1.0f);
                return true;
            case MotionEvent.ACTION_UP:
                editor.expandRight.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_MOVE:
                // get layout parameters of bar element
                params = (RelativeLayout.LayoutParams) editor.horizontalTriggerBar.getLayoutParams();
                // change x position of the right handle
                editor.expandRight.setX(rawX - touchOffset);
                // calculate the change from start
                deltaX = rawX - startX;
                //If the handles are far enough apart, change the width.
                //Otherwise, when dragging left, move the bar left and keep its width
                if ((editor.expandRight.getX() - editor.expandLeft.getX()) > 200) {
                    // deltaX counts from the previous move event, since startX is reset below, so
                    // a 25 px drag right adds 25 to the width.
                    params.width = editor.horizontalTriggerBar.getWidth() + deltaX;
                } else if (deltaX < 0) {
                    // With the handles 200 px apart or less, only leftward drags act, and they
                    // shift the bar while keeping its width.
                    editor.horizontalTriggerBar.setX(editor.horizontalTriggerBar.getX() - (startX - rawX));
                }
                //Keep the trigger bar within the screen bounds
                if (editor.horizontalTriggerBar.getX() <= 0) {
                    editor.horizontalTriggerBar.setX(0);
                    // Places expandRight at the bar's width minus expandLeft's width.
                    editor.expandRight.setX(editor.horizontalTriggerBar.getWidth() - editor.expandLeft.getWidth());
                    editor.positionExpandLeft();
                } else if (editor.horizontalTriggerBar.getX() + editor.horizontalTriggerBar.getWidth() >= editor.screenWidth) {
                    // Pins the bar's right edge at screenWidth.
                    editor.horizontalTriggerBar.setX(editor.screenWidth - editor.horizontalTriggerBar.getWidth());
                    editor.positionExpandRight();
                    editor.positionExpandLeft();
                } else {
                    editor.positionExpandLeft();
                }
                //Reset layout parameters
                editor.horizontalTriggerBar.setLayoutParams(params);
                //update start x to current x
                startX = rawX;
                // set new position of the sensitivity button
                editor.positionHorizontalSensitivity();
                break;
        }
        //Don't propagate event any further
        return true;
    }
}
