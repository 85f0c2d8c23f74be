/*
 * Queues web-service requests and runs them one at a time on a background RequestThread that polls
 * every 10 ms; requests needing a long HTTP timeout skip the queue and run on their own
 * SynchronousRequestThread. ensureRunning unpostpones queued requests and starts the thread when
 * none is running. The thread runs the first request that is neither postponed nor deferred,
 * attaching the session token to TokenRequests, and removes it unless it came back postponed, in
 * which case the rest of the queue is postponed too. After 110 idle cycles the thread stops,
 * persists or clears leftovers through the optional adapter, and may schedule one delayed retry
 * through the RunnableExecutor; mQueue is guarded by its own monitor and thread start/stop state
 * by the processor instance.
 */
package com.lorvirio.alarmmobile.core.webservice.client;

import android.os.Handler;
import android.os.Looper;

import com.lorvirio.alarmmobile.core.util.BaseLogger;
import com.lorvirio.alarmmobile.core.util.HandlerWrapper;
import com.lorvirio.alarmmobile.core.util.RunnableExecutor;
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest;
import com.lorvirio.alarmmobile.core.webservice.request.TokenRequest;

import java.util.List;
import java.util.Vector;

/**
 * Request processor that postpones failing requests and keeps retrying
 * them until they succeed. Requests are run one at a time from a queue
 * on a background thread; when a request comes back postponed, the whole
 * queue is postponed and a retry is scheduled with a growing delay.
 * Postponed requests can be persisted through a {@link RequestProcessorAdapter}.
 */
public class LegacyRequestProcessor implements IRequestProcessor {

    /**
     * With the 10 ms sleep per cycle, 110 idle cycles means roughly 1.1 seconds without an
     * executable request before the thread stops.
     */
    private static final int MAX_CYCLES_WITHOUT_REQUESTS = 110;
    private static final int THREAD_SLEEP_TIME = 10;
    /**
     * Caps the retry delay at 300000 ms, that is five minutes.
     */
    private static final int RETRY_POSTPONED_MAX_TIME = 300000;

    private final String mServletUrl;
    /**
     * Chooses doAsyncRequestAndNotifyListener over the blocking call on the queue thread only;
     * long-timeout requests always use the blocking call.
     */
    private final boolean mAsyncRequestsEnabled;
    private final SessionTokenGuard mSessionTokenGuard;
    /**
     * Posts the delayed retry runnable; constructors that build it themselves bind it to the
     * Looper of the thread that creates the processor, so the retry runs on that thread.
     */
    private final RunnableExecutor mHandler;

    private RequestProcessorClient mRequestProcessorClient;
    /**
     * True while a RequestThread is meant to keep looping; set in ensureRunning, cleared by the
     * thread when it goes idle or by its uncaught-exception handler.
     */
    private boolean mMakeRequests;
    /**
     * Keeps at most one retry post pending at a time.
     */
    private boolean mRetryScheduled;
    private int mNumCyclesWithoutRequests;
    /**
     * Counts postponed results since the last request that went through, and sets the retry delay.
     */
    private int mRetryCount;

    private RequestProcessorAdapter mRequestProcessorAdapter;
    private OffSiteRequestProcessor mOffSiteRequestProcessor;

    /**
     * Shared between caller threads and the request thread; every access here that walks or
     * changes it locks on the vector itself.
     */
    private final Vector<BaseRequest<?>> mQueue = new Vector<>();


    public LegacyRequestProcessor(String servletUrl, RequestProcessorClient requestProcessorClient,
                                  OffSiteRequestProcessor offSiteRequestProcessor){
        this.mServletUrl = servletUrl;
        this.mAsyncRequestsEnabled = false;
        this.mSessionTokenGuard = new SessionTokenGuard();
        this.mHandler = new HandlerWrapper(new Handler(Looper.myLooper()));
        init(requestProcessorClient, offSiteRequestProcessor);

    }

    public LegacyRequestProcessor(String servletUrl, RequestProcessorClient requestProcessorClient,
                                  OffSiteRequestProcessor offSiteRequestProcessor,
                                  boolean asyncRequestsEnabled, RunnableExecutor handler) {
        this.mServletUrl = servletUrl;
        this.mAsyncRequestsEnabled = asyncRequestsEnabled;
        this.mSessionTokenGuard = new SessionTokenGuard();
        this.mHandler = handler;
        init(requestProcessorClient, offSiteRequestProcessor);
    }

