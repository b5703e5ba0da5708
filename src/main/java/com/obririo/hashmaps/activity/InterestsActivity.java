/*
 * Loads the topic categories from the server into a three-column grid, lets the user pick
 * interests, and posts the chosen ids. A successful post records locally that interests were
 * selected, sets RESULT_OK and finishes. A boolean intent extra, set only for the first-add
 * request code, picks the first-run layout. In that mode the first five categories are preselected
 * and a skip button posts every category id. Otherwise a header is shown instead. A selected count
 * of at least MINIMUM_REQUIRED_INTERESTS enables saving; below it, save() only shows a warning
 * toast.
 */
package com.obririo.hashmaps.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.ExpandingRecyclerView;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.InterestsGridAdapter;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetCategories;
import com.obririo.hashmaps.network.PostUserInterests;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for user to select his/her interests
 */
public class InterestsActivity extends BaseActivity {
    /**
     * Lower bound on selected interests for save(); also the number of categories preselected on
     * first run.
     */
    public static final int MINIMUM_REQUIRED_INTERESTS = 5;
    private static final String IS_FIRST_RUN = "IS_FIRST_RUN";

    /**
     * Tracks whether the select-all button currently means unselect all; it flips on each press
     * and is reset by the clear button and count updates.
     */
    private boolean mSelectedAll;
    private InterestsGridAdapter mAdapter;
    private TextView mSelectAllButton;
    private TextView mClearButton;
    private TextView mSaveButton;
    /**
     * Null when the inflated layout has no skip button; later steps branch on that.
     */
    private View mSkipButton;
    private TextView mRemainingSelectCountText;

    public static void startActivity(int requestCode) {
        Intent intent = new Intent(App.getContext(), InterestsActivity.class);
        // Only this request code marks the launch as first run; isFirstRun() reads the flag back
        // from the intent.
        if (requestCode == RequestCodes.REQUEST_CODE_INTEREST_FIRST_ADD) {
            intent.putExtra(IS_FIRST_RUN, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        App.currentActivityContext.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout choice must come before init(), which looks up views from whichever layout was
        // inflated.
        if (isFirstRun()) {
            setContentView(R.layout.activity_interests_first_run);
        } else {
            setContentView(R.layout.activity_interests);
            initHeader();
        }
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        Instrumentation.LogScreen(Screen.topics_selection);
    }

    private void initHeader() {
        Header header = new Header();
        header.showHeader(Header.Type.TOPIC_SELECTION, getString(R.string.header_topic_selection));
    }

    @Override
    protected void init() {
        super.init();
        mAdapter = new InterestsGridAdapter(this);
        mSkipButton = findViewById(R.id.activity_interests_skip_button);
        mSelectAllButton = (TextView) findViewById(R.id.activity_interests_select_all);
        mClearButton = (TextView) findViewById(R.id.activity_interests_clear);
        // Started before the grid is attached, but the reply only fills the adapter and reveals
        // the buttons.
        loadCategories();

        ExpandingRecyclerView recyclerView = (ExpandingRecyclerView)findViewById(R.id.activity_interests_grid);
        recyclerView.setAdapter(mAdapter);
        // The grid is told it can't scroll vertically, so it doesn't handle vertical scrolling on
        // its own.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        mSaveButton = (TextView)findViewById(R.id.activity_interests_save_button);
        ViewHelper.addOnTouchRevealAnimation(mSaveButton);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // Logs the selected count on every press, whether or not save() posts anything.
                Instrumentation.LogTopicSave(mAdapter.getSelectedCount());
            }
        });

