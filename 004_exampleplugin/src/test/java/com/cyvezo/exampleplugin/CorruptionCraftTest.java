/*
 * Loads the plugin on a test Server and ticks it for long stretches to check its random events.
 * None may fire with nobody online. With two players online some must fire, and each TNT placement
 * must be followed by the lightning that lights it.
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CorruptionCraftTest {
    @TempDir
    Path root;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root);
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    @Test
    void nothingHappensWithNobodyOnline() {
        int before = server.lines().size();
        // 60 * 300 = 18000 ticks, which is 300 draws at one draw per 60 ticks, the rate the count
        // below assumes.
        server.tick(60 * 300);
        assertEquals(before, server.lines().size(), "no event may run with nobody online");
    }

    @Test
    void eventsHitOnlinePlayers() {
        server.console("join Alice");
        server.console("join Bob");
        server.console("wear Bob IRON_HELMET");
        int before = server.lines().size();
        // 2000 draws of one in six: some events run, but far fewer than one per draw.
        server.tick(60 * 2000);
        List<String> lines = server.lines();
        // Counts only the lines logged after both players joined: those with an event tag, plus
        // zombie spawns.
        long events = lines.stream().skip(before)
                .filter(line -> line.matches("\\[(effect|death|lightning|teleport|sound|block|drop)\\].*")
                        || line.startsWith("[spawn] zombie"))
                .count();
        assertTrue(events > 0, "events must run with players online");
        assertTrue(server.lines().stream().skip(before).filter(line -> line.startsWith("[block]")).allMatch(
                line -> line.endsWith("-> TNT")), "the only block change is the far TNT");
        int tnt = 0;
        for (int i = before; i < lines.size(); i++) {
            if (lines.get(i).startsWith("[block]")) {
                tnt++;
                // A line "[block] P -> TNT" must be followed directly by "[lightning] at P". The
                // substring and replace calls cut P out of the block line.
                assertEquals("[lightning] at " + lines.get(i).substring("[block] ".length()).replace(" -> TNT", ""), lines.get(i + 1),
                        "the lightning lights the TNT");
            }
        }
        assertTrue(tnt > 0, "the TNT event must come up in 2000 draws");
    }
}
