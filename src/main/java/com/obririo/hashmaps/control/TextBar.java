/*
 * Builds a comment-entry bar from a layout, docks it at the bottom of the current activity's
 * content layout just before the footer, and posts the typed comment for a tag. show() inserts the
 * view, measures the keyboard height once through the activity's keyboard height provider, and
 * then lifts the bar by that height. The add button is enabled only while the text has
 * non-whitespace characters. Tapping it shows a spinner and sends a PostComment, whose callbacks
 * report back to the TagHolder. Back presses from the edit text and touches on the hide target
 * close the bar but keep the draft, while hide() also clears the draft.
 */
package com.obririo.hashmaps.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.helper.KeyboardHeightObserver;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Comment;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.PostComment;

public class TextBar implements OnBackPressedListener, KeyboardHeightObserver {

    private View mRoot;

    private TextView mAddButton;
    private BackDetectingEditText mTextView;

    private TagHolder mTagHolder;

    private HashTag mTag;

    /**
     * Zero until the provider reports a positive height; once set, later show() calls reuse it
     * instead of measuring again.
     */
    private int mKeyboardHeight;

    public TextBar (TagHolder tagHolder, HashTag tag) {
        LayoutInflater layoutInflater = (LayoutInflater) App.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so show() must give it layout params before adding it to the
        // content layout.
        mRoot = layoutInflater.inflate(R.layout.add_comment_bar, null);

        mRoot.findViewById(R.id.add_comment_bar_hide_touch_target).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Closes the bar without clearing the draft, and returns false so the touch is not
                // consumed.
                hide(false);
                return false;
            }
        });

        mTagHolder = tagHolder;
        mTag = tag;
        mAddButton = (TextView) mRoot.findViewById(R.id.add_comment_bar_button);
        mTextView = (BackDetectingEditText)mRoot.findViewById(R.id.add_comment_bar_text);
        mTextView.setOnBackPressedListener(this);
        mTextView.clearFocus();
        mTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty: "   " trims to length 0 and leaves the
                // button grey and disabled.
                if (editable.toString().trim().length() > 0) {
                    mAddButton.setTextColor(
                            App.currentActivityContext.getResources().getColor(R.color.add_comment_bar_button_enabled));
                    mAddButton.setEnabled(true);
                } else {
                    mAddButton.setTextColor(
                            App.currentActivityContext.getResources().getColor(R.color.add_comment_bar_button_disabled));
                    mAddButton.setEnabled(false);
                }
            }
        });
        mTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus acts here; losing focus leaves the keyboard alone, because
                // hide() closes it itself.
                if (hasFocus) {
                    showKeyboard();
                }
            }
        });

        ViewHelper.addOnTouchRevealAnimation(mAddButton);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = mTextView.getText().toString().trim();
                if (!comment.isEmpty()) {
                    Instrumentation.LogTapAction(EventPropertyValue.comment_add);
                    showPostLoadingSpinner();
                    addComment(comment);
                }
            }
        });
    }

    /**
     * Nothing is posted when no tag is set.
     */
    private void addComment(String commentText) {
        if (mTag != null) {
            // Disabled while posting, so a second tap cannot send the comment again.
            mAddButton.setEnabled(false);
            Comment comment = new Comment();
            comment.text = commentText;
            comment.creator = User.getUserInfo();
            // The time text comes from a string resource, not from a clock.
            comment.creationTimeText = App.getContext().getResources().getString(R.string.current_time);
            comment.tagId = mTag.id;

            new PostComment(mTag, comment, new AsyncResponse<String>() {
                @Override
                public void processFinish(String output) {
                    // A null response is treated as failure, but either way hide() runs, clearing
                    // the text and spinner; clearing the text also disables the button through the
                    // text watcher.
                    if (output == null) {
                        CustomToast.makeText(R.string.action_failed).show();
                    } else {
                        mTagHolder.hideBeenThereOverlay();
                        mTagHolder.onCommentAdded();
                    }
                    hide();
                }

                @Override
                public void processCancel(AsyncResponse.ErrorType errorType) {
                    CustomToast.makeText(R.string.action_failed).show();
                    hidePostLoadingSpinner();
                    mAddButton.setEnabled(true);
                }
            })
                    .executeRequest();
        }
    }

    private void showKeyboard() {
        App.currentActivityContext.showSoftKeyboard(mTextView);
    }

    private void hideKeyboard() {
        App.currentActivityContext.hideSoftKeyboard();
    }

    public View getView() {
        return mRoot;
    }

    public void show() {
        // The bar goes into the first child of the activity's content view; the
        // ALIGN_PARENT_BOTTOM rule only takes effect when that child is a RelativeLayout.
        ViewGroup contentLayout = (ViewGroup)((ViewGroup)App.currentActivityContext.findViewById(
                android.R.id.content)).getChildAt(0);

        LayoutParams addCommentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addCommentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        mRoot.setLayoutParams(addCommentLayoutParams);

        // Removing first lets show() run again without addView throwing for a child that already
        // has a parent.
        contentLayout.removeView(mRoot);
        // Inserted at the footer's index, so it comes before the footer in drawing order; if
        // footerRoot is missing, indexOfChild gives -1 and addView appends at the end.
        contentLayout.addView(mRoot, contentLayout.indexOfChild(contentLayout.findViewById(R.id.footerRoot)));

        // On the first show the margin is set later, from onKeyboardHeightChanged; on later shows
        // the cached height is applied at once.
        if (mKeyboardHeight == 0) {
            App.currentActivityContext.startKeyboardHeightProvider(this);
        } else {
            setTextBarLayout();
        }

        ImageView userProfilePhoto = (ImageView)mRoot.findViewById(R.id.userProfilePhoto);
        userProfilePhoto.setClipToOutline(true);
        ViewHelper.setUserProfilePhotoSmall(User.getUserInfo(), userProfilePhoto);

        showKeyboard();
        mTextView.requestFocus();
        mRoot.setVisibility(View.VISIBLE);
    }

    private void setTextBarLayout() {
        LayoutParams addCommentLayoutParams = (LayoutParams)mRoot.getLayoutParams();
        // A bottom margin equal to the keyboard height keeps the bar just above the keyboard, e.g.
        // 800 px lifts its bottom edge 800 px from the parent's bottom.
        addCommentLayoutParams.bottomMargin = mKeyboardHeight;
        mRoot.setLayoutParams(addCommentLayoutParams);
    }

    public void hide() {
        hide(true);
    }

    /**
     * With false the draft and spinner are kept, as used for back presses and touches on the hide
     * target.
     */
    public void hide(boolean clearText) {
        if (clearText) {
            mTextView.getText().clear();
            hidePostLoadingSpinner();
        }
        mTextView.clearFocus();
        hideKeyboard();
        mRoot.setVisibility(View.GONE);
    }

    private void showPostLoadingSpinner() {
        mRoot.findViewById(R.id.add_comment_bar_post_loading_spinner).setVisibility(View.VISIBLE);
    }

    private void hidePostLoadingSpinner() {
        // INVISIBLE rather than GONE keeps the spinner's layout space, so the bar does not shift.
        mRoot.findViewById(R.id.add_comment_bar_post_loading_spinner).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        hide(false);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Zero readings (keyboard closed) are ignored; the first positive height is cached and the
        // provider stopped, so later height changes are not tracked.
        if (height > 0) {
            mKeyboardHeight = height;
            setTextBarLayout();
            App.currentActivityContext.stopKeyboardHeightProvider();
        }
    }
}
