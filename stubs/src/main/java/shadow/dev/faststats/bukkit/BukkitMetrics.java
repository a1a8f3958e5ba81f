// Stand-in for FastStats' BukkitMetrics (dev.faststats, not served here), the metrics service: on
// ready and shutdown it "submits" by printing each metric's current value to the plugin's log,
// then runs the onFlush callback.
package shadow.dev.faststats.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

import shadow.dev.faststats.core.ErrorTracker;
import shadow.dev.faststats.core.data.Metric;

public final class BukkitMetrics {
    private final Plugin plugin;
    private final Factory settings;

    private BukkitMetrics(Plugin plugin, Factory settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    public static Factory factory() {
        return new Factory();
    }

    public void ready() {
        submit("ready");
    }

    public void shutdown() {
        submit("shutdown");
    }

    private void submit(String when) {
        for (Metric metric : settings.metrics) {
            plugin.getLogger().info("FastStats (" + when + ") " + metric.name() + " = " + metric.value().get());
        }
        if (settings.errorTracker != null) {
            plugin.getLogger().info("FastStats (" + when + ") errors = " + settings.errorTracker.tracked());
        }
        if (settings.onFlush != null) {
            settings.onFlush.run();
        }
    }

    public static final class Factory {
        private final List<Metric> metrics = new ArrayList<>();
        private ErrorTracker errorTracker;
        private Runnable onFlush;

        public Factory addMetric(Metric metric) {
            metrics.add(metric);
            return this;
        }

        public Factory errorTracker(ErrorTracker tracker) {
            this.errorTracker = tracker;
            return this;
        }

        public Factory onFlush(Runnable action) {
            this.onFlush = action;
            return this;
        }

        /**
         * The flag is ignored in this stub and changes no output.
         */
        public Factory debug(boolean debug) {
            return this;
        }

        /**
         * The token is ignored here, unlike FastStats, which uses it to identify the project when
         * sending data.
         */
        public Factory token(String token) {
            return this;
        }

        public BukkitMetrics create(Plugin plugin) {
            return new BukkitMetrics(plugin, this);
        }
    }
}
