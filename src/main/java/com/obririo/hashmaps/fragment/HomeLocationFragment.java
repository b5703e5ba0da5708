/*
 * Lets the user look up a city and save it as their home location. Typing a non-empty query sends
 * a city lookup, and its results fill the suggestion adapter. Picking a place suggestion opens a
 * confirm dialog. On OK the update is sent, and on success the coordinates are stored locally,
 * location feeds may be invalidated, and the screen goes back. The root view, search box, clear
 * button and adapter are built once in onCreateView and then reused. onResume relies on that setup
 * having run, and it applies any query given through setSearchQuery.
 */
package com.obririo.hashmaps.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.obririo.hashmaps.User;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.BingPlaceAutosuggestionAdapter;
import com.obririo.hashmaps.control.CustomAutoCompleteTextView;
import com.obririo.hashmaps.control.CustomToast;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.StaticHelpers;
import com.obririo.hashmaps.helper.ViewHelper;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;
import com.obririo.hashmaps.model.BingPlace;
import com.obririo.hashmaps.model.BingPlaceAutosuggestionItem;
import com.obririo.hashmaps.network.AsyncResponse;
import com.obririo.hashmaps.network.GetBingPlaces;
import com.obririo.hashmaps.network.UpdateUserInfo;

import java.util.List;

public class HomeLocationFragment extends Fragment {
  private View mRoot;
  private String mQuery;
  private TextView mClearButton;
  private BingPlaceAutosuggestionAdapter mAdapter;
  private CustomAutoCompleteTextView mSearchTextView;

  /**
   * The query is only stored here. It reaches the search box on the next onResume, and only if it
   * is non-empty.
   */
  public void setSearchQuery(String query) {
    mQuery = query;
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (mRoot == null) {
      mRoot = inflater.inflate(R.layout.fragment_search_text_suggestions, container, false);
      // The keyboard call is posted before init but runs 100 ms later, by which time init has
      // assigned mSearchTextView.
      showKeyboard();
      init();
    }

    if (App.currentActivityContext instanceof MainActivity) {
      ((MainActivity) App.currentActivityContext).getFooter().setFooterButtonColor(Footer.FooterButton.ME);
    }


    return mRoot;
  }

  @Override
  public void onResume() {
    super.onResume();
    Instrumentation.LogScreen(Screen.home_location);
    // A null or empty query leaves whatever text the box already holds.
    if (mQuery != null && !mQuery.isEmpty()) {
      mSearchTextView.setText(mQuery);
    }
    mSearchTextView.requestFocus();
  }

  private void init() {
    initHeader();
    initSearchBox();
    // The adapter is attached after the listeners are registered. The listeners read mAdapter only
    // when they fire.
    initAdapter();
  }

  private void initHeader() {
    Header header = new Header(mRoot);
    header.showHeader(Header.Type.HOME_LOCATION, getString(R.string.header_home_location));
  }

