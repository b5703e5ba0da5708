/*
 * Variant of the feedback card whose satisfied dialog offers three choices: rate the app, share
 * it, or send feedback. The dissatisfied dialog works like the base card's but logs its own
 * events. It keeps the base constructor and layout and replaces only init, which the base
 * constructor calls after assigning mRoot and mViewPager.
 */
package com.obririo.hashmaps.control;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.FeedbackActivity;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;

/**
 * Card for prompting feedback. When user is satisfied, ask user to rate or share the app, or give feedback.
 */
public class FeedbackRateCard extends FeedbackCard {
    /**
     * Instantiates a new feedback control.
     *
     * @param container parent container view group
     */
    public FeedbackRateCard(ViewGroup container, ViewPager viewPager) {
        // The base constructor inflates the layout and then calls the init below, so no subclass
        // state may be needed there.
        super(container, viewPager);
    }

    @Override
    protected void init() {
        // Replaces the base init completely instead of calling super, so each button gets only the
        // listener set here.
        View satisfied = mRoot.findViewById(R.id.feedback_card_satisfied);
        ViewHelper.addOnTouchRevealAnimation(satisfied);

        satisfied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_sat);
                AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivityContext)
                        .setTitle(R.string.feedback_card_title);

                // A different array from the base card: positions 0, 1 and 2 map to rate, share
                // and feedback, so the resource's item order must match.
                builder.setItems(R.array.feedback_card_items_include_rate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // Rate.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_sat_rate);
                                        StaticHelpers.openGooglePlayStoreListing();
                                        // After opening the store listing, advances past this card
                                        // as the other completing choices do.
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1); // Move to next page.
                                        break;
                                    case 1: // Share.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_sat_share);
                                        // Share does not advance the pager, so the card stays in
                                        // place after sharing.
                                        StaticHelpers.shareUrl("https://outings.example");
                                        break;
                                    case 2: // Feedback.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_sat_feedback);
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
                // Uses event names separate from the base card's, so taps on each card can be told
                // apart.
                Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_dsat);
                AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivityContext)
                        .setTitle(R.string.feedback_card_title)
                        .setItems(R.array.feedback_card_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same array as the base card; position 0 is feedback and any
                                // other position only closes the dialog.
                                switch (which) {
                                    case 0: // Feedback.
                                        Instrumentation.LogTapAction(EventPropertyValue.feedback_rate_card_dsat_feedback);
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
}
