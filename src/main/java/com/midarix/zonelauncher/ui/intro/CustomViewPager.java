/*
 * Overrides both touch hooks so the pager never starts or follows a swipe. Page changes happen
 * only through code.
 */
package com.midarix.zonelauncher.ui.intro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The intro's pager. It takes no swipes: the pages advance only through their buttons, which
 * check each page's condition (such as the draw-on-top permission) first.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here and in onTouchEvent leaves touches to the child pages, so their
        // buttons still work, while setCurrentItem still changes pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
