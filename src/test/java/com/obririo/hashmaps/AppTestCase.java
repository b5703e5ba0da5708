package com.obririo.hashmaps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.obririo.hashmaps.activity.MainActivity;
import com.obririo.hashmaps.helper.ExtraValueHelper;
import com.obririo.hashmaps.helper.PhotoCache;
import com.obririo.hashmaps.network.BaseAsyncTask;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import replacement.ReplacementServer;

/**
 * Runs the app under Robolectric against the replacement server, which starts fresh from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
        ReplacementServer.reset();
        newProcess();
    }

    /**
     * Each test is a new start of the app's process: the app's static caches, flags and times, which
     * Robolectric keeps from one test to the next, begin empty (a feedback screen closed by the last
     * test would otherwise hold the next one off for 100 ms of real time).
     */
    static void newProcess() {
        try {
            String[][] statics = {
                    {"helper.LocalStorage", "sSettings", "sSettingsEditor", "sUserId", "sUserToken"},
                    {"User", "sIsUsingHomeLocation", "sIsReceivingNotifications", "sIsReceivingEmails", "sHasEmail"},
                    {"helper.UserLocationManager", "lastKnownUserLocation", "instance"},
                    {"helper.PushNotificationService", "sNextCardType"},
                    {"helper.SignOutManager", "sInstance"},
                    {"helper.PermissionManager", "mCallbackAllow", "mCallbackDeny", "mIsRequestingPermission"},
                    {"activity.FeedbackActivity", "sActivityRunning", "sLastActivityFinishTime"},
            };
            for (String[] names : statics) {
                Class<?> type = Class.forName("com.obririo.hashmaps." + names[0]);
                for (int i = 1; i < names.length; i++) {
                    Field field = type.getDeclaredField(names[i]);
                    field.setAccessible(true);
                    Class<?> kind = field.getType();
                    field.set(null, kind == boolean.class ? (Object) false : kind == long.class ? (Object) 0L : null);
                }
            }
            // A new FirebaseAuth, without the auth listeners of earlier tests' sign-outs.
            for (Field single : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                    FirebaseAuth.class.getDeclaredField("sInstance")}) {
                single.setAccessible(true);
                single.set(null, null);
            }
            PhotoCache.clear();
            LoginManager.getInstance().logOut();
            Field extras = ExtraValueHelper.class.getDeclaredField("ExtraValue");
            extras.setAccessible(true);
            ((Map<?, ?>) extras.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app's requests and image loads still under way answer before the test ends, so
     * none answers into the next test: there a late image would lay out this test's window before
     * Robolectric has set up the next application.
     */
    @After
    public void settle() {
        waitForRequests();
    }

    /** Runs the main looper until the app's requests and image loads under way have answered. */
    static void waitForRequests() {
        final ThreadPoolExecutor[] pools = {pool(BaseAsyncTask.class, "threadPoolExecutor"),
                pool(PhotoCache.class, "sExecutor"), (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
        waitFor("the app's requests and image loads to end", () -> {
            if (!idle(pools)) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return idle(pools);
        });
    }

    private static ThreadPoolExecutor pool(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean idle(ThreadPoolExecutor[] pools) {
        for (ThreadPoolExecutor pool : pools) {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The app starts from the launcher. */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Runs the main looper until the condition holds: network tasks run on their own threads
     * and post their answers back to the main looper.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
