/*
 * Runs one job at a time on its own background thread. execute calls onPreExecute on the caller's
 * thread, runs doInBackground on the executor, then posts onPostExecute with the result to the
 * main looper.
 */
package com.jalrorel.abilling;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTasks<Params, Result> {

    /**
     * Each instance has one thread, so jobs from repeated execute calls run in submission order.
     * After shutdown, the executor rejects further submissions.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    protected void onPreExecute() {
        // Run before execution
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
        // Run on UI thread after execution
    }

    @SafeVarargs
    private final void startBackground(Params... params) {
        onPreExecute();
        executor.execute(() -> {
            Result result = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(
                    () -> onPostExecute(result)
            );
        });
    }

    @SafeVarargs
    public final void execute(Params... params) {
        startBackground(params);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }
}
