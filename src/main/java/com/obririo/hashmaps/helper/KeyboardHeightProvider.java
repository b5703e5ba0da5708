package com.obririo.hashmaps.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard while the activity itself does not resize for it. An invisible,
 * zero-width popup that resizes with the keyboard is laid over the activity; the part of the
 * screen its window loses at the bottom is the keyboard's height.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity mActivity;
    private final View mPopupView;
    private final View mParentView;
    private KeyboardHeightObserver mObserver;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mParentView = activity.findViewById(android.R.id.content);

        mPopupView = new View(activity);
        setContentView(mPopupView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onPopupLayout();
            }
        });
    }

    /**
     * Shows the popup; only once the activity's content is attached to a window.
     */
    public void start() {
        if (!isShowing() && mParentView.getWindowToken() != null) {
            showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        mObserver = null;
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    /**
     * Reports the screen height below the popup's visible frame: 0 while the keyboard is hidden.
     */
    private void onPopupLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect visibleFrame = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(visibleFrame);

        if (mObserver != null) {
            mObserver.onKeyboardHeightChanged(screenSize.y - visibleFrame.bottom,
                    mActivity.getResources().getConfiguration().orientation);
        }
    }
}
