/*
 * Lets the user pick category filters and hands the choice back over EventBus instead of an
 * activity result. startActivity stores the requesting class name and the previous selection in
 * ExtraValueHelper, and onCreate reads them before init wires the cancel, clear and apply buttons
 * and fetches filters with GetFilters. Fetched filters are split into "to do" and "to see" groups
 * and shown as selectable FlowLayoutTextView chips, all tracked in mFilterViews. A group taller
 * than five lines is collapsed behind an expand toggle. Apply collects the selected chips into a
 * FilterAddedEvent tagged with the requester's class name and finishes.
 */
package com.obririo.hashmaps.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.FlowLayoutTextView;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.FilterAddedEvent;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.CategoryFilter;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetFilters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class FiltersActivity extends BaseActivity {

    /**
     * The set must be non-null, because createFilterView calls contains on it for every chip.
     */
    public static void startActivity(String requestClassName, Set<CategoryFilter> previouslySelectedFilters) {
        Intent intent = new Intent(App.getContext(), FiltersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        ExtraValueHelper.putExtra("filter_request_class_name", requestClassName);
        ExtraValueHelper.putExtra("filter_selected_filters", previouslySelectedFilters);

        App.currentActivityContext.startActivity(intent);
    }

    /**
     * Collapsed height is five 32dp lines; if 32dp comes to 64px, a group is capped at 320px.
     */
    private static final int FLOW_LAYOUT_COLLAPSED_LINES = 5;
    // Each collapsed line is 32dp tall
    private static final int FLOW_LAYOUT_COLLAPSED_HEIGHT_PX = ViewHelper.getPixelsByDp(32) * FLOW_LAYOUT_COLLAPSED_LINES;

    /**
     * Chips start selected when contains finds their filter, so CategoryFilter equality decides
     * the preselection.
     */
    private Set<CategoryFilter> mPreviouslySelectedFilters;

    /**
     * Filled from the GetFilters response; any type other than TO_DO goes to mToSeeAll.
     */
    private final List<CategoryFilter> mToDoAll = new ArrayList<>();
    private final List<CategoryFilter> mToSeeAll = new ArrayList<>();
    /**
     * Echoed in FilterAddedEvent so subscribers can tell which requester the selection answers.
     */
    private String mRequestClassName;
    /**
     * Holds the chips of both groups; clear and apply iterate it, so a chip left out of it would
     * be ignored by both.
     */
    private final List<FlowLayoutTextView> mFilterViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filters);

        // Both extras are read without removing them, so a screen recreated after a configuration
        // change finds them again; every start puts both anew.
        mRequestClassName = (String) ExtraValueHelper.getExtra("filter_request_class_name");
        mPreviouslySelectedFilters = (Set<CategoryFilter>) ExtraValueHelper.getExtra("filter_selected_filters");

        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        Instrumentation.LogScreen(Screen.filters_selection);
    }

    @Override
    protected void init() {
        View cancelButton = findViewById(R.id.activity_filters_cancel);
        ViewHelper.addOnTouchRevealAnimation(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.filters_cancel);
                finish();
            }
        });

        // Only unselects on screen; nothing is posted until apply.
        View clearButton = findViewById(R.id.activity_filters_clear_all);
        ViewHelper.addOnTouchRevealAnimation(clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.filters_clear);
                for (FlowLayoutTextView filterView : mFilterViews) {
                    filterView.unselect();
                }
            }
        });

        View applyButton = findViewById(R.id.activity_filters_apply);
        ViewHelper.addOnTouchRevealAnimation(applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Instrumentation.LogTapAction(EventPropertyValue.filters_apply);

                // A HashSet merges equal filters. If no chip is selected, an empty set is posted,
                // which is how clear followed by apply is reported.
                Set<CategoryFilter> selectedFilters = new HashSet<>();
                for (FlowLayoutTextView filterView : mFilterViews) {
                    if (filterView.isSelected()) {
                        selectedFilters.add((CategoryFilter)filterView.getObject());
                    }
                }
                // Posted before finish, so subscribers get the selection while this screen is
                // still closing.
                EventBus.getDefault().post(new FilterAddedEvent(mRequestClassName, selectedFilters));
                finish();
            }
        });

        // The filter lists are filled only here. On cancel the spinner is hidden, a failure toast
        // is shown and no filters are added.
        new GetFilters(new AsyncResponse<List<CategoryFilter>>() {
            @Override
            public void processFinish(List<CategoryFilter> filters) {
                for (CategoryFilter filter : filters) {
                    if (filter.Type == CategoryFilter.CategoryFilterType.TO_DO) {
                        mToDoAll.add(filter);
                    } else {
                        mToSeeAll.add(filter);
                    }
                }
                // Chips are built before the spinner is hidden.
                initCategoriesLayout();
                hideProgressSpinner();
            }

            @Override
            public void processCancel(ErrorType errorType) {
                hideProgressSpinner();
                CustomToast.makeText(R.string.action_failed).show();
            }
        }).executeRequest();
    }

    /**
     * Adds a chip for every fetched filter to its group, then sets up the collapse logic that
     * depends on the measured group heights.
     */
    private void initCategoriesLayout() {
        final ViewGroup toDoLayout = (ViewGroup) findViewById(R.id.activity_filters_to_do_layout);
        for (CategoryFilter filter : mToDoAll) {
            toDoLayout.addView(createFilterView(filter));
        }

        final ViewGroup toSeeLayout = (ViewGroup) findViewById(R.id.activity_filters_to_see_layout);
        for (CategoryFilter filter : mToSeeAll) {
            toSeeLayout.addView(createFilterView(filter));
        }

        // Both toggles share these drawables and the two params objects below.
        final Drawable arrowUp = getDrawable(R.drawable.ic_arrow_up);
        final Drawable arrowDown = getDrawable(R.drawable.ic_arrow_down);

        final LinearLayout.LayoutParams collapsedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                FLOW_LAYOUT_COLLAPSED_HEIGHT_PX);

        final LinearLayout.LayoutParams expandedParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Waits for the first layout pass so the real height is known. The listener removes itself
        // first, so the check runs once and the setLayoutParams inside does not run it again. For
        // example, a height of 400px against a 320px limit collapses the group and shows its
        // expand button.
        toDoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toDoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (toDoLayout.getHeight() > FLOW_LAYOUT_COLLAPSED_HEIGHT_PX) {
                    toDoLayout.setLayoutParams(collapsedParams);
                    final ImageView toDoExpandButton = (ImageView) findViewById(R.id.activity_filters_to_do_expand_button);
                    toDoExpandButton.setVisibility(View.VISIBLE);
                    ViewHelper.addOnTouchRevealAnimation(toDoExpandButton);
                    toDoExpandButton.setOnClickListener(new View.OnClickListener() {
                        // Starts true because the group was collapsed just before the listener was
                        // set; each tap flips the icon, the params and this flag together.
                        boolean isCollapsed = true;
                        @Override
                        public void onClick(View view) {
                            Instrumentation.LogTapAction(EventPropertyValue.filters_to_do_see_more);
                            if (isCollapsed) {
                                toDoExpandButton.setImageDrawable(arrowUp);
                                toDoLayout.setLayoutParams(expandedParams);
                            } else {
                                toDoExpandButton.setImageDrawable(arrowDown);
                                toDoLayout.setLayoutParams(collapsedParams);
                            }
                            isCollapsed = !isCollapsed;
                        }
                    });
                }
            }
        });

        // Same one-time height check and toggle as the "to do" group, with its own state and
        // instrumentation event.
        toSeeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toSeeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (toSeeLayout.getHeight() > FLOW_LAYOUT_COLLAPSED_HEIGHT_PX) {
                    toSeeLayout.setLayoutParams(collapsedParams);
                    final ImageView toSeeExpandButton = (ImageView) findViewById(R.id.activity_filters_to_see_expand_button);
                    toSeeExpandButton.setVisibility(View.VISIBLE);
                    ViewHelper.addOnTouchRevealAnimation(toSeeExpandButton);
                    toSeeExpandButton.setOnClickListener(new View.OnClickListener() {
                        boolean isCollapsed = true;
                        @Override
                        public void onClick(View view) {
                            Instrumentation.LogTapAction(EventPropertyValue.filters_to_see_see_more);
                            if (isCollapsed) {
                                toSeeExpandButton.setImageDrawable(arrowUp);
                                toSeeLayout.setLayoutParams(expandedParams);
                            } else {
                                toSeeExpandButton.setImageDrawable(arrowDown);
                                toSeeLayout.setLayoutParams(collapsedParams);
                            }
                            isCollapsed = !isCollapsed;
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the chip in mFilterViews before returning, so clear and apply see it, and
     * preselects it when it was in the previous selection.
     */
    private View createFilterView(CategoryFilter filter) {
        final FlowLayoutTextView filterView = new FlowLayoutTextView(filter);
        mFilterViews.add(filterView);
        if (mPreviouslySelectedFilters.contains(filter)) {
            filterView.select();
        }

        View view = filterView.getView();
        ViewHelper.addOnTouchRevealAnimation(view);
        // Each tap flips the chip's selection; nothing is posted until apply.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterView.isSelected()) {
                    filterView.unselect();
                } else {
                    filterView.select();
                }
            }
        });

        return view;
    }

    /**
     * Called on both success and failure of the fetch, so the spinner never stays up after a
     * response.
     */
    private void hideProgressSpinner() {
        findViewById(R.id.progress_spinner).setVisibility(View.GONE);
    }
}
