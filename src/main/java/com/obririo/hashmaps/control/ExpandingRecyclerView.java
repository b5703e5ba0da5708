package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that is always as tall as all its items, for use inside a ScrollView, which then
 * does the scrolling.
 */
public class ExpandingRecyclerView extends RecyclerView {

    public ExpandingRecyclerView(Context context) {
        super(context);
        setNestedScrollingEnabled(false);
    }

    public ExpandingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(false);
    }

    /**
     * The height is measured against a limit no list reaches, so the layout manager lays out
     * every item and the view takes their whole height.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
