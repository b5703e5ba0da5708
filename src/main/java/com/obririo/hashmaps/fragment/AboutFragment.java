/*
 * Shows the About screen, inflating its view and setting up the settings-style header once, then
 * reusing that view. Each time the view is requested, the ME footer button is coloured in the host
 * MainActivity, and each resume logs the about screen.
 */
package com.obririo.hashmaps.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.R;
import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.control.Footer;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.instrumentation.Screen;

public class AboutFragment extends Fragment {
  private View mRoot;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // mRoot stays set for the life of this fragment instance, so later onCreateView calls skip
    // inflation and header setup and return the same view.
    if (mRoot == null) {
      mRoot = inflater.inflate(R.layout.fragment_about, container, false);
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
    Instrumentation.LogScreen(Screen.about_page);
  }

  private void init() {
    Header header = new Header(mRoot);
    header.showHeader(Header.Type.SETTINGS, getString(R.string.header_about));
  }
}
