/*
 * RelativeLayout that intercepts the Back key and, instead of passing it on, asks the running
 * mainService to hide its window. Every other key is dispatched normally.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class dispatchedReltiveLayout extends RelativeLayout {
    public dispatchedReltiveLayout(Context context) {
        super(context);
    }

    public dispatchedReltiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public dispatchedReltiveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public dispatchedReltiveLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // There is no action check, so both the down and the up event of one press reach
        // hideWindow. Back is consumed even when no service instance exists.
        if(ev.getKeyCode()==KeyEvent.KEYCODE_BACK){

            mainService mainInstance = mainService.instance;
            if (mainInstance!= null) {
                mainInstance.hideWindow();
            }
            return true;

        }
        return super.dispatchKeyEvent(ev);
    }
}
