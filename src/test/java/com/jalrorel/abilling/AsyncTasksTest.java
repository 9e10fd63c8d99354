/*
 * Checks the order and threads of the steps of an AsyncTasks subclass. The test asserts that
 * onPreExecute runs on the calling thread and doInBackground runs on another thread. onPostExecute
 * runs on the main looper, and only when Robolectric's paused looper is idled. The steps are
 * recorded from several threads, so they go into a copy-on-write list. A second test checks that
 * execute throws once shutdown has been called.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AsyncTasksTest {

    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final Thread caller = Thread.currentThread();

    private final AsyncTasks<String, String> task = new AsyncTasks<String, String>() {
        @Override
        protected void onPreExecute() {
            steps.add("pre " + (Thread.currentThread() == caller));
        }

        @Override
        protected String doInBackground(String... params) {
            steps.add("background " + params[0] + " " + (Thread.currentThread() == caller));
            return params[0].toUpperCase();
        }

        @Override
        protected void onPostExecute(String result) {
            steps.add("post " + result + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }
    };

    @Test
    public void runsTheStepsOnTheirThreadsInOrder() throws Exception {
        task.execute("a");
        task.execute("b");
        // This polls every 10 ms for up to ten seconds until both background steps are in. The
        // asserts that follow then show which steps arrived.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (steps("background").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(List.of("pre true", "pre true"), steps("pre"));
        // The expected list has a before b, so the two background steps must run in submission
        // order.
        assertEquals(List.of("background a false", "background b false"), steps("background"));
        // the results wait for the main looper
        assertEquals(List.of(), steps("post"));
        // Idling runs the posted results; each one is the uppercased parameter returned by
        // doInBackground.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("post A true", "post B true"), steps("post"));
    }

    private List<String> steps(String kind) {
        // The trailing space keeps one kind from matching another kind that begins with the same
        // letters.
        return steps.stream().filter(step -> step.startsWith(kind + " ")).collect(Collectors.toList());
    }

    @Test
    public void executeIsRejectedAfterShutdown() {
        task.shutdown();
        assertThrows(RejectedExecutionException.class, () -> task.execute("a"));
    }
}
