/*
 * A RecyclerView whose padding offsets push its fading-edge region out to the view's borders.
 */
package com.midarix.zonelauncher.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean isPaddingOffsetRequired() {
        return true;
    }


    @SuppressLint("RestrictedApi")
    @Override
    public int getTopPaddingOffset() {
        // A negative offset moves the top of that region up by the padding, e.g. 16 px top padding
        // gives -16; the bottom offset moves it down by the bottom padding.
        return -getPaddingTop();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int getBottomPaddingOffset() {
        return getPaddingBottom();
    }
}
