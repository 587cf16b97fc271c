package br.com.quamero.agriclima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, with the loaders' threads, until the screen shows what is awaited.
 */
final class Screen {

    private Screen() {
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This fails after 15 s of real time, so a loader that never reports cannot hang the run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not settle");
            }
            idle(20);
        }
    }

    /** Waits for the chart, the last loader MainActivity starts, then lets the rest settle. */
    static void settle(Activity activity) throws InterruptedException {
        waitFor(() -> chartUrl(activity) != null);
        idle(500);
    }

    static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // The main looper runs only when driven. This call runs its due tasks, and the sleep
            // gives the loaders' threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static String chartUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView01)).getLastLoadedUrl();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