  private void initSearchBox() {
    mClearButton = (TextView) mRoot.findViewById(R.id.SearchByPlaceClear);
    mSearchTextView = (CustomAutoCompleteTextView) mRoot.findViewById(R.id.SearchByPlaceInput);
    mSearchTextView.setHint(R.string.fragment_home_location_hint);

    // This puts the cursor after any text already in the box.
    mSearchTextView.setSelection(mSearchTextView.getText().length());
    mSearchTextView.setThreshold(0);

    //////////////////////////////////////////////////////////
    // Show drop down when user clicks
    mSearchTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap forces the suggestion list open even when no text has changed.
        mSearchTextView.showDropDown();
        if (mAdapter != null) {
          mAdapter.notifyDataSetChanged();
        }
      }
    });

    //////////////////////////////////////////////////////////
    // Handle user selection
    mSearchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BingPlaceAutosuggestionItem autosuggestionItem = (BingPlaceAutosuggestionItem) parent.getItemAtPosition(position);

        // Only place suggestions start the confirm flow. Tapping an item of any other type does
        // nothing.
        if (autosuggestionItem.getType() == BingPlaceAutosuggestionItem.Type.BING_PLACE) {
          Instrumentation.LogTapAction(EventPropertyValue.home_select);
          showSetHomeConfirmDialog(autosuggestionItem.get());
        }
      } //onItemClick
    });

    //////////////////////////////////////////////////////////
    // Remove the soft keyboard when user click on done
    mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        App.currentActivityContext.hideSoftKeyboard();
        // Returning false leaves the default handling of the editor action in place after the
        // keyboard is hidden.
        return false;
      }
    });

    //////////////////////////////////////////////////////////
    // User typing, show autocomplete suggestions
    mSearchTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The query is trimmed, so spaces alone count as empty and send no lookup. The visibility
        // check below uses the untrimmed text, so "  " still shows the X.
        final String query = s.toString().trim();

        if (!query.isEmpty()) {
          // Every non-empty change sends a city lookup. A response to the text still shown
          // replaces the adapter's places and filters them by that query; an older one is dropped.
          new GetBingPlaces(query, GetBingPlaces.Type.CITIES, new AsyncResponse<List<BingPlace>>() {
            @Override
            public void processFinish(List<BingPlace> bingPlaces) {
              if (query.equals(mSearchTextView.getText().toString().trim())) {
                mAdapter.addBingPlaces(bingPlaces);
                mAdapter.getFilter().filter(query);
              }
            }

            @Override
            public void processCancel(ErrorType errorType) {

            }
          }).executeRequest();


        } else {
          // For a blank box the adapter is given null instead of a new lookup result.
          mAdapter.addBingPlaces(null);
        }

        // Show X/Clear button
        mClearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });


    //////////////////////////////////////////////////////////////////
    // Show animation when user touches  'X'
    ViewHelper.addOnTouchRevealAnimation(mClearButton);

    //////////////////////////////////////////////////////////////////
    // Reset when user clicks 'X'
    mClearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Instrumentation.LogTapAction(EventPropertyValue.home_search_clear);
        // Clearing the text fires onTextChanged, which resets the adapter's places and hides the
        // X.
        reset();
      }
    });

    mClearButton.setTypeface(App.currentActivityContext.getTypeFace());
  }


  private void initAdapter() {
    //////////////////////////////////////////////////////////
    // Assign adapter
    mAdapter = new BingPlaceAutosuggestionAdapter(R.string.fragment_home_location_no_result);
    mSearchTextView.setAdapter(mAdapter);
  }

  private void showKeyboard() {
    // The Handler is created on the thread running onCreateView, so the keyboard call runs on that
    // thread after the delay.
    Handler taskHandler = new Handler();
    Runnable taskRunnable = new Runnable() {
      @Override
      public void run() {
        App.currentActivityContext.showSoftKeyboard(mSearchTextView);
      }
    };
    taskHandler.postDelayed(taskRunnable, 100);
  }


  private void reset() {
    // An empty string counts as a blank query in the text watcher.
    mSearchTextView.setText("");
    mSearchTextView.setHint(R.string.fragment_home_location_hint);
  }

  private void showSetHomeConfirmDialog(final BingPlace bingCity) {
    new AlertDialog.Builder(getContext())
      .setTitle(R.string.fragment_home_location_confirm_dialog_title)
      .setMessage(String.format(getString(R.string.fragment_home_location_confirm_dialog_message), bingCity.name))
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // The spinner stays visible until the update either finishes or fails, and both paths
          // hide it.
          showProgressSpinner();

          // Send update
          new UpdateUserInfo(bingCity, new AsyncResponse<String>() {
            @Override
            public void processFinish(String result) {
              hideProgressSpinner();

              // A null result is treated as a failure and sent through processCancel(null), so it
              // shows the same toast as a cancelled request.
              if (result != null) {
                // Set on local storage.
                LocalStorage.setUserHomeLocation(bingCity.latitude, bingCity.longitude);

                // Home location updated.  This should refresh all tag/geo related feeds
                if (User.isUsingHomeLocation()) {
                  // Location-based feeds are invalidated only when the user is set to use their
                  // home location. Otherwise only the stored coordinates change.
                  StaticHelpers.invalidateLocationBasedFeeds();
                }

                // Going back closes this screen once the new home is saved.
                App.currentActivityContext.onBackPressed();

              } else {
                processCancel(null);
              }

            }

            @Override
            public void processCancel(ErrorType errorType) {
              hideProgressSpinner();
              CustomToast.makeText(R.string.action_failed).show();
            }
          }).executeRequest();
        }
      })
      .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        // Choosing No only dismisses the dialog and sends nothing.
        public void onClick(DialogInterface dialog, int whichButton) {
          //do nothing
        }
      })
      .show();
  }


  /**
   * The spinner is looked up by id on each call rather than kept in a field.
   */
  private void showProgressSpinner() {
    mRoot.findViewById(R.id.fragment_search_text_suggestions_spinner).setVisibility(View.VISIBLE);
  }
  private void hideProgressSpinner() {
    mRoot.findViewById(R.id.fragment_search_text_suggestions_spinner).setVisibility(View.GONE);
  }
}
