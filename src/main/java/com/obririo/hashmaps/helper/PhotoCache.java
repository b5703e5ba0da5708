package com.obririo.hashmaps.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.obririo.hashmaps.network.HTTPDataHandler;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread and keeps them in a memory cache. Called on the
 * main thread only. The view keeps its current drawable until the new image is there, so a
 * thumbnail can stay up while the full photo loads into the same view.
 */
public class PhotoCache {

    /**
     * Called on the main thread once the image is shown or could not be loaded. Not called when
     * the view was given another URL in the meantime.
     */
    public interface Callback {
        void onSuccess();
        void onError();
    }

    private static final int THREAD_COUNT = 4;

    /**
     * An eighth of the heap, counted in bytes.
     */
    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * The URL each view was last given. Views are recycled by the adapters, so a late result is
     * shown only if its URL is still the view's. The views' own tags are taken by the callers.
     */
    private static final Map<ImageView, String> sViewUrls = new WeakHashMap<>();
    private static final Executor sExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void displayImage(String url, ImageView view) {
        displayImage(url, view, null);
    }

    /**
     * Failures are logged.
     */
    public static void displayImage(String url, ImageView view, Callback callback) {
        load(url, view, callback, true);
    }

    /**
     * Small third-party icons: a failure only calls onError.
     */
    public static void displayIcon(String url, ImageView view, Callback callback) {
        load(url, view, callback, false);
    }

    public static void clear() {
        sCache.evictAll();
    }

    private static void load(final String url, final ImageView view, final Callback callback, final boolean logFailure) {
        sViewUrls.put(view, url);

        if (url == null || url.isEmpty()) {
            onLoaded(url, view, null, callback, logFailure);
            return;
        }

        Bitmap cached = sCache.get(url);
        if (cached != null) {
            onLoaded(url, view, cached, callback, logFailure);
            return;
        }

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = new HTTPDataHandler().getHTTPBitmap(url);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            sCache.put(url, bitmap);
                        }
                        // A view given another URL meanwhile is left alone.
                        if (url.equals(sViewUrls.get(view))) {
                            onLoaded(url, view, bitmap, callback, logFailure);
                        }
                    }
                });
            }
        });
    }

    private static void onLoaded(String url, ImageView view, Bitmap bitmap, Callback callback, boolean logFailure) {
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (logFailure) {
                Instrumentation.LogImageLoadFailed(String.valueOf(url));
            }
            if (callback != null) {
                callback.onError();
            }
        }
    }
}
