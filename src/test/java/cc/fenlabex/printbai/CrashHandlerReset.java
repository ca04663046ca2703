package cc.fenlabex.printbai;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * App.onCreate installs the crash reporter, whose handler ends the process on an uncaught
 * exception, as a crash ends an app on a device. All tests share one JVM, so once a test is over
 * its leftover worker threads report to a handler that prints instead of ending every later test.
 */
public class CrashHandlerReset extends RunListener {

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught on " + thread.getName() + " after " + description.getDisplayName());
            e.printStackTrace();
        });
    }
}
