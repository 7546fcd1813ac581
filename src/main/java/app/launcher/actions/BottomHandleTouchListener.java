/*
 * Resizes the horizontal trigger bar's height as its sensitivity handle is dragged, using raw
 * screen Y so the moving handle does not shift the coordinates. Down records the start Y and
 * brightens the handle, and up dims it again. Each move applies only the step since the previous
 * event, keeps the height between minHeight and maxHeight, and then has the editor reposition both
 * side handles. When editor.atBottom is set, upward drags grow the bar and it stays anchored to
 * the screen bottom.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.BaseTriggerEditor;

public class BottomHandleTouchListener implements View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    public int      startY;
    public int      rawY;
    public int      deltaY;
    public final BaseTriggerEditor editor;
    // minimum and maximum height of the trigger area
    public int      minHeight;
    public int      maxHeight;

    public BottomHandleTouchListener(BaseTriggerEditor editor) {
        this.editor = editor;
        minHeight = 15;
        maxHeight = 170;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw Y is taken before the switch so every branch compares against the same finger
        // position.
        rawY = (int) motionEvent.getRawY();
        // evaluate the action
        switch (motionEvent.getAction()) {
            // touched down
            case MotionEvent.ACTION_DOWN:
                // get start values
                startY = (int) motionEvent.getRawY();
                // align at bottom
                editor.horizontalSensitivityButton.getY();
                editor.horizontalTriggerBar.setPivotY(editor.screenHeight);
                // make handle less transparent
                editor.horizontalSensitivityButton.setAlpha(1.0f);
                return true;
            case MotionEvent.ACTION_UP:
                editor.horizontalSensitivityButton.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The bar sits at the bottom here, so moving up (smaller Y) must give a positive
                // delta: startY 1000, rawY 990 gives deltaY 10 and the height grows by 10.
                if (editor.atBottom) {
                    // get y difference
                    deltaY = startY - rawY;
                    // Puts the handle directly above the bar's current top edge, read before the
                    // new height is laid out.
                    editor.horizontalSensitivityButton.setY(editor.horizontalTriggerBar.getY() - editor.horizontalSensitivityButton.getHeight());
                } else {
                    // change y position of handle
                    deltaY = rawY - startY;
                    // At the top, the handle's Y is set to the bar's height.
                    editor.horizontalSensitivityButton.setY(editor.horizontalTriggerBar.getHeight());
                }
                // change height of the trigger bar (if possible)
                if ((deltaY > 0 && editor.horizontalTriggerBar.getHeight() < maxHeight) || (deltaY < 0 && editor.horizontalTriggerBar.getHeight() > minHeight)) {
                    // Resizes only when growing below maxHeight or shrinking above minHeight, so a
                    // drag past a limit stops changing the height.
                    editor.horizontalTriggerBar.getLayoutParams().height = editor.horizontalTriggerBar.getHeight() + deltaY;
                }
                // avoid exceeding the maximum height
                if (editor.horizontalTriggerBar.getLayoutParams().height > maxHeight) editor.horizontalTriggerBar.getLayoutParams().height = maxHeight;
                // avoid making the trigger too small to actually touch
                if (editor.horizontalTriggerBar.getLayoutParams().height < minHeight) editor.horizontalTriggerBar.getLayoutParams().height = minHeight;
                // Re-anchors the bar's bottom edge at the screen bottom: screenHeight 2000 and
                // height 60 give Y 1940.
                if (editor.atBottom) {
                    editor.horizontalTriggerBar.setY(editor.screenHeight - editor.horizontalTriggerBar.getLayoutParams().height);
                }
                // update start y to current y
                startY = rawY;
                // redraw layout elements
                editor.horizontalTriggerBar.requestLayout();
                // After the handle is redrawn, the side handles follow the new bar height.
                editor.horizontalSensitivityButton.requestLayout();
                editor.positionExpandRight();
                editor.positionExpandLeft();
                break;
        }
        return true;
    }
}
