/*
 * A RecyclerView that reports its padding as padding offsets and declares them required, so fading
 * edges are drawn across the padding: the top edge moves up by the top padding and the bottom edge
 * moves down by the bottom padding.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getBottomPaddingOffset() {
        return getPaddingBottom();
    }

    @Override
    public int getTopPaddingOffset() {
        return -getPaddingTop();
    }

    @Override
    public boolean isPaddingOffsetRequired() {
        return true;
    }
}
