/*
 * Checks for a newer published version at startup without blocking the server. It returns at once
 * when the update checker is disabled. Otherwise it reads the URL (key backup.update-checker-url,
 * defaulting to the Modrinth API) and the running version on the calling thread, then hands the
 * request to CompatScheduler.runAsyncNow. The task sends a GET with a 15-second timeout, turns any
 * status of 400 or above into an exception, and compares the first array element's version_number
 * with the running version. Any differing string is logged as available, while every failure
 * becomes one warning.
 */
package com.cyvezo.exampleplugin.service.impl;

import com.cyvezo.exampleplugin.config.BackupPluginConfig;
import com.cyvezo.exampleplugin.util.CompatScheduler;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks Modrinth for the project's versions and logs when a newer one is published.
 */
public final class ModrinthUpdateCheckerService {
    /**
     * Used when the config has no update-checker-url, which lets tests point the check at a local
     * server.
     */
    private static final String DEFAULT_URL = "https://api.modrinth.com/v2/project/betterbackups/version";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private ModrinthUpdateCheckerService() {
    }

    /**
     * Runs off the main thread; any failure is a single warning and never stops the plugin.
     *
     * @param plugin plugin instance
     * @param config plugin config model
     */
    public static void checkOnStartup(JavaPlugin plugin, BackupPluginConfig config) {
        if (!config.updateCheckerEnabled()) {
            return;
        }
        // Read before going async, so the background task touches only captured values and the
        // logger.
        String url = plugin.getConfig().getString("backup.update-checker-url", DEFAULT_URL);
        String current = plugin.getDescription().getVersion();
        CompatScheduler.runAsyncNow(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", "BetterBackups/" + current)
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
                // A new client for each call; send blocks only the async task.
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                // For example, a 404 ends as the single warning "Update check failed:
                // java.lang.IllegalStateException: HTTP 404".
                if (response.statusCode() >= 400) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }
                // Modrinth lists the newest version first.
                JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
                // An empty list is not an error and logs nothing.
                if (versions.isEmpty()) {
                    return;
                }
                // With [{"version_number":"2.0.0"},{"version_number":"1.0.0"}] and running 1.0.0,
                // newest is 2.0.0, so the info line is logged; equality is the only test.
                String newest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
                if (!newest.equals(current)) {
                    plugin.getLogger().info("A new BetterBackups version is available: " + newest + " (running " + current + ").");
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("Update check failed: " + ex);
            }
        });
    }
}
