/*
 * Shows a swipeable row of cards and pages more into it as the user nears the end. mAllCards is
 * handed to the pager adapter and always ends with an error card; each new card is inserted just
 * before it, and tag ids already shown are skipped. Loading starts with unseen tags. Once a page
 * of them comes back empty, it switches to seen tags, paging back by the seen date of the last tag
 * received. Selecting a page posts a view for the card before it, and scroll callbacks splice in
 * cards queued by PushNotificationService. Refresh buttons, reset and EventBus events addressed to
 * the class's simple name rebuild everything through loadData.
 */
package com.obririo.hashmaps.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.FeedbackActivity;
import com.obririo.hashmaps.activity.InterestsActivity;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.activity.SigninActivity;
import com.obririo.hashmaps.control.BeenThereOverlay;
import com.obririo.hashmaps.control.CardPagerAdapter;
import com.obririo.hashmaps.control.CustomViewPager;
import com.obririo.hashmaps.control.ErrorCard;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.FilterAddedEvent;
import com.obririo.hashmaps.helper.InvalidateFragmentEvent;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PushNotificationService;
import com.obririo.hashmaps.helper.RequestCodes;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.Event;
import com.obririo.hashmaps.instrumentation.EventProperty;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.model.Card;
import com.obririo.hashmaps.model.CategoryFilter;
import com.obririo.hashmaps.model.HashTag;
import com.obririo.hashmaps.model.SavedGroup;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetHashTags;
import com.obririo.hashmaps.network.PostTagView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SwipeCardsFragment extends Fragment
{
    /**
     * Applied as a negative page margin in initViewPagerUI, so adjacent pages overlap by this many
     * dp.
     */
    private static final int PAGE_MARGIN_DP = 15;
    /**
     * How many positions from the end of the adapter count as near the end; see
     * isLoadMorePosition.
     */
    private static final int DOWNLOAD_NEW_STORIES_LAST_NUM = 2;

    protected View mRoot;
    protected CustomViewPager mViewPager;
    protected CardPagerAdapter mPagerAdapter;
    protected ViewPager.SimpleOnPageChangeListener mPageChangeListener;
    /**
     * One stored task per kind: startLoadMoreTask and startLoadMoreSeenTask start nothing while
     * the stored task has not finished.
     */
    protected GetHashTags mLoadMoreTask;
    protected GetHashTags mLoadMoreSeenTask;
    protected Header mHeader;
    protected Set<CategoryFilter> mFilters = new HashSet<>();
    /**
     * Cards shown by the pager, in order; the last element is always the error card added in
     * initTagsList.
     */
    protected List<Card> mAllCards;
    /**
     * Number of seen tags taken in since the last reload, including whole pages that were all
     * duplicates; reset to 0 by initTagsList.
     */
    protected int mSeenIndex;
    /**
     * Cursor for paging through seen tags. The first PostTagView reply after a reload sets it, and
     * then each seen page moves it to that page's last seen date; loadData clears it.
     */
    private String mBeforeDateTime;
    /**
     * Set when an unseen page comes back empty; from then on load-more positions fetch seen tags
     * instead.
     */
    private boolean mIsShowingSeenCards;
    /**
     * Starts true so the first onResume loads; the event handlers set it again when an event
     * arrives while the fragment is not added.
     */
    private boolean mIsInvalid = true;
    /**
     * Ids of every tag turned into a card since the last reload, used to drop duplicates across
     * pages.
     */
    private HashSet<String> mTagIdSet;

    public SwipeCardsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root is kept for the fragment's lifetime, so a recreated view reuses the same pager,
        // adapter and listener, and init with its EventBus registration runs only once.
        if (mRoot == null)
        {
            mRoot = inflater.inflate(R.layout.fragment_swipe_cards_carousel, container, false);
            mViewPager = (CustomViewPager) mRoot.findViewById(R.id.viewpager);
            init();
        }
        // Runs on every view creation because it binds the feedback button of
        // App.currentActivityContext, which can be a different activity each time.
        initHeader();

        ExtraValueHelper.putExtra("source_viewpager", mViewPager);
        return mRoot;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reload only when marked invalid, so coming back to the fragment keeps the current cards
        // and position.
        if (mIsInvalid)
        {
            loadData();
            mIsInvalid = false;
        }
    }

    /**
     * MainActivity keeps its Discover and Near me instances and shows them again after they have
     * been destroyed, so those stay registered to hear of reloads meanwhile, until their activity
     * goes (MainActivity releases those closed by then). Every other instance is never shown again
     * once destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (!(this instanceof DiscoverFragment || this instanceof NearMeFragment) || getActivity().isDestroyed())
        {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected void init()
    {
        // The listener must exist before it is added; since init runs once per root, it is added
        // only once.
        initPageChangeListener();
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        initViewPagerUI();

        // Registration lets onInvalidateFragmentEvent and onFilterAddedEvent reload this instance;
        // onDestroy decides when it is undone.
        EventBus.getDefault().register(this);
    }

    protected void initPageChangeListener()
    {
        mPageChangeListener = new SwipeCardsViewPagerOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The base listener logs direction and special card types first.
                super.onPageSelected(position);

                // Position 0 has no card before it to mark as seen; the size check keeps both
                // position and position - 1 inside the list.
                if (position > 0 && mAllCards.size() > position)
                {
                    if (isLoadMorePosition(position))
                    {
                        if (mIsShowingSeenCards)
                        {
                            loadMoreSeenData(mBeforeDateTime);
                        }
                        else
                        {
                            loadMoreUnSeenData(position);
                        }
                    }

                    // The card just before the selected page counts as viewed, so selecting page 3
                    // marks card 2.
                    final Card card = mAllCards.get(position - 1);
                    if (card != null && card.isStory())
                    {
                        HashTag tag = card.tag;
                        // Marked locally before the request returns, so selecting the next page
                        // again does not post a second view for this tag.
                        if (tag.dateTimeSeen == null || tag.dateTimeSeen.isEmpty())
                        {
                            tag.dateTimeSeen = StaticHelpers.getCurrentDateTimeUTC();
                            new PostTagView(tag.id, new AsyncResponse<String>()
                            {

                                @Override
                                public void processFinish(String dateTimeSeen)
                                {
                                    // Only the first reply after a reload seeds the seen-paging
                                    // cursor; later replies leave it as it is.
                                    if (mBeforeDateTime == null)
                                    {
                                        mBeforeDateTime = dateTimeSeen;
                                    }
                                }

                                @Override
                                public void processCancel(ErrorType errorType)
                                {

                                }
                            }).executeRequest();
                        }
                    }
                }
            }
        };
    }

    protected boolean isLoadMorePosition(int position)
    {
        // With a count of 10, positions 8 and 9 trigger. With a count of 2 the floor of 1 makes
        // position 1 trigger, never position 0.
        return position >= Math.max(mPagerAdapter.getCount() - DOWNLOAD_NEW_STORIES_LAST_NUM, 1);
    }

    protected void initViewPagerUI()
    {
        // Lets pages draw into the pager's padding, so the overlapping neighbours set by the
        // negative margin stay visible.
        mViewPager.setClipToPadding(false);
        mViewPager.setPageMargin(-ViewHelper.getPixelsByDp(PAGE_MARGIN_DP));
    }

    protected void addAdapter()
    {
        // Rebuilt on every loadData so the pager starts over on the freshly created mAllCards.
        mPagerAdapter = new CardPagerAdapter(mAllCards, mViewPager);
        mViewPager.setAdapter(mPagerAdapter);
    }

    public void notifyDataSetChanged()
    {
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Handles a page of unseen tags. An empty page ends the unseen phase. A page of only
     * duplicates asks again for the same position, and any new card refreshes the pager. A null
     * list is treated as a failed request.
     */
    protected AsyncResponse<List<HashTag>> getAsyncResponse(final int position)
    {
        return new AsyncResponse<List<HashTag>>()
        {
            @Override
            public void processFinish(List<HashTag> tagList)
            {
                if (tagList != null)
                {
                    if (tagList.isEmpty())
                    {
                        // From here on, load-more fetches seen tags, starting before the cursor
                        // seeded by the first view post, which is still null if none has replied.
                        mIsShowingSeenCards = true;
                        loadMoreSeenData(mBeforeDateTime);
                    }
                    else if (!addTags(tagList))
                    {
                        // Every tag was already shown, so nothing changed on screen; ask for the
                        // next page instead of waiting for another swipe.
                        loadMoreUnSeenData(position);
                    }
                    else
                    {
                        notifyDataSetChanged();
                    }
                }
                else
                {
                    processCancel(ErrorType.REQUEST_FAIL);
                }
            }

            @Override
            public void processCancel(ErrorType errorType)
            {
                showRequestFailure(errorType);
            }
        };
    }

    protected AsyncResponse<List<HashTag>> getAsyncResponseSeen()
    {
        return new AsyncResponse<List<HashTag>>()
        {
            @Override
            public void processFinish(List<HashTag> tagList)
            {
                if (tagList != null)
                {
                    // Seen tags have run out. More than one card means something besides the error
                    // card was shown, so the end-of-cards message and seen_all are used, otherwise
                    // the no-result message and no_results. The error card's index is passed as
                    // the position.
                    if (tagList.isEmpty())
                    {
                        showEndOfCards(
                                mAllCards.size() - 1,
                                mAllCards.size() > 1 ? getEndOfCardsMessage() : getNoResultMessage(),
                                getEndOfCardsIconCode(),
                                getEndOfCardsButtonText(),
                                getEndOfCardsButtonFunc(),
                                mAllCards.size() > 1 ? EventPropertyValue.seen_all : EventPropertyValue.no_results);
                    }
                    else
                    {
                        // The next seen page is requested before the seen date of this page's last
                        // tag.
                        mBeforeDateTime = tagList.get(tagList.size() - 1).dateTimeSeen;

                        if (!addSeenTags(tagList))
                        {
                            // When every tag was a duplicate, the whole page size is added here.
                            // Otherwise addSeenTags counts only the new cards. This task has
                            // answered, so its slot is free for the next page.
                            mSeenIndex = mSeenIndex + tagList.size();
                            mLoadMoreSeenTask = null;
                            loadMoreSeenData(mBeforeDateTime);
                        }
                        else
                        {
                            notifyDataSetChanged();
                        }
                    }
                }
                else
                {
                    processCancel(ErrorType.REQUEST_FAIL);
                }
            }

            @Override
            public void processCancel(ErrorType errorType)
            {
                showRequestFailure(errorType);
            }
        };
    }

    public void loadData()
    {
        // Cleared so the next view post seeds the cursor again.
        mBeforeDateTime = null;
        // Order matters: the list must exist before the adapter wraps it, and the first request,
        // with -1 as there is no selected position, comes only after both.
        initTagsList();
        addAdapter();
        loadMoreUnSeenData(-1);
    }

    protected void startLoadMoreTask(GetHashTags loadMoreTask)
    {
        // A task offered while the stored one is still pending or running is dropped, not queued.
        if (mLoadMoreTask == null || mLoadMoreTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            mLoadMoreTask = loadMoreTask;
            mLoadMoreTask.executeRequest();
        }
    }

    protected void startLoadMoreSeenTask(GetHashTags loadMoreTask)
    {
        // Same rule as startLoadMoreTask, with a separate slot so seen and unseen requests do not
        // block each other.
        if (mLoadMoreSeenTask == null || mLoadMoreSeenTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            mLoadMoreSeenTask = loadMoreTask;
            mLoadMoreSeenTask.executeRequest();
        }
    }

    /**
     * Does nothing in this class; called with the selected position, or -1 from loadData, to fetch
     * the next page of unseen tags.
     */
    protected void loadMoreUnSeenData(int position)
    {

    }

    /**
     * Does nothing in this class; called with the current cursor to fetch the next page of seen
     * tags.
     */
    protected void loadMoreSeenData(String beforeDateTime)
    {

    }

    protected void initHeader()
    {
        App.currentActivityContext.getFeedbackButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An out-of-range index or a non-story card opens general feedback; a story card
                // opens feedback about its tag.
                int index = mViewPager.getCurrentItem();
                if (index < 0 || index >= mAllCards.size() || !mAllCards.get(index).isStory())
                {
                    FeedbackActivity.startActivity();
                }
                else
                {
                    FeedbackActivity.startActivity(mAllCards.get(index).tag);
                }
            }
        });
    }

    public void reset()
    {
        if (mViewPager != null)
        {
            // On the first card this does a full reload; on any other card it only scrolls back to
            // the start, without reloading.
            if (mViewPager.getCurrentItem() == 0)
            {
                loadData();
            }
            else
            {
                mViewPager.setCurrentItem(0);
            }
        }
    }

    protected void initTagsList()
    {
        mTagIdSet = new HashSet<>();
        mAllCards = new ArrayList<>();
        // The error card stays last; new cards are inserted before it.
        mAllCards.add(new Card(Card.Type.ERROR));
        // Resetting both returns paging to the unseen phase with a zero seen count.
        mSeenIndex = 0;
        mIsShowingSeenCards = false;
    }

    /**
     * Inserts each unknown tag as a card just before the trailing error card, keeping order: [A,
     * B, error] plus C gives [A, B, C, error]. Returns false when the list was empty or every tag
     * was a duplicate.
     */
    protected boolean addTags(List<HashTag> tagList)
    {
        boolean hasNewTags = false;
        for (HashTag tag : tagList)
        {
            if (mTagIdSet.add(tag.id))
            {
                mAllCards.add(mAllCards.size() - 1, new Card(tag));
                hasNewTags = true;
            }
        }
        return hasNewTags;
    }

    /**
     * Same insertion as addTags, but also counts each new card in mSeenIndex.
     */
    private boolean addSeenTags(List<HashTag> tagList)
    {
        boolean hasNewTags = false;
        for (HashTag tag : tagList)
        {
            if (mTagIdSet.add(tag.id))
            {
                mAllCards.add(mAllCards.size() - 1, new Card(tag));
                hasNewTags = true;
                mSeenIndex++;
            }
        }
        return hasNewTags;
    }

    protected void showEndOfCards(int position, String message, String iconCode, String button1Text, Callable<Void> button1Func, EventPropertyValue type)
    {
        // Single-button form: passing null for the second button's text hides it.
        showEndOfCards(position, message, iconCode, button1Text, button1Func, null, null, type);
    }

    protected void showEndOfCards(int position, final String message, final String iconCode, final String button1Text, final Callable<Void> button1Func,
                                  final String button2Text, final Callable<Void> button2Func, EventPropertyValue type)
    {
        // Logged at once, even if the card view is never found.
        Instrumentation.LogEvent(Event.error_card_shown, EventProperty.type, type);

        // If the error card's view is not in the pager yet, wait 500 ms for it. It is looked up
        // again when the runnable runs, and nothing is shown if it is still missing.
        int delay = mViewPager.findViewWithTag(ErrorCard.class.getSimpleName()) == null ? 500 : 0;

        mViewPager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                View view = mViewPager.findViewWithTag(ErrorCard.class.getSimpleName());
                if (view != null)
                {
                    // Replaces the loading spinner with the card's content.
                    view.findViewById(R.id.error_card_spinner).setVisibility(View.GONE);
                    view.findViewById(R.id.error_card_root).setVisibility(View.VISIBLE);

                    ((TextView) view.findViewById(R.id.error_card_message)).setText(message);
                    ((TextView) view.findViewById(R.id.error_card_icon)).setTypeface(App.currentActivityContext.getTypeFace());
                    ((TextView) view.findViewById(R.id.error_card_icon)).setText(iconCode);

                    TextView button1 = (TextView) view.findViewById(R.id.error_card_button_1);
                    TextView button2 = (TextView) view.findViewById(R.id.error_card_button_2);

                    // INVISIBLE rather than GONE, so a hidden button still keeps its space in the
                    // layout.
                    if (button1Text == null)
                    {
                        button1.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        button1.setVisibility(View.VISIBLE);
                        button1.setText(button1Text);
                        ViewHelper.addOnTouchRevealAnimation(button1);
                        button1.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // An exception from the callback is logged instead of escaping the
                                // click handler.
                                try
                                {
                                    button1Func.call();
                                }
                                catch (Exception ex)
                                {
                                    Instrumentation.LogException(ex);
                                }
                            }
                        });
                    }

                    if (button2Text == null)
                    {
                        button2.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        button2.setVisibility(View.VISIBLE);
                        button2.setText(button2Text);
                        ViewHelper.addOnTouchRevealAnimation(button2);
                        button2.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                try
                                {
                                    button2Func.call();
                                }
                                catch (Exception ex)
                                {
                                    Instrumentation.LogException(ex);
                                }
                            }
                        });
                    }
                }
            }
        }, delay);

        // Callers pass mAllCards.size() - 1, so 0 means the error card is the only card and
        // nothing was loaded.
        if (position == 0)
        {
            Instrumentation.LogError(EventPropertyValue.no_cards);
        }
    }

    /**
     * Defaults to the end-of-cards message; override to tell an empty result apart from running
     * out.
     */
    protected String getNoResultMessage()
    {
        return getEndOfCardsMessage();
    }

    protected String getEndOfCardsMessage()
    {
        return "";
    }

    protected String getEndOfCardsIconCode()
    {
        return App.currentActivityContext.getResources().getString(R.string.icon_end_of_cards);
    }

    protected String getEndOfCardsButtonText()
    {
        return App.currentActivityContext.getResources().getString(R.string.add_more_topics);
    }

    /**
     * The default button logs the tap and opens interest editing.
     */
    protected Callable<Void> getEndOfCardsButtonFunc()
    {
        return new Callable<Void>()
        {
            @Override
            public Void call()
            {
                Instrumentation.LogTapAction(EventPropertyValue.status_card_follow_topics);
                showInterestPage();
                return null;
            }
        };
    }

    protected void showRequestFailure(AsyncResponse.ErrorType error)
    {
        // Service and network failures offer a refresh that reloads everything, and location
        // errors go to their own methods. Any other value shows nothing.
        switch (error)
        {
            case REQUEST_FAIL:
                showEndOfCards(mAllCards.size() - 1,
                        App.currentActivityContext.getResources().getString(R.string.error_service_down),
                        App.currentActivityContext.getResources().getString(R.string.icon_warning),
                        App.currentActivityContext.getResources().getString(R.string.refresh),
                        getRefreshCallable(),
                        EventPropertyValue.service_down);
                break;
            case NO_NETWORK:
                showEndOfCards(mAllCards.size() - 1,
                        App.currentActivityContext.getResources().getString(R.string.error_no_connection),
                        App.currentActivityContext.getResources().getString(R.string.icon_warning),
                        App.currentActivityContext.getResources().getString(R.string.refresh),
                        getRefreshCallable(),
                        EventPropertyValue.no_connection);
                break;
            case LOCATION_NOT_FOUND:
                showLocationNotFound();
                break;
            case LOCATION_SETTING_DISABLED:
                showLocationDisabled();
                break;
            case LOCATION_PERMISSION_NOT_GRANTED:
                showLocationPermissionNotGranted();
                break;
        }
    }

    protected void showInterestPage()
    {
        InterestsActivity.startActivity(RequestCodes.REQUEST_CODE_INTEREST_EDIT);
    }

    protected void showLocationNotFound()
    {
        showEndOfCards(mAllCards.size() - 1,
                App.currentActivityContext.getString(R.string.error_location_not_found),
                App.currentActivityContext.getString(R.string.icon_end_of_cards_location),
                App.currentActivityContext.getString(R.string.refresh),
                getRefreshCallable(),
                EventPropertyValue.no_location);
    }

    /**
     * Shows nothing in this class.
     */
    protected void showLocationDisabled()
    {
    }

    /**
     * Shows nothing in this class.
     */
    protected void showLocationPermissionNotGranted()
    {
    }

    /**
     * Refresh rebuilds from scratch: a fresh list and adapter, then the first unseen request.
     */
    protected Callable<Void> getRefreshCallable()
    {
        return new Callable<Void>()
        {
            @Override
            public Void call()
            {
                Instrumentation.LogTapAction(EventPropertyValue.status_card_refresh);
                loadData();
                return null;
            }
        };
    }

    protected String getUserHomeLocationString()
    {
        return App.currentActivityContext.getString(R.string.error_card_use_home_location);
    }

    /**
     * If the user is not signed in, this starts sign-in with the home-location request code. If
     * signed in, it turns on home location, then either asks for one when none is stored or
     * reloads with it.
     */
    protected Callable<Void> getUserHomeLocationCallable()
    {
        return new Callable<Void>()
        {
            @Override
            public Void call()
            {
                Instrumentation.LogTapAction(EventPropertyValue.status_card_use_home_location);
                if (!User.hasSignedIn())
                {
                    SigninActivity.startActivity(RequestCodes.REQUEST_CODE_SIGN_IN_SET_HOME_LOCATION);
                }
                else
                {
                    User.setIsUsingHomeLocation(true);
                    if (User.getUserHomeLocation() == null)
                    {
                        ((MainActivity) getActivity()).openHomeLocation(null);
                    }
                    else
                    {
                        loadData();
                    }
                }
                return null;
            }
        };
    }

    @Subscribe
    public void onInvalidateFragmentEvent(InvalidateFragmentEvent event)
    {
        // Events are addressed by simple class name, so a subclass reacts only to its own name,
        // and every live instance of that class reacts.
        if (event.tag.equals(this.getClass().getSimpleName()))
        {
            if (isAdded())
            {
                loadData();
            }
            else
            {
                // Not attached: the reload is deferred to the next onResume.
                mIsInvalid = true;
            }
        }
    }

    @Subscribe
    public void onFilterAddedEvent(FilterAddedEvent event)
    {
        if (event.tag.equals(this.getClass().getSimpleName()))
        {
            // The event's set replaces the current filters rather than merging with them.
            mFilters = event.filters;
            if (isAdded())
            {
                loadData();
            }
            else
            {
                mIsInvalid = true;
            }

            // The badge follows the new filter set whether the reload ran now or was deferred.
            if (!mFilters.isEmpty())
            {
                mHeader.showPrimaryRightButtonBadge();
            }
            else
            {
                mHeader.hidePrimaryRightButtonBadge();
            }
        }
    }

    /**
     * Base page listener: logs swipe direction and special card impressions, and on each scroll
     * callback takes in a card queued by PushNotificationService.
     */
    class SwipeCardsViewPagerOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * Last selected position; it starts at 0, so the first forward swipe logs as next.
         */
        private int mPosition;

        @Override
        public void onPageSelected(int position)
        {
            BeenThereOverlay.hideInstance();

            if (position < mPosition)
            {
                Instrumentation.LogTapAction(EventPropertyValue.view_story_prev);
            }
            else if (position > mPosition)
            {
                Instrumentation.LogTapAction(EventPropertyValue.view_story_next);
            }

            Card card = mAllCards.get(position);

            if (card.type == Card.Type.FEEDBACK)
            {
                Instrumentation.LogEvent(Event.feedback_card_shown);
            }
            else if (card.type == Card.Type.FEEDBACK_RATE)
            {
                Instrumentation.LogEvent(Event.feedback_rate_card_shown);
            }
            else if (card.type == Card.Type.SAVE_MILESTONE)
            {
                Instrumentation.LogEvent(Event.save_milestone_card_shown);
            }

            mPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Runs on every scroll callback, so a queued card appears soon after the user starts
            // swiping.
            checkForCard(position);
        }

        private void checkForCard(int position)
        {
            // Polled here rather than delivered; null means nothing is queued.
            Card.Type type = PushNotificationService.getNextCardType();
            if (type != null)
            {
                switch (type)
                {
                    case SAVE_MILESTONE:
                        SavedGroup group = (SavedGroup) ExtraValueHelper.getAndRemoveExtra("save_milestone_group");
                        // The group is removed from ExtraValueHelper as it is read, so it is
                        // inserted at most once. If it is missing, nothing is added, but the pager
                        // is still refreshed.
                        if (group != null)
                        {
                            // Inserted after the current page but never after the error card. With
                            // 5 cards (error at 4), position 1 puts it at 2, and position 4 puts
                            // it at 4, ahead of the error card.
                            mAllCards.add(Math.min(position + 1, mAllCards.size() - 1), new Card(group));
                        }
                        break;
                    case FEEDBACK:
                    case FEEDBACK_RATE:
                        // At most one feedback card a month: it is added only if the last one was
                        // shown more than a month ago, and the date is stored when it is added.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, -1);
                        if (calendar.getTimeInMillis() > LocalStorage.getLastFeedbackCardShownDate().getTime())
                        {
                            mAllCards.add(Math.min(position + 1, mAllCards.size() - 1), new Card(type));
                            LocalStorage.setLastFeedbackCardShownDate();
                        }
                        else
                        {
                            // Too soon: nothing was added, so the refresh is skipped.
                            return;
                        }
                        break;
                    default:
                        mAllCards.add(Math.min(position + 1, mAllCards.size() - 1), new Card(type));
                        break;
                }

                notifyDataSetChanged();
            }
        }
    }
}
