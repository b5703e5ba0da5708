// Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager).
package com.facebook;

import android.content.Intent;

/**
 * The stand-in's login completes without another activity (see LoginManager), so no activity
 * result is ever meant for the callback manager.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
