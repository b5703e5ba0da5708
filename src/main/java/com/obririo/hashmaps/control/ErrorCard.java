package com.obririo.hashmaps.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.R;

/**
 * Error control.
 */
public class ErrorCard {
    private final View mRoot;

    /**
     * Instantiates a new error control.
     *
     * @param container parent container view group
     */
    public ErrorCard(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflated against the container for layout params but not attached; the caller adds it.
        mRoot = inflater.inflate(R.layout.error_card, container, false);
        // Tagged with the class's simple name so the view can be found by tag.
        mRoot.setTag(ErrorCard.class.getSimpleName());
    }

    /**
     * Gets error view.
     *
     * @return the root view
     */
    public View getView() {
        return mRoot;
    }
}
