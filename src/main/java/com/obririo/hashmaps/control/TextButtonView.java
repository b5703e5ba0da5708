/*
 * A TextView that keeps its accessibility content description in step with its text. At
 * construction and after every text change, the current text is formatted into a string template.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;

public class TextButtonView extends TextView {
    public TextButtonView(Context context) {
        super(context);
        setContentDescription();
    }

    public TextButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setContentDescription();

    }

    public TextButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContentDescription();
    }

    public TextButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setContentDescription();
    }

    /**
     * Every constructor calls this once, so each instance gets exactly one watcher.
     */
    private void setContentDescription() {
        // The super constructor has already applied XML attributes, so getText() here includes any
        // text set in the layout.
        setContentDescription(String.format(App.getContext().getString(R.string.text_button_content_description_template), getText()));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The Editable is formatted with its string form, so the description follows every
                // edit.
                setContentDescription(String.format(App.getContext().getString(R.string.text_button_content_description_template), editable));
            }
        });
    }
}
