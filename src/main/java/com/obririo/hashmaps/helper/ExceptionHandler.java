/*
 * Logs each uncaught throwable to instrumentation, then passes it on to the default handler
 * captured when this object was created.
 */
package com.obririo.hashmaps.helper;

import com.obririo.hashmaps.instrumentation.Instrumentation;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler realExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Instrumentation.LogUncaughtException(ex);
        realExceptionHandler.uncaughtException(thread, ex);
    }
}
