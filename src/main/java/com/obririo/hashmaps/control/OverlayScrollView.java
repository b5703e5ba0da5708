package com.obririo.hashmaps.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView laid over the map that is scrolled only by code. It never takes a touch itself,
 * so touches on its empty, transparent part go on to the map below, while its child views (the
 * preview cards) still get theirs.
 */
public class OverlayScrollView extends ScrollView {

    public OverlayScrollView(Context context) {
        super(context);
    }

    public OverlayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never drags, so every gesture stays with the child under the finger.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * A touch that no child takes is left unhandled, so the parent offers it to the view below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
