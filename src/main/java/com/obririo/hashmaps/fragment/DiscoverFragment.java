/*
 * Adapts SwipeCardsFragment to the discover feed by overriding its hooks. It supplies the requests
 * for unseen and already-seen tags, the discover header, a CardPagerAdapter over the shared
 * mAllCards list, the end-of-cards text and the interests screen launcher. New tag batches are
 * numbered with their own recommendation index before the base class adds them.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.network.GetDiscoverTags;
import com.obririo.hashmaps.network.GetDiscoverTagsSeen;

import java.util.List;

////////////////////////////////////////////////////////////////////
//  Discover
////////////////////////////////////////////////////////////////////
public class DiscoverFragment extends SwipeCardsFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The footer is coloured before the base class builds or returns the view.
    if (App.currentActivityContext instanceof MainActivity) {
      ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.DISCOVER);
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    Instrumentation.LogScreen(Screen.stories_discover);
  }

  @Override
  protected void loadMoreUnSeenData(int position) {
    // The position is handed to the base class's callback factory, so the loaded tags come back
    // through getAsyncResponse for that card position.
    startLoadMoreTask(new GetDiscoverTags(getAsyncResponse(position)));
  }

  @Override
  protected void loadMoreSeenData(String beforeDateTime) {
    // Seen tags are paged by a cutoff time plus the base class's mSeenIndex, and the results go
    // through the base class's seen callback.
    startLoadMoreSeenTask(new GetDiscoverTagsSeen(beforeDateTime, mSeenIndex, getAsyncResponseSeen()));
  }


  @Override
  protected void initHeader() {
    Header header = new Header(mRoot);
    header.showHeader(Header.Type.DISCOVER, getString(R.string.header_discover));
    // The discover header is shown first, then the base class finishes its own header setup on the
    // same root.
    super.initHeader();
  }

  @Override
  protected boolean addTags(List<HashTag> tags) {
    //////////////////////////////////
    // Discover: Set the recommendation index on each tag
    // Discover tag has its own value for the "recommendation index"
    if (mAllCards.size() <= 1) {
      // Numbering only happens while mAllCards holds at most one card. A batch of three then gets
      // indexes 0, 1 and 2, while a batch added to a deck of two or more cards keeps the indexes
      // it arrived with.
      for (int i = 0; i < tags.size(); i++) {
        tags.get(i).recommendationIndex = i;
      }
    }

    // The base class decides what is added and what is returned.
    return super.addTags(tags);
  }

  @Override
  protected void addAdapter() {
    // Discover builds its own pager adapter over mAllCards and attaches it to the shared view
    // pager.
    mPagerAdapter = new CardPagerAdapter(mAllCards, mViewPager, false);
    mViewPager.setAdapter(mPagerAdapter);
  }

  @Override
  protected String getEndOfCardsMessage() {
    // The text is read through the current activity's resources, not the fragment's own context.
    return App.currentActivityContext.getResources().getString(R.string.error_no_card_discover);
  }

  @Override
  protected void showInterestPage() {
    // The request code marks the interests result as started from discover.
    InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_FROM_DISCOVER);
  }
}
