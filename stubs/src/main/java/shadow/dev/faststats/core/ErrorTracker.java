// Stand-in for FastStats' ErrorTracker (dev.faststats, not served here): counts the errors it is
// handed; the metrics stand-in prints the count on each submission.
package shadow.dev.faststats.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class ErrorTracker {
    private final AtomicInteger tracked = new AtomicInteger();

    private ErrorTracker() {
    }

    public static ErrorTracker contextAware() {
        return new ErrorTracker();
    }

    public static ErrorTracker contextUnaware() {
        return new ErrorTracker();
    }

    public void trackError(Throwable error) {
        tracked.incrementAndGet();
    }

    public int tracked() {
        return tracked.get();
    }
}
