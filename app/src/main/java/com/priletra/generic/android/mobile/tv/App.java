package com.priletra.generic.android.mobile.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It keeps the activity in the foreground, so code without an activity of its
 * own (network callbacks, SilkCast messages) can reach the UI. The field serves Kotlin's
 * App.currentActivity, the getter Java and Kotlin calls.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The last created, started or resumed activity; null once it stops or is destroyed and no
     * other activity took its place.
     */
    public static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        MainActivity.initFirebaseAnalytics(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Only the current activity is dropped; a stop of an activity already replaced changes
     * nothing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
