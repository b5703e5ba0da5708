/*
 * Feeds PreviewCard pages to a ViewPager. Lists of two or more tags are padded with a copy of each
 * end tag on the opposite side so paging can loop.
 */
package com.obririo.hashmaps.control;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.model.HashTag;

import java.util.ArrayList;
import java.util.List;

public class PreviewCardsPagerAdapter extends PagerAdapter {
    private final List<HashTag> mTags;
    /**
     * Number of tags as given, before the two padding copies are added.
     */
    private final int mSize;

    public PreviewCardsPagerAdapter(List<HashTag> tags) {
        mSize = tags.size();
        if (tags.size() > 1) {
            // Adapter uses infinite scrolling,
            // so we add the first tag again to the end of the collection and the last one to the beginning
            mTags = new ArrayList<>(tags);
            // For tags A, B, C this appends A and then prepends C, giving C, A, B, C, A with a
            // count of 5. With zero or one tag, the given list itself is kept without copying.
            mTags.add(tags.size(), tags.get(0));
            mTags.add(0, tags.get(tags.size() - 1));
        } else {
            mTags = tags;
        }
    }

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PreviewCard previewCard = new PreviewCard(mTags.get(position), container);
        View view = previewCard.getView();
        container.addView(view);

        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Always refresh
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity comparison is enough.
        return (view == object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public HashTag getItem(int position) {
        return mTags.get(position);
    }
}