        ViewHelper.addOnTouchRevealAnimation(mSelectAllButton);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips first, so the new value decides whether everything is selected or cleared.
                mSelectedAll = !mSelectedAll;
                if (mSelectedAll) {
                    mAdapter.selectAll();
                } else {
                    mAdapter.unselectAll();
                }
                setSelectAllButtonText();
            }
        });

        ViewHelper.addOnTouchRevealAnimation(mClearButton);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.unselectAll();
                setSelectAll(false);
            }
        });

        mRemainingSelectCountText = (TextView)findViewById(R.id.activity_interests_remaining_select_count_text);

        // Skip-button behaviour applies only to layouts that contain it; there the feedback button
        // is hidden. Skip posts every category id and bypasses the minimum.
        if (mSkipButton != null) {
            getFeedbackButton().setVisibility(View.GONE);
            ViewHelper.addOnTouchRevealAnimation(mSkipButton);
            mSkipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Instrumentation.LogTapAction(EventPropertyValue.topic_selection_skip);
                    saveInterests(mAdapter.getAllIds());
                }
            });
        }
    }

    private void setSelectAll(boolean selectAll) {
        mSelectedAll = selectAll;
        setSelectAllButtonText();
    }

    private void setSelectAllButtonText() {
        if (mSelectedAll) {
            mSelectAllButton.setText(getString(R.string.activity_interests_unselect_all));
        } else {
            mSelectAllButton.setText(getString(R.string.activity_interests_select_all));
        }
    }

    private void loadCategories() {
        new GetCategories(new AsyncResponse<ArrayList<Category>>() {
            @Override
            public void processFinish(ArrayList<Category> categories) {
                // A null or empty reply takes the cancel path. That shows a failure toast but
                // leaves the spinner and the hidden buttons as they were.
                if (categories == null || categories.isEmpty()) {
                    processCancel(null);
                } else {
                    if (isFirstRun()) {
                        // Marks the first five categories, or all of them if there are fewer,
                        // before handing them to the adapter.
                        for (int i = 0; i < MINIMUM_REQUIRED_INTERESTS && i < categories.size(); i++) {
                            categories.get(i).Selected = true;
                        }
                    }
                    mAdapter.addAll(categories);
                    mSelectAllButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                    mSaveButton.setVisibility(View.VISIBLE);
                    if (mSkipButton != null) {
                        mSkipButton.setVisibility(View.VISIBLE);
                    }
                    hideProgressSpinner();
                }
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                CustomToast.makeText(R.string.action_failed).show();
            }
        }).executeRequest();
    }

    public void save() {
        // For example, with three selected the toast names the minimum of 5 and nothing is posted.
        if (mAdapter.getSelectedCount() < MINIMUM_REQUIRED_INTERESTS) {
            CustomToast.makeText(String.format(getString(R.string.activity_interests_minimum_selection_warning_toast), MINIMUM_REQUIRED_INTERESTS)).show();
        } else {
            saveInterests(mAdapter.getInterestsIds());
        }
    }

    private void saveInterests(List<Integer> interestsIds) {
        // A null or empty id list returns without showing the spinner or posting.
        if (interestsIds != null && interestsIds.size() > 0) {
            showProgressSpinner();
            new PostUserInterests(interestsIds, new AsyncResponse<String>() {
                @Override
                public void processFinish(String s) {
                    // A null response string counts as failure and goes through the same cancel
                    // path.
                    if (s == null) {
                        processCancel(null);
                    } else {
                        LocalStorage.setInterestsSelected(true);
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void processCancel(AsyncResponse.ErrorType errorType) {
                    CustomToast.makeText(R.string.activity_interests_update_failure_toast).show();
                    hideProgressSpinner();
                }
            }).executeRequest();
        }
    }

    private void hideProgressSpinner() {
        findViewById(R.id.progress_spinner).setVisibility(View.GONE);
    }

    private void showProgressSpinner() {
        findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
    }

    /**
     * On first run the button stays visible but swaps its background, text colour and enabled
     * state. Otherwise it is hidden with INVISIBLE, which keeps its layout space.
     */
    private void showSaveButton(boolean show) {
        if (isFirstRun()) {
            if (show) {
                mSaveButton.setBackground(getDrawable(R.drawable.floating_button_background));
                mSaveButton.setTextColor(Color.WHITE);
            } else {
                mSaveButton.setBackground(getDrawable(R.drawable.floating_button_background_disabled));
                mSaveButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.hashmaps_hint_text_color));
            }
            mSaveButton.setEnabled(show);
        } else {
            mSaveButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Derives the button and counter state from a selected count. For example, 3 selected leaves 2
     * remaining: saving is disabled and the counter reads with "two". 5 of 20 enables saving with
     * select-all off; 20 of 20 turns select-all on.
     */
    public void setCurrentSelectedCount(int count) {
        int remaining = MINIMUM_REQUIRED_INTERESTS - count;
        if (remaining <= 0) {
            showSaveButton(true);
            setSelectAll(count == mAdapter.getItemCount());
        } else {
            showSaveButton(false);
            // First run swaps the subtitle text instead of showing a countdown.
            if (isFirstRun()) {
                TextView subTitle = (TextView) findViewById(R.id.activity_interests_first_run_subtitle);
                subTitle.setText(getText(R.string.activity_interests_header_subtitle_first_run_alternate));
            } else {
                // One remaining uses the singular string, which takes no number.
                if (remaining == 1) {
                    mRemainingSelectCountText.setText(String.format(getString(R.string.activity_interests_select_remaining_count_singular)));
                }  else {
                    mRemainingSelectCountText.setText(String.format(getString(R.string.activity_interests_select_remaining_count), integerToNumberString(remaining)));
                }
            }
        }
    }

    /**
     * Spells out 1 to 5 and returns an empty string for anything else. From a non-negative count
     * only 2 to 5 arrive here.
     */
    private String integerToNumberString(int value) {
        String result;
        switch (value) {
            case 1:
                result = "one";
                break;
            case 2:
                result = "two";
                break;
            case 3:
                result = "three";
                break;
            case 4:
                result = "four";
                break;
            case 5:
                result = "five";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    private boolean isFirstRun() {
        return getIntent().getBooleanExtra(IS_FIRST_RUN, false);
    }
}
