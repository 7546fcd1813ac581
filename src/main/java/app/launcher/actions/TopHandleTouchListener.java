package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.midarix.zonelauncher.BaseTriggerEditor;

/**
 * Drag listener for the expandDown handle. It either changes the height of triggerBar or slides
 * the bar up, and always keeps the bar inside the screen.
 */
public class TopHandleTouchListener implements View.OnTouchListener {

    public final BaseTriggerEditor editor;
    @SuppressLint("ClickableViewAccessibility")
    public int      startY;
    public int      rawY;
    public int      deltaY;
    public int      touchOffset;
    public RelativeLayout.LayoutParams params;

    public TopHandleTouchListener(BaseTriggerEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        rawY = (int) motionEvent.getRawY();
        // evaluate the action
        switch (motionEvent.getAction()) {
            // touched down
            case MotionEvent.ACTION_DOWN:
                // get start values
                startY = (int) motionEvent.getRawY();
                // The offset keeps the finger's grab point inside the handle so the handle doesn't
                // jump. For example, a finger at 500 on a handle at Y 480 gives 20, and later
                // moves place the handle at rawY - 20.
                touchOffset = (int)(startY - editor.expandDown.getY());
                editor.triggerBar.setPivotY(editor.triggerBar.getY());
                // change alpha
                editor.expandDown.setAlpha(1.0f);
                return true;
            case MotionEvent.ACTION_UP:
                editor.expandDown.setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_MOVE:
                // get layout parameters of bar element
                params = (RelativeLayout.LayoutParams) editor.triggerBar.getLayoutParams();
                // change y position of bottom handle.
                editor.expandDown.setY(rawY - touchOffset);
                // calculate the change from start
                deltaY = rawY - startY;
                //If the handles are far enough apart, change the height.
                //Otherwise, when dragging upwards, move the bar up and keep its height
                if ((editor.expandDown.getY() - editor.expandUp.getY()) > 200) {
                    // deltaY counts from the previous move event, since startY is reset below, so
                    // the height grows step by step. A 30 px drag down adds 30.
                    params.height = editor.triggerBar.getHeight() + deltaY;
                } else if (deltaY < 0) {
                    // With the handles 200 px apart or less, only upward drags act, and they shift
                    // the bar while keeping its height.
                    editor.triggerBar.setY(editor.triggerBar.getY() - (startY - rawY));
                }
                //Keep the trigger bar within the screen bounds
                if (editor.triggerBar.getY() <= 0) {
                    // Pins both the bar and expandUp at the top edge.
                    editor.expandUp.setY(0);
                    editor.triggerBar.setY(0);
                    editor.positionExpandDown();
                } else if (editor.triggerBar.getY() + editor.triggerBar.getHeight() >= editor.screenHeight) {
                    editor.triggerBar.setY(editor.screenHeight - editor.triggerBar.getHeight());
                    editor.positionExpandDown();
                    editor.positionExpandUp();
                } else {
                    editor.positionExpandUp();
                }
                //Reset layout parameters
                editor.triggerBar.setLayoutParams(params);
                //update start y to current y
                startY = rawY;
                // set new position of the sensitivity button
                editor.positionSensitivityButton();
                break;
        }
        //Don't propagate event any further
        return true;
    }
}
