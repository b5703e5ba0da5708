/*
 * Wraps an inflated TextButtonView as a selectable chip for a FlowLayout. The chip is labelled
 * with the upper-cased toString of an arbitrary object, which it keeps for the caller. The
 * constructor fixes the chip's height and margins. select and unselect set the selection flag and
 * swap text color and background together, and getView hands the view to whoever adds it to a
 * layout. A new chip reports not selected but keeps the layout's own styling until select or
 * unselect is first called.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.helper.ViewHelper;
import com.wefika.flowlayout.FlowLayout;

public class FlowLayoutTextView {
    /**
     * These colors and drawables are resolved once, when the class is first loaded, so
     * App.currentActivityContext must already be set by then. Each item draws a new drawable made
     * from them, since a drawable keeps the bounds and callback of one view.
     */
    private static final int UNSELECTED_TEXT_COLOR = ContextCompat.getColor(App.currentActivityContext, R.color.flow_layout_item_color);
    private static final int SELECTED_TEXT_COLOR = ContextCompat.getColor(App.currentActivityContext, android.R.color.white);
    private static final Drawable UNSELECTED_BACKGROUND_DRAWABLE = App.currentActivityContext.getDrawable(R.drawable.flow_layout_item_unselected_background);
    private static final Drawable SELECTED_BACKGROUND_DRAWABLE = App.currentActivityContext.getDrawable(R.drawable.flow_layout_item_selected_background);
    public static final int HEIGHT_DP = 24;
    public static final int MARGIN_DP = 8;
    private boolean mIsSelected;
    private Object mObject;
    /**
     * Inflated with no parent, so the layout params of the XML root are not applied and the
     * constructor sets them instead. Field initializers run before the constructor body, so mRoot
     * already exists when the constructor configures it.
     */
    private TextButtonView mRoot = (TextButtonView) ((LayoutInflater) App.currentActivityContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.flow_layout_item, null);

    public FlowLayoutTextView(Object object) {
        // object must not be null, since toString is called on it. Upper-casing uses the default
        // locale.
        mRoot.setText(object.toString().toUpperCase());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
            FlowLayout.LayoutParams.WRAP_CONTENT,
            ViewHelper.getPixelsByDp(HEIGHT_DP)
        );
        int margin = ViewHelper.getPixelsByDp(MARGIN_DP);
        // Only the right and bottom sides get the gap, so chips in a row and rows in the flow sit
        // 8 dp apart with no outer gap on the left or top.
        params.setMargins(0, 0, margin, margin);
        mRoot.setLayoutParams(params);

        mObject = object;
    }

    public void select() {
        mIsSelected = true;
        mRoot.setTextColor(SELECTED_TEXT_COLOR);
        mRoot.setBackground(SELECTED_BACKGROUND_DRAWABLE.getConstantState().newDrawable());
    }

    public void unselect() {
        mIsSelected = false;
        mRoot.setTextColor(UNSELECTED_TEXT_COLOR);
        mRoot.setBackground(UNSELECTED_BACKGROUND_DRAWABLE.getConstantState().newDrawable());
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public Object getObject() {
        return mObject;
    }

    public View getView() {
        return mRoot;
    }
}
