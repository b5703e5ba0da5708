/*
 * Makes a text link that, when tapped, passes its url to the app's openUrl helper, replacing
 * URLSpan's default click handling.
 */
package com.obririo.hashmaps.control;

import android.annotation.SuppressLint;
import android.text.style.URLSpan;
import android.view.View;

import com.obririo.hashmaps.helper.StaticHelpers;

/**
 * Opens the given url when clicked
 */
@SuppressLint("ParcelCreator")
public class LinkSpan extends URLSpan {
    public LinkSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View view) {
        StaticHelpers.openUrl(getURL());
    }
}
