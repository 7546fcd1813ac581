/*
 * Drags the left handle of the horizontal trigger bar, moving the bar's left edge and widening or
 * narrowing it. Down stores the finger's offset inside the handle so the handle does not jump, and
 * puts the bar's right edge (x plus width) into pivotX. Each move follows the finger, keeps the
 * bar on screen, and has the editor realign the right handle and the sensitivity button. Up dims
 * the handle again.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.BaseTriggerEditor;

public class LeftHandleTouchListener implements View.OnTouchListener {

    public final BaseTriggerEditor editor;
    @SuppressLint("ClickableViewAccessibility")
    public int startX;
    public int rawX;
    public int deltaX;
    public int offsetX;

    public LeftHandleTouchListener(BaseTriggerEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        rawX = (int) event.getRawX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getRawX();
                offsetX = (int)(startX - editor.expandLeft.getX());

                editor.horizontalTriggerBar.setPivotX(editor.horizontalTriggerBar.getX() + editor.horizontalTriggerBar.getWidth());

                editor.expandLeft.setAlpha(1.0f);
                return true;
            case MotionEvent.ACTION_UP:
                editor.expandLeft.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, so a leftward drag widens the bar by that
                // amount.
                deltaX = startX - rawX;

                // Subtracting offsetX keeps the same point of the handle under the finger.
                editor.expandLeft.setX(rawX - offsetX);

                editor.horizontalTriggerBar.setX(editor.expandLeft.getX());

                // Width changes only while the handles are more than 200 px apart or the bar is
                // widening: with the handles 180 apart, a rightward step leaves the width as it
                // is.
                if ((editor.expandRight.getX() - editor.expandLeft.getX()) > 200 || deltaX > 0) {
                    editor.horizontalTriggerBar.getLayoutParams().width = editor.horizontalTriggerBar.getWidth() + deltaX;
                    editor.positionExpandRight();
                    editor.positionExpandLeft();
                }

                // Pins the bar and the handle at the left screen edge; the width then reaches
                // from 0 to the right edge kept in the pivot.
                if (editor.horizontalTriggerBar.getX() <= 0) {
                    editor.horizontalTriggerBar.getLayoutParams().width = (int) editor.horizontalTriggerBar.getPivotX();
                    editor.horizontalTriggerBar.setX(0);
                    editor.expandLeft.setX(0);
                    editor.positionExpandRight();
                } else if (editor.horizontalTriggerBar.getX() + editor.horizontalTriggerBar.getWidth() >= editor.screenWidth) {
                    editor.horizontalTriggerBar.setX(editor.screenWidth - editor.horizontalTriggerBar.getWidth());
                    editor.positionExpandRight();
                    editor.positionExpandLeft();
                } else {
                    editor.positionExpandRight();
                }
                editor.positionHorizontalSensitivity();
                // Reset so the next move measures only its own step.
                startX = rawX;
                editor.horizontalTriggerBar.requestLayout();
                return true;
        }
        return true;
    }
}
