/*
 * Sizes every child of a grid so all its rows or columns fit the available space, and turns off
 * scrolling in both directions. Each path that creates child layout params goes through
 * applySpanSize. It divides the padded width (horizontal) or height (vertical) by the number of
 * lines the items fill.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpanningGridLayoutManager extends GridLayoutManager {

    public final RecyclerView.LayoutParams applySpanSize(RecyclerView.LayoutParams layoutParams) {
        // Each view gets an equal share of the available width or height
        if(getOrientation() == HORIZONTAL){
            // Lines = ceil(itemCount / spanCount). Example: vertical, height 1000, no padding, 10
            // items and 3 spans give ceil(3.33) = 4 lines, so each child is 250 high.
            layoutParams.width = (int)Math.round((getWidth() - getPaddingRight() - getPaddingLeft()) / Math.ceil((double) getItemCount() / getSpanCount()));
        }
        else if(getOrientation() == VERTICAL){
            layoutParams.height = (int)Math.round((getHeight() - getPaddingBottom() - getPaddingTop()) / Math.ceil((double) getItemCount() / getSpanCount()));
        }
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        GridLayoutManager.LayoutParams layoutParams;
        if(getOrientation() == HORIZONTAL){
            // Horizontal children fill the height and get their width from applySpanSize; vertical
            // children fill the width and get their height.
            layoutParams = new GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.WRAP_CONTENT,
                    GridLayoutManager.LayoutParams.MATCH_PARENT);
        }else{
            layoutParams = new GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.MATCH_PARENT,
                    GridLayoutManager.LayoutParams.WRAP_CONTENT);
        }
        applySpanSize(layoutParams);
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(c, attrs);
        applySpanSize(layoutParams);
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        GridLayoutManager.LayoutParams layoutParams;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            layoutParams = new GridLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            layoutParams = new GridLayoutManager.LayoutParams(lp);
        }
        applySpanSize(layoutParams);
        return layoutParams;
    }
    /**
     * This four-argument form is the constructor RecyclerView calls when the layout manager is
     * named in layout XML.
     */
    public SpanningGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Returning false for other param types makes RecyclerView convert them through
        // generateLayoutParams, so every child gets its size from applySpanSize.
        return (lp instanceof GridLayoutManager.LayoutParams);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