    /**
     * The adapter must be non-null, as its stored requests are read right away; restored requests
     * are only queued, and no thread runs them until a later queue or restore call reaches
     * ensureRunning.
     */
    public LegacyRequestProcessor(String servletUrl, RequestProcessorClient requestProcessorClient,
                                  RequestProcessorAdapter requestProcessorAdapter,
                                  OffSiteRequestProcessor offSiteRequestProcessor){
        this.mServletUrl = servletUrl;
        this.mAsyncRequestsEnabled = false;
        this.mSessionTokenGuard = new SessionTokenGuard();
        this.mHandler = new HandlerWrapper(new Handler(Looper.myLooper()));
        init(requestProcessorClient, offSiteRequestProcessor);
        this.mRequestProcessorAdapter = requestProcessorAdapter;
        restoreAllButOutdated(mRequestProcessorAdapter.getRequests());
    }

    public LegacyRequestProcessor(String servletUrl, RequestProcessorClient requestProcessorClient,
                                  OffSiteRequestProcessor offSiteRequestProcessor,
                                  boolean asyncRequestsEnabled) {
        this(servletUrl, requestProcessorClient, offSiteRequestProcessor, asyncRequestsEnabled,
                new HandlerWrapper(new Handler(Looper.myLooper())));
    }

    @Override
    public void reset(String servletUrl, boolean offlineModeEnabled, boolean webServiceUseWifi) {
        // All arguments are ignored; the URL stays the one given at construction.
        BaseLogger.e("Servlet url can't be modified");
    }

    private void init(RequestProcessorClient requestProcessorClient,
                      OffSiteRequestProcessor offSiteRequestProcessor) {
        this.mNumCyclesWithoutRequests = 0;
        this.mMakeRequests = false;

        this.mRequestProcessorClient = requestProcessorClient;
        this.mOffSiteRequestProcessor = offSiteRequestProcessor;
    }

    /**
     * A request without a listener is rejected with a RuntimeException. ensureRunning runs before
     * the add, so the idle counter is reset and earlier postponed requests become executable
     * together with the new one.
     */
    public void queueRequest(BaseRequest<?> request) {
        if (request.getListener() == null) {
            throw new RuntimeException(String.format("RequestListener for %s is null",
                    request.getClass().getCanonicalName()));
        }

        if (!request.useLongHttpTimeout()) {
            if (mRequestProcessorClient.getShouldDeferRequest()) {
                request.defer();
            }

            ensureRunning();
            synchronized (mQueue) {
                mQueue.add(request);
            }
        } else {
            // Long timeout requests bypass the queue and run on their own thread
            startLongTimeoutRequest(request);
        }
    }

    /**
     * Same path as queueRequest, but the request goes to the front so it is picked before older
     * ones; there is no listener check here.
     */
    public void queueRequestAsFirst(BaseRequest<?> request) {
        if (!request.useLongHttpTimeout()) {
            if (mRequestProcessorClient.getShouldDeferRequest()) {
                request.defer();
            }

            ensureRunning();
            synchronized (mQueue) {
                mQueue.add(0, request);
            }
        } else {
            startLongTimeoutRequest(request);
        }
    }

    /**
     * Deferred requests are skipped by getFirstExecutable, so the thread idles and stops after 110
     * cycles; a later retry only unpostpones, so these stay deferred until restoreQueue.
     */
    public void pauseQueue() {
        synchronized (mQueue) {
            for (BaseRequest<?> request : mQueue) {
                request.defer();
            }
        }
    }

    /**
     * Clears the deferral on each queued request, then restarts the thread if it has stopped.
     */
    public void restoreQueue() {
        synchronized (mQueue) {
            for (BaseRequest<?> request : mQueue) {
                request.restore();
            }
        }

        ensureRunning();
    }

    /**
     * Polling worker; one runs at a time while mMakeRequests stays true, and a new one is started
     * only after the flag is cleared.
     */
    private class RequestThread extends Thread {
        // The request this thread last picked, the one that threw when the thread dies.
        private BaseRequest<?> mRequest;

