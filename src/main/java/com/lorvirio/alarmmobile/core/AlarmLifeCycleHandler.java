package com.lorvirio.alarmmobile.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorvirio.alarmmobile.core.util.BaseLogger;
import com.lorvirio.alarmmobile.core.websocket.helpers.LifecycleStates;

import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;

/**
 * Lifecycle counts are static, so they add up callbacks from every registered instance and can be
 * queried without one. Each instance has its own subject, though, and publishes only the events it
 * receives.
 */
public class AlarmLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The counters only ever grow; state comes from comparing pairs. For example, 3 resumes and 2
     * pauses means one activity is still resumed.
     */
    private static int mResumed;
    private static int mPaused;
    private static int mStopped;
    private static int mStarted;


    PublishSubject<LifecycleStates> appLifecyclePublisher;

    public AlarmLifeCycleHandler(){
        appLifecyclePublisher = PublishSubject.create();
    }

    /**
     * Errors are logged before they reach the subscriber. A PublishSubject delivers only events
     * emitted after subscribing, with no replay of the current state.
     */
    public Subscription listenForLifecycle(Subscriber<LifecycleStates> subscriber){
        return appLifecyclePublisher.
                doOnError(e -> BaseLogger.e("Error subscribing appLifecyclePublisher: " + e.getMessage())).
                subscribe(subscriber);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        /* Increment the application visible count */
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        /* Increment the application in foreground count */
        mResumed++;
        // Foregrounded is sent on every resume, not only when the app returns from the background.
        appLifecyclePublisher.onNext(LifecycleStates.Foregrounded.INSTANCE);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        /* Increment the application not in foreground count */
        mPaused++;
        // Backgrounded is sent once the paused count catches up with the resumed count, e.g. 2
        // resumed and 2 paused.
        if(!isApplicationInForeground()){
            appLifecyclePublisher.onNext(LifecycleStates.Backgrounded.INSTANCE);
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        /* Increment the application not visible count */
        mStopped++;
        // This checks foreground rather than visibility, so a stop that follows such a pause sends
        // Backgrounded a second time.
        if(!isApplicationInForeground()){
            appLifecyclePublisher.onNext(LifecycleStates.Backgrounded.INSTANCE);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Gets if the application is currently on screen and visible to the user
     * @return True if the application is visible, false if not.
     */
    static public boolean isApplicationVisible() {
        return mStarted > mStopped;
    }
    /**
     * Gets if the application is currently visible and in foreground allowing user interaction
     * @return True if the application is in foreground, false if not.
     */
    static public boolean isApplicationInForeground() {
        return mResumed > mPaused;
    }


    static public boolean isApplicationVisibleOrInForeground(){
        return isApplicationVisible() || isApplicationInForeground();
    }

}
