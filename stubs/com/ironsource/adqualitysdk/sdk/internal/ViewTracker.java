// Stand-in for the ad-quality SDK's view and activity tracking: trackers, their config and state,
// the lifecycle tasks (each holds what it is given and records the event on its tracker) and the
// task runner that runs them.
package com.ironsource.adqualitysdk.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

abstract class ViewTracker implements TrackerListener {
    final TrackerEnvironment environment;
    Object settings;

    ViewTracker(TrackerEnvironment environment) { this.environment = environment; }

    public abstract TrackerListener getListener();

    public abstract void collectWebViews(Object target, ArrayList results);

    public abstract View getContentView(Object target);

    public abstract TrackedState createState();
}

interface TrackerListener {
}

interface ActivityLifecycleTracker extends Application.ActivityLifecycleCallbacks {
    void onActivityAttached(Activity activity);

    void onActivityRemoved(Activity activity);
}

class TrackerEnvironment {
}

class SessionReporter {
}

class TrackedState {
}

final class ActivityState extends TrackedState {
}

final class TrackerConfig {
    final boolean exactClassMatch, useMainThread;
    final int searchDepth, searchLimit;
    final String searchFilter;

    TrackerConfig(JSONObject json) {
        exactClassMatch = json.optBoolean("exactClassMatch", false);
        useMainThread = json.optBoolean("useMainThread", true);
        searchDepth = json.optInt("searchDepth", 32);
        searchLimit = json.optInt("searchLimit", 16);
        searchFilter = json.optString("searchFilter", "");
    }
}

final class TaskRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    private TaskRunner() {}

    static void runOnMainThread(Runnable task) { MAIN.post(task); }

    static void runInBackground(Runnable task) { BACKGROUND.execute(task); }

    static void post(Runnable task) { runInBackground(task); }

    static void schedule(Runnable task) { runInBackground(task); }
}

final class ViewFinder {
    private ViewFinder() {}

    /** Collects the views of the given class under the activity's window, depth first. */
    static void findViews(Activity activity, Class type, int depth, int limit, boolean visibleOnly,
                          boolean stopAtFirst, Object parent, String filter, ArrayList results) {
        if (activity.getWindow() != null) collect(activity.getWindow().getDecorView(), type, depth, limit, results);
    }

    private static void collect(View view, Class type, int depth, int limit, ArrayList results) {
        if (view == null || depth < 0 || results.size() >= limit) return;
        if (type.isInstance(view)) results.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, depth - 1, limit, results);
        }
    }
}

final class TrackerSetupTask implements Runnable {
    final ActivityTracker tracker;
    TrackerSetupTask(ActivityTracker tracker) { this.tracker = tracker; }
    @Override public void run() { tracker.reporter = new SessionReporter(); }
}

abstract class ActivityTask implements Runnable {
    final ActivityTracker tracker;
    final Activity activity;
    final Bundle bundle;

    ActivityTask(ActivityTracker tracker, Activity activity, Bundle bundle) {
        this.tracker = tracker;
        this.activity = activity;
        this.bundle = bundle;
    }
}

final class ActivityAttachedTask extends ActivityTask {
    ActivityAttachedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.targetClass = activity.getClass(); }
}

final class ActivityRemovedTask extends ActivityTask {
    ActivityRemovedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.targetClass = null; }
}

final class ActivityCreatedTask extends ActivityTask {
    ActivityCreatedTask(ActivityTracker t, Activity a, Bundle b) { super(t, a, b); }
    @Override public void run() { tracker.created = true; }
}

final class ActivitySaveStateTask extends ActivityTask {
    ActivitySaveStateTask(ActivityTracker t, Activity a, Bundle b) { super(t, a, b); }
    @Override public void run() { }
}

final class ActivityStartedTask extends ActivityTask {
    ActivityStartedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.started = true; }
}

final class ActivityResumedTask extends ActivityTask {
    ActivityResumedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.resumed = true; tracker.paused = false; }
}

final class ActivityPausedTask extends ActivityTask {
    ActivityPausedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.paused = true; tracker.resumed = false; }
}

final class ActivityStoppedTask extends ActivityTask {
    ActivityStoppedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.started = false; }
}

final class ActivityDestroyedTask extends ActivityTask {
    ActivityDestroyedTask(ActivityTracker t, Activity a) { super(t, a, null); }
    @Override public void run() { tracker.created = false; }
}
