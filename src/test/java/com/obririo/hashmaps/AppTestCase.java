package com.obririo.hashmaps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
     * Each test is a new start of the app's process: the app's static caches and flags, which
     * Robolectric keeps from one test to the next, begin empty.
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
            };
            for (String[] names : statics) {
                Class<?> type = Class.forName("com.obririo.hashmaps." + names[0]);
                for (int i = 1; i < names.length; i++) {
                    Field field = type.getDeclaredField(names[i]);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            PhotoCache.clear();
            LoginManager.getInstance().logOut();
            FirebaseAuth.getInstance().signOut();
            Field extras = ExtraValueHelper.class.getDeclaredField("ExtraValue");
            extras.setAccessible(true);
            ((Map<?, ?>) extras.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app's requests still under way answer before the test ends, so none answers into
     * the next test.
     */
    @After
    public void settle() throws Exception {
        Field field = BaseAsyncTask.class.getDeclaredField("threadPoolExecutor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        waitFor("the app's requests to end", () -> {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        });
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
