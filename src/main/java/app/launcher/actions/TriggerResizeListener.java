/*
 * Resizes the editor's side trigger bar while a finger drags its sensitivity button, keeping the
 * width between minWidth and maxWidth (15 and 100 as constructed). Each move applies only the
 * distance since the previous event, because startX is reset to the current position after each
 * step. When the bar sits at the right edge (editor.atRight), dragging left grows it, and its x is
 * reset so its right side stays at screenWidth. The expand handles are repositioned after every
 * move.
 */
package app.launcher.actions;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.midarix.zonelauncher.BaseTriggerEditor;

public class TriggerResizeListener implements View.OnTouchListener
{

    public int startX;

    public int maxWidth;
    public int minWidth;
    public final BaseTriggerEditor editor;
    public int currentX;
    public int deltaX;

    public TriggerResizeListener(BaseTriggerEditor editor)
    {
        this.editor = editor;
        this.minWidth = 15;
        this.maxWidth = 100;
    }

    /**
     * Returns true for every event, because a view that does not take ACTION_DOWN gets no later
     * move or up events from Android.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        this.currentX = (int)motionEvent.getRawX();
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                this.startX = (int)motionEvent.getRawX();
                this.editor.sensitivityButton.getX();
                this.editor.triggerBar.setPivotX(this.editor.screenWidth);
                // The button is fully opaque while held and drops back to 0.6 alpha on release.
                this.editor.sensitivityButton.setAlpha(1.0F);
                break;

            case MotionEvent.ACTION_MOVE:

                // Example at the left edge: width 50 and a finger moving from 200 to 210 give
                // deltaX 10, a growing drag, width 60 and the button at x 60. At the right edge, a
                // move from 500 to 490 gives deltaX -10, which also grows the bar to width minus
                // deltaX.
                this.deltaX = this.currentX - this.startX;
                boolean isGrowing = false;
                if (this.currentX > this.startX) isGrowing = true;
                if (this.editor.atRight)
                    isGrowing = this.currentX < this.startX;

                if (((isGrowing) && (this.editor.triggerBar.getWidth() < this.maxWidth)) || ((!isGrowing) && (this.editor.triggerBar.getWidth() > this.minWidth)))
                {
                    boolean atRight = this.editor.atRight;
                    if (atRight)
                    {
                        this.editor.triggerBar.getLayoutParams().width = (this.editor.triggerBar.getWidth() - this.deltaX);
                        this.editor.triggerBar.setX(this.editor.triggerBar.getX() + this.deltaX);
                        this.editor.sensitivityButton.setX(this.editor.triggerBar.getX() - this.editor.sensitivityButton.getWidth());
                    } else
                    {
                        this.editor.triggerBar.getLayoutParams().width = (this.editor.triggerBar.getWidth() + this.deltaX);
                        this.editor.sensitivityButton.setX(this.editor.triggerBar.getWidth());
                    }
                }

                // The size check above uses the laid-out width, so one step can pass a limit;
                // these clamps pull the requested width back into range.
                if (this.editor.triggerBar.getLayoutParams().width > this.maxWidth)
                {
                    this.editor.triggerBar.getLayoutParams().width = this.maxWidth;
                }

                if (this.editor.triggerBar.getLayoutParams().width < this.minWidth)
                {
                    this.editor.triggerBar.getLayoutParams().width = this.minWidth;
                }

                if (this.editor.atRight){
                    this.editor.triggerBar.setX(this.editor.screenWidth - this.editor.triggerBar.getLayoutParams().width);
                }

                this.startX = this.currentX;
                this.editor.triggerBar.requestLayout();
                this.editor.sensitivityButton.requestLayout();
                this.editor.positionExpandUp();
                this.editor.positionExpandDown();
                break;

            case MotionEvent.ACTION_UP:
                this.editor.sensitivityButton.setAlpha(0.6F);
                break;
        }
        return true;
    }
}
