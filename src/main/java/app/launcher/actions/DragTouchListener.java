/*
 * Drags the vertical trigger bar up and down with the finger. Each move shifts the bar by the step
 * since the previous event and clamps it between 0 and screenHeight minus its height. The editor
 * then realigns the sensitivity button and both expand handles.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.BaseTriggerEditor;

public class DragTouchListener implements View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    public int startY;
    public int rawY;
    public int deltaY;
    public final BaseTriggerEditor editor;

    public DragTouchListener(BaseTriggerEditor editor) {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = (int) event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The step is measured since the last event because startY is reset below, so
                // offsets never add up twice.
                deltaY = rawY - startY;

                editor.triggerBar.setY(editor.triggerBar.getY() + deltaY);

                if (editor.triggerBar.getY() < 0) {
                    editor.triggerBar.setY(0);
                }

                // Keeps the bottom edge on screen: with screenHeight 2000 and a bar height of 300,
                // Y is capped at 1700.
                if (editor.triggerBar.getY() > editor.screenHeight - editor.triggerBar.getHeight()) {
                    editor.triggerBar.setY(editor.screenHeight - editor.triggerBar.getHeight());
                }
                startY = rawY;
                editor.positionSensitivityButton();
                editor.positionExpandDown();
                editor.positionExpandUp();
                break;
        }
        return true;
    }
}
