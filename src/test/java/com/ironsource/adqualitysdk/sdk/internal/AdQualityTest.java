/*
 * Tests three helpers in this package: Base64Decoder's handling of padding, whitespace and bad
 * characters, InstrumentedExecutor's listener order, and ActivityTracker's lifecycle flags
 * alongside TaskRunner. The executor test runs a real one-thread pool, and the tracker test uses a
 * Robolectric activity and the main looper.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdQualityTest {
    @Test public void base64DecodesPaddingAndWhiteSpaceAndRejectsOtherCharacters() {
        assertEquals("hello world", new String(Base64Decoder.decode("aGVsbG8gd29ybGQ="), StandardCharsets.UTF_8));
        // The embedded newline is skipped, and "==" pads a final group holding one byte.
        assertEquals("hi!?", new String(Base64Decoder.decode("aGkh\nPw=="), StandardCharsets.UTF_8));
        // "*" is outside the alphabet, so decode throws instead of skipping it.
        assertThrows(IllegalArgumentException.class, () -> Base64Decoder.decode("aGVs*G8="));
    }

    @Test public void executorTellsItsListenerBeforeRunningTheTask() throws Exception {
        List<String> events = new ArrayList<>();
        CountDownLatch ran = new CountDownLatch(1);
        // A single thread with an unbounded queue runs the task on another thread, so the latch is
        // needed before checking events.
        ThreadPoolExecutor source = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        InstrumentedExecutor ex = new InstrumentedExecutor((owner, context, method, task) -> events.add("told"), source, new InvocationContext());
        ex.execute(() -> { synchronized (events) { events.add("ran"); } ran.countDown(); });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // "told" must come before "ran": the listener is called before the task runs.
        assertEquals(List.of("told", "ran"), events);
        // Shuts down the executor so its pool thread ends with the test.
        ex.shutdown();
    }

    @Test public void lifecycleCallsReachTheTaskRunner() throws Exception {
        ActivityTracker tracker = new ActivityTracker(new JSONObject(), new TrackerEnvironment());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.onActivityCreated(a, null);
        tracker.onActivityResumed(a);
        // The created and resumed flags are checked only after the main looper has run its posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.created && tracker.resumed);
        tracker.onActivityPaused(a);
        CountDownLatch background = new CountDownLatch(1);
        // The paused check follows a background task that has completed, so the flags are read
        // after TaskRunner has run work off the main thread.
        TaskRunner.runInBackground(background::countDown);
        assertTrue(background.await(5, TimeUnit.SECONDS));
        assertTrue(tracker.paused && !tracker.resumed);
    }
}
