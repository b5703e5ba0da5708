package com.obririo.hashmaps.control;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * A link in a photo attribution: logs the tap, then opens the url like LinkSpan.
 */
@SuppressLint("ParcelCreator")
public class LinkSpanImageAttribution extends LinkSpan {
    public LinkSpanImageAttribution(String url) {
        super(url);
    }

    @Override
    public void onClick(View view) {
        Instrumentation.LogTapAction(EventPropertyValue.link_attribution_image);
        super.onClick(view);
    }

    /**
     * Replaces every URLSpan in the text view's text with a LinkSpanImageAttribution over the same
     * range and flags.
     */
    public static void replaceUrlSpans(TextView textView) {
        CharSequence text = textView.getText();
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);

        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new LinkSpanImageAttribution(span.getURL()), start, end, flags);
        }

        if (spannable != text) {
            textView.setText(spannable);
        }
    }
}
