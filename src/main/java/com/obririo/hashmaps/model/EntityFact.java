/*
 * A labeled fact that renders as one text line with its label in bold.
 */
package com.obririo.hashmaps.model;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

public class EntityFact {
    public String factType;
    public String value;

    public EntityFact(String factType, String value) {
        this.factType = factType;
        this.value = value;
    }

    public SpannableString getSpannable() {
        // Produces text such as "Hours: 9-5" followed by a newline.
        SpannableString spannableString = new SpannableString(factType + ": " + value + "\n");
        // Only the factType characters are bold; the colon, the value and the newline stay plain.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, factType.length(), 0);
        return spannableString;
    }
}
