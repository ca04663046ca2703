/*
 * Bundles three executors so callers can pick a thread by the kind of task. Disk work is queued
 * and runs one task at a time, network work shares a pool of five threads, and main-thread work is
 * posted to the UI looper. The fields are final and set once, so each getter returns the same
 * executor every time.
 */
package cc.fenlabex.printbai.labelio;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private final Executor diskIO;

    private final Executor networkIO;

    private final Executor mainThread;

    public AppExecutors() {
        this(new SingleThreadExecutor(),
                Executors.newFixedThreadPool(5),
                new MainThreadExecutor());
    }

    /**
     * Package-private, so tests can pass in their own executors.
     */
    @VisibleForTesting
    AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    public Executor getDiskIO() {
        return diskIO;
    }

    public Executor getNetworkIO() {
        return networkIO;
    }

    public Executor getMainThread() {
        return mainThread;
    }

    private static class MainThreadExecutor implements Executor {

        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // post always queues the task, so the task runs later even when execute is called on
            // the main thread.
            mainThreadHandler.post(command);
        }
    }
}
