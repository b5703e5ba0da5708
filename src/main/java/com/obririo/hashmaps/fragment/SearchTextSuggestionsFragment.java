/*
 * Lets the user type a topic or place, pick one from a drop-down of suggestions, and open the
 * matching search. On the first view creation it sets up the header, then the search box, then the
 * adapter. The adapter starts with the searchables given through setSearchables, or with defaults
 * fetched for mCurrentType when none were given. Each text change cancels the running request and
 * any pending delayed one, then schedules getSearchSuggestions for the trimmed query after a short
 * delay; clearing the text empties the results. setSearchables and setType act on the first view
 * only if they are called before it is created.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.CustomAutoCompleteTextView;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.control.Searchable;
import com.obririo.hashmaps.control.TopicsPlacesAutosuggestionAdapter;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.Category;
import com.obririo.hashmaps.model.Place;
import com.obririo.hashmaps.model.TopicsPlacesAutosuggestionItem;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetSearchableSuggestions;

import java.util.List;

public class SearchTextSuggestionsFragment extends Fragment {
    /**
     * Wait after a keystroke before querying. Another keystroke within this time drops the pending
     * query, so fast typing sends one request, for the last text.
     */
    private static final long ON_TEXT_CHANGED_GET_SUGGESTIONS_DELAY_MS = 50;

    /**
     * Chooses which suggestions are fetched, the hint and the logged screen; reset puts it back to
     * ALL.
     */
    private Searchable.Type mCurrentType = Searchable.Type.ALL;
    /**
     * The last request started, whether for defaults or for a query. It is kept so that a text
     * change can cancel it.
     */
    private GetSearchableSuggestions mGetSuggestionsAsyncTask;
    /**
     * Created on the first text change and then reused, so its pending callbacks can be cleared on
     * each later change.
     */
    private Handler mGetSuggestionsHandler;
    /**
     * When null, defaults are fetched from the server; an empty list means nothing is shown at the
     * start.
     */
    private List<Searchable> mInitialSearchables;
    private TopicsPlacesAutosuggestionAdapter mAdapter;
    private CustomAutoCompleteTextView mSearchTextView;
    private TextView mClearButton;
    private View mRoot;

    public void setSearchables(List<Searchable> searchables) {
        mInitialSearchables = searchables;
    }

    public void setType(Searchable.Type type) {
        mCurrentType = type;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The root view is built only once, so init and showKeyboard run only on the first
        // creation; later creations return the same view.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_search_text_suggestions, container, false);
            init();
            showKeyboard();
        } else {
            // View already created: pop back instead of showing it again
            App.currentActivityContext.getSupportFragmentManager().popBackStack();
        }

        if (App.currentActivityContext instanceof MainActivity) {
            ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.SEARCH);
        }

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a different browse screen for each type; a type not listed here logs no screen.
        switch (mCurrentType) {
            case ALL:
                Instrumentation.LogScreen(Screen.place_browse);
                break;
            case TOPIC:
                Instrumentation.LogScreen(Screen.topics_browse);
                break;
            case PLACE:
                Instrumentation.LogScreen(Screen.places_browse);
                break;
        }
    }

    private void init() {
        // initAdapter comes last because it uses mSearchTextView, which initSearchBox sets.
        initHeader();
        initSearchBox();
        initAdapter();
    }

    private void initHeader() {
        Header header = new Header(mRoot);
        header.showHeader(Header.Type.SEARCH_TEXT_SUGGESTIONS, getString(R.string.header_search));
    }

    private void initSearchBox() {
        mSearchTextView = (CustomAutoCompleteTextView) mRoot.findViewById(R.id.SearchByPlaceInput);
        mSearchTextView.setText("");
        mSearchTextView.setSelection(mSearchTextView.getText().length()); // put cursor at the end of default text
        mSearchTextView.requestFocus();
        // A threshold of 0 lets the drop-down open with no text typed, so the default suggestions
        // show in an empty box.
        mSearchTextView.setThreshold(0);
        mSearchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box opens the drop-down again even after it was dismissed.
                mSearchTextView.showDropDown();

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mSearchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (App.currentActivityContext instanceof MainActivity) {

                    // Each item wraps a Searchable that get returns. Only a Category or a Place
                    // leads anywhere; other kinds are ignored.
                    TopicsPlacesAutosuggestionItem autosuggestionItem = (TopicsPlacesAutosuggestionItem) parent.getItemAtPosition(position);
                    Searchable searchable = autosuggestionItem.get();

                    if (searchable instanceof Category) {
                        Category topic = (Category) searchable;
                        Instrumentation.LogTopicBrowse(topic.Name);
                        App.currentActivityContext.hideSoftKeyboard();

                        ((MainActivity) App.currentActivityContext).openSearchByTopic(topic);
                    } else if (searchable instanceof Place) {
                        Place place = (Place) searchable;
                        Instrumentation.LogPlaceBrowse(place.Displayname);
                        App.currentActivityContext.hideSoftKeyboard();

                        ((MainActivity) App.currentActivityContext).openSearchByPlace(place);
                    }
                }
            }
        });

        mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // hide keyboard in all cases so clicking on searchbtn on keyboard results in keyboard hide

                App.currentActivityContext.hideSoftKeyboard();

                // Returning false leaves the default editor action to run as well.
                return false;
            }
        });

        mSearchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text, trimmed or not.
                mClearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

                if (mGetSuggestionsAsyncTask != null) {
                    // Cancels the request made for the previous text, whether it fetches defaults
                    // or an older query.
                    mGetSuggestionsAsyncTask.cancel(false);
                }

                if (mGetSuggestionsHandler != null) {
                    // A null token removes every pending callback on this handler, that is, the
                    // delayed query not yet sent.
                    mGetSuggestionsHandler.removeCallbacksAndMessages(null);
                } else {
                    mGetSuggestionsHandler = new Handler();
                }

                // Trimming means text of only spaces counts as empty, so it clears the results
                // instead of querying.
                final String query = s.toString().trim();
                if (!query.isEmpty()) {
                    // Delay the server request; a pending one is dropped on each text change
                    mGetSuggestionsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delay can outlast the fragment; isAdded skips the request once
                            // the fragment is detached.
                            if (isAdded()) {
                                getSearchSuggestions(query);
                            }
                        }
                    }, ON_TEXT_CHANGED_GET_SUGGESTIONS_DELAY_MS);

                } else {
                    // If no query means, the search text box has been cleared
                    mAdapter.addSearchResults(null);
                    // The spinner is hidden as well, in case a cancelled query had shown it.
                    hideSearchLoadingSpinner();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // For ALL the hint is left as it is.
        if (mCurrentType == Searchable.Type.TOPIC) {
            mSearchTextView.setHint(getString(R.string.fragment_search_input_hint_topics));
        } else if (mCurrentType == Searchable.Type.PLACE) {
            mSearchTextView.setHint(getString(R.string.fragment_search_input_hint_places));
        }

        mClearButton = (TextView) mRoot.findViewById(R.id.SearchByPlaceClear);
        ViewHelper.addOnTouchRevealAnimation(mClearButton);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Instrumentation.LogTapAction(EventPropertyValue.place_search_clear);
                reset();
            }
        });

        mClearButton.setTypeface(App.currentActivityContext.getTypeFace());

        View searchLoadingSpinner = mRoot.findViewById(R.id.fragment_search_text_suggestions_search_loading_spinner);
        ViewHelper.addOnTouchRevealAnimation(searchLoadingSpinner);

        // Tapping the spinner acts like the clear button, so the box can be cleared while a query
        // is loading.
        searchLoadingSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClearButton.performClick();
            }
        });
    }

    private void initAdapter() {
        // A fresh adapter is made on each call, so reset drops all earlier suggestions.
        mAdapter = new TopicsPlacesAutosuggestionAdapter(this);
        mSearchTextView.setAdapter(mAdapter);

        if (mInitialSearchables == null) {
            mGetSuggestionsAsyncTask = new GetSearchableSuggestions(mCurrentType, new AsyncResponse<List<Searchable>>() {
                @Override
                public void processFinish(List<Searchable> searchables) {
                    // Skip if the user typed while default suggestions were still loading
                    if (searchables != null && mSearchTextView.getText().length() == 0) {
                        mAdapter.addSearchResults(searchables);
                        mAdapter.getFilter().filter(""); // Force the filter so the list shows up
                    }
                }

                // If the default fetch fails, the list stays empty and no message is shown.
                @Override
                public void processCancel(AsyncResponse.ErrorType errorType) {
                }
            });

            // Stored in mGetSuggestionsAsyncTask so that the first keystroke cancels it.
            mGetSuggestionsAsyncTask.executeRequest();
        } else if (!mInitialSearchables.isEmpty()) {
            mAdapter.addSearchResults(mInitialSearchables);
            mAdapter.getFilter().filter(""); // Force the filter so the list shows up
        }
    }

    private void getSearchSuggestions(final String query) {
        // The spinner stays visible until the request finishes or is cancelled.
        showSearchLoadingSpinner();

        mGetSuggestionsAsyncTask = new GetSearchableSuggestions(query, mCurrentType, new AsyncResponse<List<Searchable>>() {
            @Override
            public void processFinish(List<Searchable> result) {
                hideSearchLoadingSpinner();
                // The results are stored together with the query they answer.
                mAdapter.addSearchResults(result, query);
                mAdapter.getFilter().filter(""); // Force the filter so the list shows up
            }

            @Override
            public void processCancel(AsyncResponse.ErrorType errorType) {
                hideSearchLoadingSpinner();
            }
        });

        mGetSuggestionsAsyncTask.executeRequest();
    }

    private void showSearchLoadingSpinner() {
        mRoot.findViewById(R.id.fragment_search_text_suggestions_search_loading_spinner).setVisibility(View.VISIBLE);
    }

    private void hideSearchLoadingSpinner() {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        mRoot.findViewById(R.id.fragment_search_text_suggestions_search_loading_spinner).setVisibility(View.INVISIBLE);
    }

    private void showKeyboard() {
        Handler taskHandler = new Handler();
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                App.currentActivityContext.showSoftKeyboard(mSearchTextView);
            }
        };
        // The keyboard is asked for 100 ms later rather than at once, after onCreateView has
        // returned the view.
        taskHandler.postDelayed(taskRunnable, 100);
    }


    public void logTapBack() {
        // Logs the typed text, and only when there is some.
        if (mSearchTextView != null && mSearchTextView.getText() != null && !mSearchTextView.getText().toString().isEmpty()) {
            Instrumentation.LogPlaceTapBack(mSearchTextView.getText().toString());
        }
    }

    private void reset() {
        // setText fires the text watcher, which cancels any pending query and empties the old
        // adapter before a new one is made.
        mSearchTextView.setText("");
        mSearchTextView.setHint(getString(R.string.fragment_search_input_hint_both));
        mCurrentType = Searchable.Type.ALL;
        // Setting this to null makes initAdapter fetch defaults for ALL from the server.
        mInitialSearchables = null;

        initAdapter();
        hideSearchLoadingSpinner();
    }
}
