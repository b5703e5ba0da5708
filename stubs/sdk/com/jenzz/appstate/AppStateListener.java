// Stand-in for jenzz appstate's AppStateListener (com.jenzz.appstate).
package com.jenzz.appstate;

public interface AppStateListener {
    void onAppDidEnterForeground();

    void onAppDidEnterBackground();
}
