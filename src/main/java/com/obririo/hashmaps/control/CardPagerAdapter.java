package com.obririo.hashmaps.control;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.model.Card;
import com.obririo.hashmaps.model.HashTag;

import java.util.List;

/**
 * Provides cards from a list of {@link Card} objects.
 */
public class CardPagerAdapter extends PagerAdapter
{
    private final List<Card> mCards;
    private final ViewPager mViewPager;
    /**
     * Only STORY cards are stored, keyed by position, so destroyItem can unregister them.
     */
    private SparseArray<TagCard> mTagCards;
    private final boolean mShowDistance;

    /**
     * Create an adapter for the specified list of cards.
     * @param cards The list of cards to page through
     * @param viewPager The view pager that will contain the pages
     */
    public CardPagerAdapter(final List<Card> cards, final ViewPager viewPager)
    {
        this(cards, viewPager, true);
    }

    /**
     * Create an adapter for the specified list of cards.
     * @param cards The list of cards to page through
     * @param viewPager The view pager that will contain the pages
     * @param showDistance Set to true to show the distance on tag cards; false otherwise
     */
    public CardPagerAdapter(final List<Card> cards,
                            final ViewPager viewPager,
                            final boolean showDistance)
    {
        mCards = cards;
        mViewPager = viewPager;
        mTagCards = new SparseArray<>();
        mShowDistance = showDistance;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        final Card card = mCards.get(position);
        View view = null;

        switch (card.type)
        {
            case ERROR:
                ErrorCard errorCard = new ErrorCard(container);
                view = errorCard.getView();
                break;
            case FEEDBACK:
                final FeedbackCard feedbackCard = new FeedbackCard(container, mViewPager);
                view = feedbackCard.getView();
                break;
            case FEEDBACK_RATE:
                final FeedbackRateCard feedbackRateCard = new FeedbackRateCard(container, mViewPager);
                view = feedbackRateCard.getView();
                break;
            case SAVE_MILESTONE:
                final SaveMilestoneCard saveMilestoneCard = new SaveMilestoneCard(card.savedGroup, container);
                view = saveMilestoneCard.getView();
                break;
            case STORY:
                final TagCard tagCard = new TagCard(card.tag, container, mViewPager, mShowDistance);
                view = tagCard.getView();
                mTagCards.put(position, tagCard);
                break;
            // A card type not listed leaves view null, and ViewGroup.addView rejects a null child.
            default:
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(final Object item)
    {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so the pages always follow mCards.
        return POSITION_NONE;
    }

    /**
     * Get the total number of cards found in of this adapter.
     * @return The total number of cards
     */
    @Override
    public int getCount()
    {
        return mCards.size();
    }

    /**
     * Determine whether the card state provided by {@link #instantiateItem(android.view.ViewGroup, int)} is
     * associated to the specified page view.
     * @param view View previously provided by {@link #instantiateItem(android.view.ViewGroup, int)}
     * @param item Card state object provided by {@link #instantiateItem(android.view.ViewGroup, int)}
     * @return true if the specified view and card state object are associated with each other
     */
    @Override
    public boolean isViewFromObject(final View view, final Object item)
    {
        // instantiateItem returns the page view itself as the page object.
        return view == item;
    }

    /**
     * Remove a card that was previously created with {@link #instantiateItem(android.view.ViewGroup, int)}.
     * @param container The containing view hosting the card pages
     * @param position The position of the page to be removed
     * @param item The same object that was returned by {@link #instantiateItem(android.view.ViewGroup, int)}
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object item)
    {
        container.removeView((View)item);

        // Only positions holding STORY cards have an entry here; other positions yield null.
        TagCard tagCard   = mTagCards.get(position);
        if (tagCard != null)
        {
            mTagCards.remove(position);
            tagCard.unregister();
        }
    }

    public HashTag getTag(int position) { return mCards.get(position).tag; }
}
