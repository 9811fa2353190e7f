/*
 * Provides a main-thread Handler for UI and WebView work and one shared background thread for
 * delayed jobs, so scheduled runnables run one at a time in the order they fall due.
 */
package ticket.rob.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static void runDelayed(Runnable runnable, long delayMillis) {
        // All jobs share the single worker, so a long job delays every later one.
        worker.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is printed and swallowed; the thread's interrupted flag ends up
            // cleared and the caller carries on.
            e.printStackTrace();
        }
    }
}
