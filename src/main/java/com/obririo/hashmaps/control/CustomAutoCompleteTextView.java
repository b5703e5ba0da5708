package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

/**
 * An AutoCompleteTextView that also suggests for empty text. The stock view raises a threshold of
 * 0 to 1, so setThreshold(0) alone would never filter or drop down before the first character.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any text, the empty text included, is enough to filter, so the adapter's default
     * suggestions show as soon as they arrive.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * Gaining focus opens the suggestions the adapter already holds.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        ListAdapter adapter = getAdapter();
        if (focused && adapter != null && adapter.getCount() > 0 && getWindowVisibility() == View.VISIBLE) {
            showDropDown();
        }
    }
}
