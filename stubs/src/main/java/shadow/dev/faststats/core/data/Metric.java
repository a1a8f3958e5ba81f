// Stand-in for FastStats' Metric (dev.faststats, not served here): a named value read on each
// submission.
package shadow.dev.faststats.core.data;

import java.util.function.Supplier;

public record Metric(String name, Supplier<Number> value) {
    public static Metric number(String name, Supplier<Number> value) {
        return new Metric(name, value);
    }
}
