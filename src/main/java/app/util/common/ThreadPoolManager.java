package app.util.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool of worker threads for background tasks. */
public final class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /** Runs the task on a worker thread. */
    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
