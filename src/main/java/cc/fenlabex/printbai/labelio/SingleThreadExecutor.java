/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread.
 */
package cc.fenlabex.printbai.labelio;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SingleThreadExecutor implements Executor {
    private final Executor executor = Executors.newSingleThreadExecutor();

    SingleThreadExecutor() {

    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
