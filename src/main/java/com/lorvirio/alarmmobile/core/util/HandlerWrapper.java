package com.lorvirio.alarmmobile.core.util;

import android.os.Handler;

/**
 * Runs delayed work on an Android {@link Handler}'s Looper.
 */
public class HandlerWrapper implements RunnableExecutor {
    private final Handler mHandler;

    public HandlerWrapper(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
