package com.obririo.hashmaps.network;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A superclass that runs network tasks on a shared ThreadPoolExecutor with a bounded work queue.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static int NETWORK_TIMEOUT = 10000;
    public static int CORE_POOL_SIZE = 60;  // Sets the amount of threads in the Thread pool.
    public static int MAX_POOL_SIZE = 80;   // Sets the maximum threads to be allowed in the thread pool.

    /**
     * Holds up to 128 waiting tasks. ThreadPoolExecutor only adds threads beyond the 60 core ones
     * once this queue is full. It rejects new tasks when the queue is full and 80 threads are
     * running.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
    /**
     * Built once when the class loads, so later changes to the public size fields do not affect
     * this pool. Idle threads above the core count are dropped after NETWORK_TIMEOUT ms.
     */
    private static final Executor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, NETWORK_TIMEOUT,
            TimeUnit.MILLISECONDS, workQueue);

    /**
     * Runs on the shared pool above instead of AsyncTask's default executor.
     */
    public AsyncTask<Params, Progress, Result> executeRequest(Params... args) {
        return this.executeOnExecutor(threadPoolExecutor, args);
    }
}
