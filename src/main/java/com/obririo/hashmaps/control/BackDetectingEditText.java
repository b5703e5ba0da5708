package com.obririo.hashmaps.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the BACK key to its listener before the keyboard sees it, so the
 * screen can react to the back press that would otherwise only close the keyboard.
 */
public class BackDetectingEditText extends EditText {

    private OnBackPressedListener mOnBackPressedListener;

    public BackDetectingEditText(Context context) {
        super(context);
    }

    public BackDetectingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    /**
     * A handled BACK is consumed, so neither the keyboard nor the activity acts on it as well.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnBackPressedListener != null) {
            mOnBackPressedListener.onBackPressed();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
