// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth): signs in with the Google
// credential it is given and keeps the current user for the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Auth state listeners hear the state on the main thread once when they are added and again on
 * every sign-in and sign-out.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private final List<AuthStateListener> mListeners = new ArrayList<AuthStateListener>();
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        mCurrentUser = new FirebaseUser();
        notifyListeners(new ArrayList<AuthStateListener>(mListeners));
        return new Task<AuthResult>(true);
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners(new ArrayList<AuthStateListener>(mListeners));
    }

    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        List<AuthStateListener> added = new ArrayList<AuthStateListener>();
        added.add(listener);
        notifyListeners(added);
    }

    private void notifyListeners(final List<AuthStateListener> listeners) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
