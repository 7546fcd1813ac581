package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Sizes every child so a fixed count fills the visible area instead of wrapping content.
 */
public class SpanningGridLayoutManager extends GridLayoutManager {

    public final RecyclerView.LayoutParams applySpanSize(RecyclerView.LayoutParams layoutParams) {
        // Each view gets an equal share of the available width or height
        if(t == HORIZONTAL){
            // Example: 1000 px minus 50 px padding on each side, with a divisor of 3, gives 300 px
            // per view.
            layoutParams.width = (int)Math.round((r - getPaddingRight() - getPaddingLeft()) / Math.ceil(g() / J));
        }
        else if(t == VERTICAL){
            layoutParams.height = (int)Math.round((s - getPaddingBottom() - getPaddingTop()) / Math.ceil(g() / J));
        }
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams d() {
        GridLayoutManager.LayoutParams layoutParams;
        if(t == HORIZONTAL){
            layoutParams = new GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.WRAP_CONTENT,
                    GridLayoutManager.LayoutParams.MATCH_PARENT);
        }else{
            layoutParams = new GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.MATCH_PARENT,
                    GridLayoutManager.LayoutParams.WRAP_CONTENT);
        }
        // Every layout-params factory passes through applySpanSize, so no path creates a child
        // left at its wrap size.
        applySpanSize(layoutParams);
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams a(Context c, AttributeSet attrs) {
        GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(c, attrs);
        applySpanSize(layoutParams);
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams a(ViewGroup.LayoutParams lp) {
        GridLayoutManager.LayoutParams layoutParams;
        // Margin params go through the margin constructor so their margins are kept.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            layoutParams = new GridLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            layoutParams = new GridLayoutManager.LayoutParams(lp);
        }
        applySpanSize(layoutParams);
        return layoutParams;
    }
    public SpanningGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean a(RecyclerView.LayoutParams lp) {
        return (lp instanceof GridLayoutManager.LayoutParams);
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public boolean c() {
        return false;
    }
}
