package com.obririo.hashmaps.control;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends in "…" when its text is cut at maxLines. The full text is kept, so a
 * later change of width or maxLines cuts it again from the start.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence mFullText;
    private boolean mIsEllipsizing;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text set from outside becomes the full text; the cut text set by ellipsize() does not.
        if (!mIsEllipsizing) {
            mFullText = text;
        }
        super.setText(text, type);
    }

    /**
     * Once the width is known, the shown text is cut to maxLines and measured again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ellipsize(getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Shows the full text if it fits in maxLines, otherwise the longest start of it that fits
     * with "…" after it. Returns whether the shown text changed.
     */
    private boolean ellipsize(int width) {
        int maxLines = getMaxLines();
        if (mFullText == null || width <= 0) {
            return false;
        }

        CharSequence shown = mFullText;
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            Layout layout = createLayout(mFullText, width);
            if (layout.getLineCount() > maxLines) {
                int end = layout.getLineEnd(maxLines - 1);
                do {
                    while (end > 0 && Character.isWhitespace(mFullText.charAt(end - 1))) {
                        end--;
                    }
                    shown = TextUtils.concat(mFullText.subSequence(0, end), ELLIPSIS);
                } while (createLayout(shown, width).getLineCount() > maxLines && --end > 0);
            }
        }

        if (TextUtils.equals(shown, getText())) {
            return false;
        }
        mIsEllipsizing = true;
        setText(shown);
        mIsEllipsizing = false;
        return true;
    }

    private Layout createLayout(CharSequence text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
