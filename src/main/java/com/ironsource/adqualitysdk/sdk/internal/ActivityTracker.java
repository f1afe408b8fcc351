/*
 * Watches the lifecycle of Android activities for one configured activity class and finds WebViews
 * under an activity. The constructor parses a TrackerConfig from JSON, shares it with the
 * ViewTracker base as settings, and schedules a TrackerSetupTask. Each lifecycle callback wraps
 * the activity, and the bundle where given, in its own task. Attach, remove, start and pause go
 * through TaskRunner.post. Create, save-state, resume, stop and destroy run on the main thread or
 * in the background, as config.useMainThread selects. matchesTargetActivity decides whether an
 * activity is the one being tracked.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ActivityTracker extends ViewTracker implements ActivityLifecycleTracker {
    public static final String STATE_KEY = StringFog.decrypt("", "");
    public static final String INSTANCE_STATE_KEY = StringFog.decrypt("", "");
    public boolean created = false;
    public boolean started = false;
    public boolean resumed = false;
    public boolean paused = false;
    public SessionReporter reporter;
    public TrackerConfig config;
    /**
     * While null, matchesTargetActivity returns false for every activity.
     */
    public Class targetClass;

    public ActivityTracker(JSONObject json, TrackerEnvironment environment) {
        super(environment);
        TrackerConfig trackerConfig = new TrackerConfig(json);
        settings = trackerConfig;
        // The same TrackerConfig object is kept both as the base class's settings and as config,
        // so both refer to one set of values.
        this.config = trackerConfig;
        TaskRunner.schedule(new TrackerSetupTask(this));
    }

    /**
     * With exactClassMatch the activity's runtime class must equal targetClass; otherwise
     * subclasses count too, so a target of Activity itself matches every activity in non-exact
     * mode.
     */
    public static boolean matchesTargetActivity(ActivityTracker activityTracker, Activity activity) {
        Class<?> activityClass = activity.getClass();
        Class target = activityTracker.targetClass;
        if (target != null) {
            return activityTracker.config.exactClassMatch ? target.equals(activityClass) : target.isAssignableFrom(activityClass);
        }
        return false;
    }

    @Override
    public final TrackerListener getListener() {
        return this;
    }

    @Override
    public final void collectWebViews(Object target, ArrayList results) {
        // target must be an Activity; any other object throws ClassCastException.
        Activity activity = (Activity) target;
        // Found WebViews are added to the caller's results list, with the search bounded by the
        // configured depth, limit and filter.
        ViewFinder.findViews(activity, WebView.class, this.config.searchDepth, this.config.searchLimit, false, false, null, this.config.searchFilter, results);
    }

    @Override
    public final View getContentView(Object target) {
        return ((Activity) target).findViewById(android.R.id.content);
    }

    @Override
    public final void onActivityAttached(Activity activity) {
        TaskRunner.post(new ActivityAttachedTask(this, activity));
    }

    @Override
    public final void onActivityRemoved(Activity activity) {
        TaskRunner.post(new ActivityRemovedTask(this, activity));
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        ActivityCreatedTask task = new ActivityCreatedTask(this, activity, bundle);
        // The same useMainThread switch is repeated in each of the five callbacks that dispatch by
        // thread.
        if (this.config.useMainThread) {
            TaskRunner.runOnMainThread(task);
        } else {
            TaskRunner.runInBackground(task);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        ActivitySaveStateTask task = new ActivitySaveStateTask(this, activity, bundle);
        if (this.config.useMainThread) {
            TaskRunner.runOnMainThread(task);
        } else {
            TaskRunner.runInBackground(task);
        }
    }

    @Override
    public final TrackedState createState() {
        return new ActivityState();
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        ActivityDestroyedTask task = new ActivityDestroyedTask(this, activity);
        if (this.config.useMainThread) {
            TaskRunner.runOnMainThread(task);
        } else {
            TaskRunner.runInBackground(task);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        TaskRunner.post(new ActivityPausedTask(this, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        ActivityResumedTask task = new ActivityResumedTask(this, activity);
        if (this.config.useMainThread) {
            TaskRunner.runOnMainThread(task);
        } else {
            TaskRunner.runInBackground(task);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        TaskRunner.post(new ActivityStartedTask(this, activity));
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        ActivityStoppedTask task = new ActivityStoppedTask(this, activity);
        if (this.config.useMainThread) {
            TaskRunner.runOnMainThread(task);
        } else {
            TaskRunner.runInBackground(task);
        }
    }
}
