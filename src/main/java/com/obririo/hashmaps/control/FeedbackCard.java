/*
 * Builds a card with satisfied and dissatisfied buttons that sits on a ViewPager page. Each button
 * logs a tap and opens a dialog listing feedback_card_items. Choosing the first item opens the
 * feedback screen, passing true for satisfied and false for dissatisfied, and advances the pager
 * by one page. The constructor inflates the layout and assigns both fields before calling the
 * overridable init, which subclasses replace to change the dialogs.
 */
package com.obririo.hashmaps.control;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.FeedbackActivity;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Card for prompting feedback.
 */
public class FeedbackCard {
    /**
     * Protected so an overriding init in a subclass can find the buttons.
     */
    protected final View mRoot;
    /**
     * Advanced by one page after feedback is chosen, moving the user past this card.
     */
    protected final ViewPager mViewPager;

    /**
     * Instantiates a new feedback control.
     *
     * @param container parent container view group
     */
    public FeedbackCard(ViewGroup container, ViewPager viewPager) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // attachToRoot is false, so the caller must add getView() to the container itself.
        mRoot = inflater.inflate(R.layout.feedback_card, container, false);
        mViewPager = viewPager;

        // init runs inside this constructor, so an override executes before the subclass
        // constructor body; it can rely only on mRoot and mViewPager, which are set just above.
        init();
    }

    protected void init() {
        View satisfied = mRoot.findViewById(R.id.feedback_card_satisfied);
        ViewHelper.addOnTouchRevealAnimation(satisfied);
        satisfied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.feedback_card_sat);
                AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivityContext)
                        .setTitle(R.string.feedback_card_title)
                        .setItems(R.array.feedback_card_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in the string array, so position 0 must
                                // stay the feedback entry; any other position only closes the
                                // dialog.
                                switch (which) {
                                    case 0: // Feedback.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_card_sat_feedback);
                                        // true marks the feedback as coming from a satisfied user.
                                        FeedbackActivity.startActivity(true);
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1); // Move to next page.
                                        break;
                                    default:
                                        // Do nothing.
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });

        View dissatisfied = mRoot.findViewById(R.id.feedback_card_dissatisfied);
        ViewHelper.addOnTouchRevealAnimation(dissatisfied);
        dissatisfied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.feedback_card_dsat);
                AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivityContext)
                        .setTitle(R.string.feedback_card_title)
                        .setItems(R.array.feedback_card_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // Feedback.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_card_dsat_feedback);
                                        // false marks the feedback as coming from a dissatisfied
                                        // user.
                                        FeedbackActivity.startActivity(false);
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1); // Move to next page.
                                        break;
                                    default:
                                        // Do nothing.
                                        break;
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Gets feedback card view.
     *
     * @return the root view
     */
    public View getView() {
        return mRoot;
    }
}
