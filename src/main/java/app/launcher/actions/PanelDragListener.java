/*
 * Drags the top handle and resizes or moves triggerBar on BaseTriggerEditor, working in raw screen
 * Y so the handle's own movement does not skew the readings. startY is reset to the latest raw Y
 * after each move, so deltaY is the step since the last event, not since the press. After each
 * move the bar is clamped to the screen, and the handles and the sensitivity button are placed
 * again.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.midarix.zonelauncher.BaseTriggerEditor;

/**
 * Drag listener for the expandUp handle, the mirror of TopHandleTouchListener. It either changes
 * the height of triggerBar from its top end or slides the bar down, and always keeps the bar
 * inside the screen.
 */
public class PanelDragListener implements View.OnTouchListener {

    public final BaseTriggerEditor editor;
    @SuppressLint("ClickableViewAccessibility")
    public int      startY;
    public int      rawY;
    public int      deltaY;
    /**
     * The finger's distance from the handle's top, kept so the handle does not jump to the
     * finger's position.
     */
    public int      touchOffset;
    public RelativeLayout.LayoutParams params;

    public PanelDragListener(BaseTriggerEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = (int) motionEvent.getRawY();
                touchOffset = (int)(startY - editor.expandUp.getY());
                editor.triggerBar.setPivotY(editor.triggerBar.getY() + editor.triggerBar.getHeight());
                // Full opacity while the handle is held; it goes back to 0.6 on release.
                editor.expandUp.setAlpha(1.0f);
                return true;
            case MotionEvent.ACTION_UP:
                editor.expandUp.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The height is changed on this params object and applied by setLayoutParams
                // below.
                params = (RelativeLayout.LayoutParams) editor.triggerBar.getLayoutParams();
                editor.expandUp.setY(rawY - touchOffset);
                // An upward drag gives a positive deltaY, which grows the bar from its top end.
                deltaY = startY - rawY;
                //If the handles are far enough apart, change the height and move the top end.
                //Otherwise, when dragging downwards, move the bar down and keep its height
                if ((editor.expandDown.getY() - editor.expandUp.getY()) > 200) {
                    // A bar at Y 500 with height 300, dragged up 20, becomes height 320 at Y 480,
                    // so its bottom edge stays at 800.
                    params.height = editor.triggerBar.getHeight() + deltaY;
                    editor.triggerBar.setY(editor.triggerBar.getY() - deltaY);
                } else if (deltaY < 0) {
                    // With the handles 200 or less apart and a downward drag, the bar slides down
                    // by the step and keeps its height. An upward drag in that state leaves the
                    // bar alone.
                    editor.triggerBar.setY(editor.triggerBar.getY() + (rawY - startY));
                }
                //Keep the trigger bar within the screen bounds
                if (editor.triggerBar.getY() <= 0) {
                    // After clamping to the top, both handles are placed again, because the bar no
                    // longer matches the finger.
                    editor.triggerBar.setY(0);
                    editor.positionExpandUp();
                    editor.positionExpandDown();
                } else if (editor.triggerBar.getY() + params.height >= editor.screenHeight) {
                    // Uses the new height: on a 2000-pixel screen a bar of height 320 is held at Y
                    // 1680.
                    editor.triggerBar.setY(editor.screenHeight - params.height);
                    editor.positionExpandUp();
                    editor.positionExpandDown();
                } else {
                    // Within bounds only the bottom handle needs placing, since the top one
                    // already follows the finger.
                    editor.positionExpandDown();
                }
                editor.triggerBar.setLayoutParams(params);
                // Makes the next move measure from this event.
                startY = rawY;
                editor.positionSensitivityButton();
                break;
        }
        // Consumes every event, so no click or other touch handling reaches the handle.
        return true;
    }
}
