/*
 * Runs the compiled plug-in inside an in-process Server rooted at a JUnit temporary folder, drives
 * it with console lines and asserts on the lines it prints. Each test gets a fresh server from
 * start, which loads and enables the plug-in before any input. Time moves only when tick is
 * called. Effects that repeat or expire are checked by ticking a set number of times and counting
 * the matching lines printed after a recorded index.
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeBallTest {
    @TempDir
    Path root;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root);
        // Needs a prior build: the plug-in's classes and plugin.yml are read from target/classes,
        // relative to the working directory.
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    /**
     * Skips the first from lines, so passing the size taken before an action counts only what that
     * action and later ticks printed.
     */
    private long count(int from, String text) {
        return server.lines().stream().skip(from).filter(line -> line.contains(text)).count();
    }

    @Test
    void giveCommand() {
        server.console("smokeball give");
        server.console("join Alice");
        server.console("Alice: /smokeball give");
        server.console("Alice: /smokeball take");
        server.console("look Alice");
        assertTrue(server.lines().contains("[-> console] Player only."));
        assertTrue(server.lines().contains("[-> Alice] You received a Smoke Ball."));
        assertTrue(server.lines().contains("[-> Alice] /smokeball give"));
        assertTrue(server.lines().contains("[look] Alice inventory [1 SNOWBALL \"Smoke Ball\"]"));
    }

    @Test
    void cloudBlindsEnemiesNearTheHitButNotTeammates() {
        // Alice and Carol share the tag o. Bob and Carol stand on the hit point. Dave is about 8.5
        // blocks from it, 6 on each horizontal axis. Alice stays at the join spot 0.5 64 0.5,
        // about 3.5 blocks away.
        for (String line : new String[] {"join Alice", "join Bob", "join Carol", "join Dave", "tag Alice o",
                "tag Carol o", "move Bob 3 64 3", "move Carol 3 64 3", "move Dave 9 64 9", "Alice: /smokeball give"}) {
            server.console(line);
        }
        int from = server.lines().size();
        server.console("throw Alice 3 64 3");
        // 240 ticks are 12 seconds at 20 ticks a second, past the 10 seconds of hiss the
        // assertions expect.
        server.tick(240);
        assertEquals(1, count(from, "[sound -> Alice] smokeball.deploy"));
        assertEquals(1, count(from, "smokeball.hit at world 3.0 64.0 3.0"));
        assertEquals(10, count(from, "smokeball.hiss"), "a hiss each second for 10 seconds");
        // Twenty cloud and effect lines over 10 seconds mean one every 10 ticks.
        assertEquals(20, count(from, "[particle] CLOUD x50"));
        assertEquals(20, count(from, "[effect] Bob BLINDNESS II 300 ticks"));
        assertEquals(20, count(from, "[effect] Bob SLOWNESS II 300 ticks"));
        assertTrue(server.lines().contains("[title -> Bob] Inside Smoke | Your vision is impaired"));
        assertEquals(0, count(from, "[effect] Carol"), "a teammate of the thrower is spared");
        assertEquals(0, count(from, "[effect] Dave"), "out of range");
        assertEquals(0, count(from, "[effect] Alice"), "out of range and on the thrower's team");
    }

    @Test
    void cooldownPerThrowerAndAtMostFiveClouds() {
        for (int i = 1; i <= 6; i++) {
            server.console("join P" + i);
            server.console("P" + i + ": /smokeball give");
        }
        // A second smoke ball keeps the second throw from failing on an empty hand, so only the
        // cooldown can refuse it.
        server.console("P1: /smokeball give");
        server.console("throw P1 20 64 20");
        server.console("throw P1 20 64 20");
        assertEquals(1, count(0, "[-> P1] Still on cooldown."));
        for (int i = 2; i <= 6; i++) {
            server.console("throw P" + i + " 20 64 20");
        }
        // P1 and P2 to P5 already hold the five cloud slots, so P6's throw would be the sixth
        // cloud.
        assertEquals(1, count(0, "[-> P6] Too many smoke clouds are active."));
        assertEquals(5, count(0, "smokeball.hit"));
        // The snowman needs no item, because only a player's hand is checked when throwing.
        server.tick(220);
        server.console("spawn snowman Smoke Soldier 0 64 0");
        server.console("throw Smoke Soldier 20 64 20");
        assertEquals(6, count(0, "smokeball.hit"), "clouds that ended free their slots");
    }

    @Test
    void onlySmokeBallsAndSmokeSoldiersMakeClouds() {
        server.console("join Alice");
        server.console("give Alice SNOWBALL 1");
        server.console("spawn snowman Frosty 0 64 0");
        server.console("spawn snowman Smoke Soldier 0 64 0");
        server.console("throw Alice 1 64 1");
        server.console("throw Frosty 1 64 1");
        server.tick(20);
        // Counting from 0 checks that nothing the plug-in prints with smokeball has appeared yet.
        assertEquals(0, count(0, "smokeball"), "a plain snowball and another snowman do nothing");
        server.console("throw Smoke Soldier 1 64 1");
        server.tick(1);
        assertEquals(1, count(0, "smokeball.hit"));
        // Alice is still at 0.5 64 0.5, about 0.7 blocks from the hit at 1 64 1, and shares no tag
        // with the snowman.
        assertEquals(1, count(0, "[effect] Alice BLINDNESS"));
    }
}