        public RequestThread() {
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    // if an exception is thrown from RequestThread the queue needs to be
                    // cleaned up
                    BaseLogger.e(ex, "Uncaught exception thrown from request thread");
                    // Clearing the flag lets the next ensureRunning start a new thread. The request
                    // that threw is dropped so it isn't retried forever.
                    mMakeRequests = false;
                    synchronized (mQueue) {
                        if (!mQueue.isEmpty())
                            mQueue.removeElement(mRequest);
                    }
                }
            });
        }

        public void run() {
            while (mMakeRequests) {

                // Pick the first request that is neither postponed nor deferred
                BaseRequest<?> request = mRequest = getFirstExecutable();
                if (request != null) {
                    mNumCyclesWithoutRequests = 0;

                    // The guard is asked to make sure a token exists before it is read and
                    // attached to the request.
                    if (request instanceof TokenRequest) {
                        ensureSessionToken();
                        ((TokenRequest) request).setSessionToken(mSessionTokenGuard.getSessionToken());
                    }


                    if (!request.isCanceled()) {

                        if (!mAsyncRequestsEnabled) {
                            request.doRequestAndNotifyListener(mServletUrl, mOffSiteRequestProcessor);
                        } else {
                            request.doAsyncRequestAndNotifyListener(mServletUrl, mOffSiteRequestProcessor);
                        }

                        // A request that finished without being postponed is removed and the retry
                        // count starts over.
                        if (!request.isPostponed()) {
                            mRetryCount = 0;
                            synchronized (mQueue) {
                                mQueue.removeElement(request);
                            }
                        } else {
                            // When a request returns postponed, the whole queue is postponed and
                            // the retry count grows, which lengthens the delay before the next
                            // attempt. The count is reset once a request goes through.
                            mRetryCount++;
                            postponeAll();
                        }
                    } else {
                        // Canceled requests are dropped without being run.
                        synchronized (mQueue) {
                            mQueue.removeElement(request);
                        }
                    }
                } else {
                    // Locks the processor, the lock ensureRunning uses, so a queue call either
                    // resets the counter before this check or sees the flag cleared and starts a
                    // fresh thread.
                    synchronized (LegacyRequestProcessor.this) {
                        mNumCyclesWithoutRequests++;
                        if (mNumCyclesWithoutRequests >= MAX_CYCLES_WITHOUT_REQUESTS) {
                            mMakeRequests = false;
                            // An empty queue means nothing is left to keep; otherwise the
                            // leftovers are postponed or deferred requests that are saved and
                            // retried later.
                            if (mQueue.isEmpty()) {
                                BaseLogger.v(mNumCyclesWithoutRequests + " cyles with an empty queue, stopping request thread.");

                                // clean up any leftover persisted items
                                if (mRequestProcessorAdapter != null) {
                                    mRequestProcessorAdapter.clearRequests();
                                    BaseLogger.v("Cleared postponed items from persistent storage");
                                }
                            } else {
                                BaseLogger.v(mNumCyclesWithoutRequests + " cyles with " + mQueue.size() + " postponed items in the queue, stopping request thread.");

                                // persist anything in the queue
                                if (mRequestProcessorAdapter != null) {
                                    synchronized (mQueue) {
                                        mRequestProcessorAdapter.saveRequests(mQueue);
                                    }
                                    BaseLogger.v("Saved " + mQueue.size() + " postponed items to persistent storage");
                                }

                                // Delay grows with the square of the retry count, in milliseconds:
                                // 3 retries give 3*10000*3 = 90000, 6 give 360000 which is cut to
                                // 300000, and 0 gives an immediate retry. The count is cast to
                                // long before multiplying, so the product cannot overflow int.
                                if (!mRetryScheduled) {
                                    // schedule a single retry of the postponed requests
                                    long commandTime = (long) mRetryCount * 10000 * mRetryCount;

                                    // Put upper limit on commandTime too
                                    if (commandTime > RETRY_POSTPONED_MAX_TIME)
                                        commandTime = RETRY_POSTPONED_MAX_TIME;

                                    // Set before posting, as a retry without delay may run first.
                                    mRetryScheduled = true;
                                    // The retry clears the flag first so a later idle stop can
                                    // schedule again, then ensureRunning unpostpones everything
                                    // and restarts the thread.
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            mRetryScheduled = false;
                                            BaseLogger.v("Retry postponed requests.");
                                            ensureRunning();
                                        }}, commandTime);
                                }
                            }
                            // Ends run(); with mMakeRequests cleared, the next ensureRunning
                            // starts a new thread.
                            return;
                        }
                    }
                }

                try {
                    // Pauses between cycles so an idle queue is polled every 10 ms and the idle
                    // count tracks elapsed time.
                    sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Unpostpones before taking the lock, then resets the idle counter so a running thread won't
     * stop right after new work arrives, and starts a thread only if the flag is off.
     */
    private void ensureRunning() {
        // unpostpone everything
        unpostponeAll();

        synchronized (this) {
            mNumCyclesWithoutRequests = 0;

            if (!mMakeRequests) {
                mMakeRequests = true;
                Thread thread = new RequestThread();
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();

                BaseLogger.i("Starting request thread.");
            }
        }
    }

    private void unpostponeAll() {
        synchronized (mQueue) {
            for (BaseRequest<?> request : mQueue) {
                if (request.isPostponed()) {
                    request.unpostpone();
                }
            }
        }
    }

    /**
     * Only requests that allow postponing are changed; others stay executable and are picked on
     * the next cycle.
     */
    private void postponeAll() {
        synchronized (mQueue) {
            for (BaseRequest<?> request : mQueue) {
                if (request.canPostpone() && !request.isPostponed()) {
                    request.postpone();
                }
            }
        }
    }

    /**
     * Requests reported outdated are logged and skipped; the rest keep their stored order at the
     * end of the queue.
     */
    private void restoreAllButOutdated(List<BaseRequest<?>> requests) {
        synchronized (mQueue) {
            for (BaseRequest<?> request : requests) {
                if (request.isOutdated()) {
                    BaseLogger.pv("Ignored outdated request=" + request);
                    continue;
                }

                mQueue.add(request);
            }
        }

        BaseLogger.v("Restored " + mQueue.size() + " postponed items from persistent storage");
    }

    /**
     * Scans in queue order and returns the first request that is neither postponed nor deferred,
     * or null if there is none, which the thread counts as an idle cycle.
     */
    private BaseRequest<?> getFirstExecutable() {
        synchronized (mQueue) {
            for (BaseRequest<?> request : mQueue) {
                if (!request.isPostponed() && !request.isDeferred()) {
                    return request;
                }
            }

            return null;
        }
    }

    /**
     * Runs one long-timeout request once with the blocking call, whatever mAsyncRequestsEnabled
     * is; it is not queued, postponed or retried, and its outcome goes only to the request's
     * listener.
     */
    private class SynchronousRequestThread extends Thread {
        private BaseRequest<?> mmRequest;

        public SynchronousRequestThread(BaseRequest<?> request) {
            this.mmRequest = request;
        }

        public void run() {
            if (mmRequest != null) {

                if (mmRequest instanceof TokenRequest) {
                    ensureSessionToken();
                    ((TokenRequest) mmRequest).setSessionToken(mSessionTokenGuard.getSessionToken());
                }

                if (!mmRequest.isCanceled())
                    mmRequest.doRequestAndNotifyListener(mServletUrl, mOffSiteRequestProcessor);
            }
        }
    }

    private void startLongTimeoutRequest(BaseRequest<?> request) {
        Thread thread = new SynchronousRequestThread(request);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();

        BaseLogger.v("Starting synchronous request.");
    }

    /**
     * Drops all queued requests but leaves the thread running; it stops by itself once idle, and
     * with an empty queue it clears persisted requests.
     */
    public void clearQueue() {
        BaseLogger.v("Clearing request queue.");
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    /**
     * In debug builds the current stack trace is logged to show who triggered the logout, then the
     * queue and session token are cleared.
     */
    public void clearQueueAndSession() {

        if (mRequestProcessorClient.getBuildConfigHelper().isDebug()) {
            StringBuilder stringBuilder = new StringBuilder("Getting logged out:  \n");

            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                stringBuilder.append(element.toString()).append("\n");
            }

            BaseLogger.d(stringBuilder.toString());
        }

        clearQueue();
        setSessionToken(null);
    }

    public void setSessionToken(String sessionToken) {
        BaseLogger.pv("Setting mSessionToken=" + sessionToken);
        mSessionTokenGuard.setSessionToken(sessionToken);
    }

    public String getSessionToken() {
        return mSessionTokenGuard.getSessionToken();
    }

    /**
     * Synchronized on the processor so the queue thread and long-timeout threads don't run the
     * guard's token check at the same time.
     */
    private synchronized void ensureSessionToken() {
        mSessionTokenGuard.ensureSessionToken();
    }

    /**
     * No-op here; the given requests are neither run nor removed.
     */
    @Override
    public void consumeRequestsAndClear(BaseRequest<?>... requests) {
    }

    /**
     * No-op here.
     */
    @Override
    public void resume() {
    }

    @Override
    public OffSiteOutageStatus getOffSiteOutageStatus() {
        // Outage status comes entirely from the off-site processor given at construction.
        return mOffSiteRequestProcessor.getOffSiteOutageStatus();
    }

}
