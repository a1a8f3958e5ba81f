/*
 * Drives the backup plugin through the scripted server harness. Before each test a fixture tree is
 * laid out: world with a region file, a session lock and a cache folder, plus world_nether, config
 * with a .tmp file, and logs. config writes config.yml with the update checker off, fixed include
 * and exclude targets, and each test's backup section. Backups run through "backup now" on the
 * console, with helpers ticking and polling until a result line appears. Archives under backups/
 * are then opened with zip, tar or 7z readers, and the .meta and .manifest YAML are checked. The
 * server is stopped after every test.
 */
package com.cyvezo.exampleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvezo.exampleplugin.util.ChecksumUtil;
import com.cyvezo.exampleplugin.util.FileUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BetterBackupsTest {
    /**
     * Prefix of every reply the console receives.
     */
    private static final String RESULT = "[-> console] ";

    @TempDir
    Path root;
    Server server;

    @BeforeEach
    void world() throws Exception {
        // With the targets in config, a backup should hold only world/level.dat, the region file,
        // world_nether/level.dat and config/paper.yml. session.lock, world/cache, *.tmp and the
        // untargeted logs folder are left out.
        write("world/level.dat", "level");
        write("world/region/r.0.0.mca", "region".repeat(1000));
        write("world/session.lock", "lock");
        write("world/cache/c.bin", "cache");
        write("world_nether/level.dat", "nether");
        write("config/paper.yml", "paper: 1");
        write("config/x.tmp", "tmp");
        write("logs/latest.log", "log");
    }

    @AfterEach
    void stop() {
        // Null when a test fails before creating a server.
        if (server != null) {
            server.stop();
        }
    }

    private void write(String path, String text) throws Exception {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    /** config.yml's backup section (indented two spaces), merged with the bundled defaults on enable. */
    private void config(String backup) throws Exception {
        // The update checker is off so that normal tests make no network request; the backup text
        // is appended as-is, so its lines must carry two-space indentation.
        write("plugins/BetterBackups/config.yml", "backup:\n  update-checker-enabled: false\n  targets:\n    include: ['world*', 'config/']\n"
                + "    exclude: ['world/cache', '*.tmp']\n" + backup);
    }

    private void start(String backup) throws Exception {
        config(backup);
        server = new Server(root);
        server.load(Path.of("target/classes"));
        server.enableAll();
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    private long count(String text) {
        return server.lines().stream().filter(line -> line.contains(text)).count();
    }

    private boolean has(String line) {
        return server.lines().contains(line);
    }

    /** Ticks until n lines contain the text. */
    private void awaitCount(String text, long n) throws Exception {
        // Ticks keep the harness's main-thread tasks moving while async backup work runs; a
        // 20-second ceiling ends the wait, and the assertion then fails.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (count(text) < n && System.currentTimeMillis() < deadline) {
            server.tick();
            Thread.sleep(5L);
        }
        assertTrue(count(text) >= n, "no " + text + " within 20 s");
    }

    /** Ticks past a scheduled backup's start and waits for it to end (and for the next second). */
    private void awaitScheduled(int ticks, String reason, int finished) throws Exception {
        // Ticks first so the schedule can fire; the finished count is cumulative across a test,
        // hence 1, 2 and 3 in schedules.
        server.tick(ticks);
        awaitCount("] Started (" + reason + ").", 1);
        awaitCount("Finished step: post-backup main-thread actions", finished);
        // Sleeps to 100 ms past the next whole second; at x.300 s it sleeps 800 ms, so the next
        // backup gets an id of its own.
        Thread.sleep(1100L - System.currentTimeMillis() % 1000L);
    }

    /** "backup now" from the console; the result line. Ids are per second, so it waits for the next one. */
    private String backup() throws Exception {
        // Counts result lines before the command so that the first new one found after them is
        // this run's result.
        long before = server.lines().stream().filter(BetterBackupsTest::isResult).count();
        run("backup now");
        long deadline = System.currentTimeMillis() + 20_000L;
        while (server.lines().stream().filter(BetterBackupsTest::isResult).count() == before && System.currentTimeMillis() < deadline) {
            server.tick();
            Thread.sleep(5L);
        }
        Thread.sleep(1100L - System.currentTimeMillis() % 1000L);
        // Returns "none" when no result came within 20 s, so assertEquals shows what was missing.
        return server.lines().stream().filter(BetterBackupsTest::isResult).skip(before).findFirst().orElse("none");
    }

    private static boolean isResult(String line) {
        return line.matches("\\[-> console\\] (SUCCESS|FAILED|SKIPPED): .*");
    }

    private List<Path> archives() throws Exception {
        try (Stream<Path> list = Files.list(root.resolve("backups"))) {
            // Only regular files are kept, so the .meta, .manifest and tmp folders drop out; name
            // order puts the oldest id first, which the tests use as get(0).
            return list.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static Set<String> entries(Path archive) throws Exception {
        Set<String> names = new TreeSet<>();
        String name = archive.getFileName().toString();
        if (name.endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    names.add(e.getName());
                }
            }
        } else if (name.endsWith(".tar")) {
            try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(archive))) {
                for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                    // Tar names may start with "./", and folders may lack a trailing "/"; both are
                    // normalized so folders can be dropped below.
                    names.add(e.getName().replaceFirst("^\\./", "") + (e.isDirectory() && !e.getName().endsWith("/") ? "/" : ""));
                }
            }
        } else {
            try (SevenZFile file = SevenZFile.builder().setPath(archive).get()) {
                for (SevenZArchiveEntry e : file.getEntries()) {
                    names.add(e.getName() + (e.isDirectory() ? "/" : ""));
                }
            }
        }
        // Leaves only file paths, so the same expected set fits all three formats.
        names.removeIf(entry -> entry.isEmpty() || entry.endsWith("/"));
        return names;
    }

    private YamlConfiguration meta(Path archive) {
        // Strips the last extension, turning "name.zip" into "name", which is also the meta file's
        // base name.
        String id = archive.getFileName().toString().replaceFirst("\\.[^.]+$", "");
        return YamlConfiguration.loadConfiguration(root.resolve("backups/.meta/" + id + ".yml").toFile());
    }

    @Test
    void enableLogsMergesChecksForUpdatesAndBacksUpOnStartup() throws Exception {
        server = new Server(root);
        Path www = Files.createDirectories(root.resolve("www"));
        // The newest version, 2.0.0, is listed first while the harness runs 1.0.0, so the update
        // message is expected.
        Files.writeString(www.resolve("versions.json"), "[{\"version_number\":\"2.0.0\"},{\"version_number\":\"1.0.0\"}]");
        int port = server.startWeb(0, www).port();
        // Only a few keys are given, so the config updater must add the rest, such as
        // retention.max_backups, and back up the old file first.
        write("plugins/BetterBackups/config.yml", "backup:\n  update-checker-url: http://127.0.0.1:" + port + "/versions.json\n"
                + "  triggers:\n    on_startup: true\n  integrations:\n    faststats_enabled: true\n");
        server.load(Path.of("target/classes"));
        server.enableAll();
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[INFO] [BetterBackups] Detected environment: minecraft=1.21.4, java=")));
        assertTrue(server.lines().stream().anyMatch(line -> line.matches("\\[INFO\\] \\[BetterBackups\\] Config updater added \\d+ missing config values\\.")));
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith("[INFO] [BetterBackups] Created config backup: config.backup-")));
        assertTrue(YamlConfiguration.loadConfiguration(root.resolve("plugins/BetterBackups/config.yml").toFile()).contains("backup.retention.max_backups"));
        assertTrue(has("[INFO] [BetterBackups] FastStats (ready) backups_total = 0"));
        assertTrue(server.waitFor("[INFO] [BetterBackups] A new BetterBackups version is available: 2.0.0 (running 1.0.0).", 10_000));
        awaitCount("[INFO] [BetterBackups] [Backup BACKUP-", 1);
        assertTrue(server.lines().stream().anyMatch(line -> line.endsWith("] Started (startup).")));
        // The startup backup ends first, so it writes nothing under backups/ while the test folder is removed.
        awaitCount("Finished step: post-backup main-thread actions", 1);
        server.stop();
        // The FastStats shutdown line appears only after stop.
        awaitCount("[INFO] [BetterBackups] FastStats (shutdown) backups_total = ", 1);
    }

    @Test
    void aFailedUpdateCheckIsOneWarning() throws Exception {
        server = new Server(root);
        // Serves the test root, which has no missing.json, so the check gets a 404.
        int port = server.startWeb(0, root).port();
        write("plugins/BetterBackups/config.yml", "backup:\n  update-checker-url: http://127.0.0.1:" + port + "/missing.json\n");
        server.load(Path.of("target/classes"));
        server.enableAll();
        assertTrue(server.waitFor("[WARNING] [BetterBackups] Update check failed: java.lang.IllegalStateException: HTTP 404", 10_000));
        // The failed check does not stop enabling.
        assertTrue(has("[INFO] [BetterBackups] BetterBackups initialized."));
    }

    @Test
    void backupNowInEveryFormat() throws Exception {
        Set<String> expected = Set.of("world/level.dat", "world/region/r.0.0.mca", "world_nether/level.dat", "config/paper.yml");
        start("");
        // Each pass rewrites the config and reloads, then takes the newest archive as this
        // format's output.
        for (String format : new String[] {"zip", "tar", "7z"}) {
            config("  compression:\n    format: " + format + "\n");
            run("backup reload");
            assertEquals(RESULT + "SUCCESS: Backup complete", backup(), format);
            Path archive = archives().get(archives().size() - 1);
            assertTrue(archive.getFileName().toString().endsWith("." + format), archive.toString());
            assertEquals(expected, entries(archive), "targets, excludes and session.lock for " + format);
            // The meta file's checksum must equal a fresh SHA-256 of the archive.
            assertEquals(ChecksumUtil.sha256(archive), meta(archive).getString("checksum"));
            assertEquals(format, meta(archive).getString("format"));
            assertTrue(Files.exists(root.resolve("backups/.manifest/" + archive.getFileName().toString().replaceFirst("\\.[^.]+$", ".yml"))));
        }
        // One reload per format makes 3 reload lines, so the count minus one is 2.
        assertEquals(2, count("[-> console] BetterBackups config reloaded.") - 1);
    }

    @Test
    void backupRunsServerStepsAndSkipsASecondRun() throws Exception {
        // Both pre and post commands run "backup list", so their replies mark where the commands
        // ran around the save steps.
        start("  advanced:\n    save_off_during_backup: true\n    pre_backup_commands: ['backup list']\n"
                + "    post_backup_commands: ['backup list']\n");
        // The operator's "backup now" arrives while the console's run is still going and is
        // skipped.
        run("join Op op", "join Bob", "backup now", "Op: /backup now");
        assertTrue(has("[-> Op] SKIPPED: Backup already running"));
        awaitCount(RESULT + "SUCCESS: ", 1);
        List<String> lines = server.lines();
        int pre = lines.indexOf(RESULT + "No backups found.");
        int saved = lines.indexOf(RESULT + "Saved the game");
        int off = lines.indexOf(RESULT + "Automatic saving is now disabled");
        int post = lines.indexOf(RESULT + "Backups:");
        int on = lines.indexOf(RESULT + "Automatic saving is now enabled");
        // Expected order: pre command, save, saving off, post command (the list now has a backup),
        // saving on.
        assertTrue(pre >= 0 && pre < saved && saved < off && off < post && post < on, lines.toString());
        awaitCount("[-> Op] [Backup] Backup BACKUP-", 1);
        // Only operators get the completion notice, so Bob sees nothing.
        assertEquals(0, count("[-> Bob] [Backup]"), "only operators are told");
        // The audit.log line is "[time] [INFO] Backup ... completed in ...".
        assertTrue(Files.readString(root.resolve("plugins/BetterBackups/audit.log")).matches("(?s)\\[[-0-9 :]+\\] \\[INFO\\] Backup BACKUP-.* completed in .*"));
    }

    @Test
    void unavailableFormatFallsBackOrFailsAndLowDiskSpaceFails() throws Exception {
        // A file that is not a runnable program, set as the 7z binary, makes 7z unavailable.
        write("fake7z", "not a program");
        String fake = "  compression:\n    format: 7z\n    binary_override_path: '" + root.resolve("fake7z") + "'\n";
        start(fake);
        assertEquals(RESULT + "SUCCESS: Backup complete", backup());
        assertTrue(archives().get(0).toString().endsWith(".zip"));
        assertTrue(Files.readString(root.resolve("plugins/BetterBackups/audit.log")).contains("[WARN] Requested compression format '7z' is unavailable. Falling back to 'zip'."));
        // With fallback off and saving turned off during backup, the run fails, and saving must
        // still be turned back on.
        config(fake + "    allow_fallback_to_zip: false\n  advanced:\n    save_off_during_backup: true\n");
        run("backup reload");
        assertEquals(RESULT + "FAILED: Requested compression format '7z' is unavailable and fallback is disabled.", backup());
        assertTrue(has(RESULT + "Automatic saving is now enabled"), "a failed backup turns saving back on");
        // An impossible free-space minimum fails before writing, so only the first archive
        // remains.
        config("  advanced:\n    disk_space_min_gb: 100000000\n");
        run("backup reload");
        assertEquals(RESULT + "FAILED: Not enough disk space", backup());
        assertEquals(1, archives().size());
    }

    @Test
    void listDeleteTabCompletionAndPermissions() throws Exception {
        start("");
        run("backup list");
        assertTrue(has(RESULT + "No backups found."));
        backup();
        backup();
        String first = archives().get(0).getFileName().toString().replace(".zip", "");
        String second = archives().get(1).getFileName().toString().replace(".zip", "");
        // Completion checks: the subcommands, prefix "re" to restore and reload, backup ids newest
        // first, scope "w" to worlds, and confirm after the scope.
        run("backup list", "tab console /backup ", "tab console /backup re", "tab console /backup delete ",
                "tab console /backup restore " + first + " w", "tab console /backup restore " + first + " all ");
        assertTrue(server.lines().stream().anyMatch(line -> line.matches("\\[-> console\\] - " + second + " \\[.*\\] zip \\d+ bytes \\(full\\)")));
        assertTrue(has("[tab] now, list, delete, restore, reload"));
        assertTrue(has("[tab] restore, reload"));
        assertTrue(has("[tab] " + second + ", " + first));
        assertTrue(has("[tab] worlds"));
        assertTrue(has("[tab] confirm"));
        // Bob is not an operator, so now, list, delete, restore and reload are all refused, 5
        // lines in total.
        run("backup delete " + first, "backup delete nope", "join Bob", "Bob: /backup now", "Bob: /backup list", "Bob: /backup delete " + second,
                "Bob: /backup restore " + second, "Bob: /backup reload");
        assertTrue(has(RESULT + "Deleted backup " + first));
        assertTrue(has(RESULT + "Backup not found: nope"));
        assertEquals(1, archives().size());
        assertEquals(5, count("[-> Bob] You do not have permission."));
    }

    @Test
    void restoreNeedsConfirmationAndRestoresTheChainForItsScope() throws Exception {
        // Incremental mode: the first backup is full and the second records a deleted nether file
        // and a changed paper.yml.
        start("  advanced:\n    incremental: true\n    save_off_during_backup: true\n");
        backup();
        Files.delete(root.resolve("world_nether/level.dat"));
        write("config/paper.yml", "paper: 2");
        backup();
        String id = archives().get(1).getFileName().toString().replaceFirst("\\.zip$", "");
        write("world/level.dat", "broken");
        write("config/paper.yml", "paper: 3");
        // Without "confirm" the restore only prints the command to type.
        run("backup restore " + id + " worlds");
        assertTrue(has(RESULT + "Restore requires confirmation. Use /backup restore " + id + " worlds confirm"));
        run("backup restore " + id + " worlds confirm");
        awaitCount(RESULT + "Restore from backup " + id + " completed for scope worlds", 1);
        // Restoring the second backup rebuilds the chain: level.dat from the full backup, the
        // nether file deleted by the incremental, and config left alone in worlds scope.
        assertEquals("level", Files.readString(root.resolve("world/level.dat")), "from the full backup at the chain's start");
        assertFalse(Files.exists(root.resolve("world_nether/level.dat")), "deleted in the incremental backup");
        assertEquals("paper: 3", Files.readString(root.resolve("config/paper.yml")), "out of scope");
        run("backup restore " + id + " config confirm");
        awaitCount(RESULT + "Restore from backup " + id + " completed for scope config", 1);
        assertEquals("paper: 2", Files.readString(root.resolve("config/paper.yml")));
        // A file where the backup has a folder makes the restore fail, and the reply is that path.
        FileUtil.deleteRecursively(root.resolve("world/region"));
        write("world/region", "a file where the backup has a folder");
        run("backup restore " + id + " worlds confirm");
        awaitCount(RESULT + root.resolve("world/region"), 1);
        // Save-on lines: 2 backups plus 3 restores, the failed one included; the temporary restore
        // folder is also removed.
        assertEquals(5, count(RESULT + "Automatic saving is now enabled"), "a failed restore turns saving back on");
        assertFalse(Files.exists(root.resolve("backups/tmp/restore-" + id)));
    }

    @Test
    void incrementalBackupsCopyChangesAndRecordDeletions() throws Exception {
        // A file name with "|" must still be archived.
        write("config/a|b.yml", "pipe");
        // Its path fits, but not under the staging folder, so copying it fails.
        StringBuilder deep = new StringBuilder("world");
        // Adds 200-character folder segments until root plus path reaches 3870 characters, then a
        // file name bringing root length plus path length to 4079.
        while (root.toString().length() + deep.length() < 3870) {
            deep.append('/').append("d".repeat(200));
        }
        deep.append('/').append("f".repeat(4078 - root.toString().length() - deep.length()));
        write(deep.toString(), "deep");
        // With full_backup_interval 2, the backups go full, incremental, full.
        start("  advanced:\n    incremental: true\n    full_backup_interval: 2\n");
        backup();
        String firstId = archives().get(0).getFileName().toString().replace(".zip", "");
        // The deep file could not be staged, so the first manifest does not list it.
        assertFalse(YamlConfiguration.loadConfiguration(root.resolve("backups/.manifest/" + firstId + ".yml").toFile())
                .getStringList("files").stream().anyMatch(file -> file.startsWith(deep.toString())), "a file not copied is not recorded");
        Files.delete(root.resolve("world_nether/level.dat"));
        write("config/paper.yml", "paper: 2");
        backup();
        backup();
        List<Path> archives = archives();
        // 5 entries: the 4 fixture files plus config/a|b.yml.
        assertEquals(5, entries(archives.get(0)).size());
        // The incremental backup holds only the changed file and lists the deleted one separately.
        assertEquals(Set.of("config/paper.yml"), entries(archives.get(1)));
        String secondId = archives.get(1).getFileName().toString().replace(".zip", "");
        assertEquals(List.of("world_nether/level.dat"), YamlConfiguration.loadConfiguration(
                root.resolve("backups/.manifest/" + secondId + ".yml").toFile()).getStringList("deleted"));
        // parent_id links the incremental backup to the full backup before it.
        assertEquals(archives.get(0).getFileName().toString().replace(".zip", ""), meta(archives.get(1)).getString("parent_id"));
        assertFalse(meta(archives.get(2)).getBoolean("incremental"), "every full_backup_interval a full backup");
        // The next full backup has 4 entries, because world_nether/level.dat is gone.
        assertEquals(4, entries(archives.get(2)).size());
    }

    @Test
    void playerRules() throws Exception {
        // kick_players_on_start kicks Alice when the backup begins.
        start("  player_restrictions:\n    kick_players_on_start: true\n");
        run("join Alice");
        backup();
        assertTrue(has("[kick] Alice: Backup in progress"));
        config("  player_restrictions:\n    require_empty_server: true\n");
        run("backup reload", "join Alice");
        // require_empty_server alone skips the backup while Alice is online.
        assertEquals(RESULT + "SKIPPED: Players online and restrictions prevented backup", backup());
        config("  player_restrictions:\n    require_empty_server: true\n    wait_for_players_to_leave: true\n"
                + "    block_joins_during_backup: true\n    join_kick_message: Busy\n");
        // With waiting and join blocking, the backup waits for Alice to leave; Bob, joining then,
        // is kicked with the configured message.
        run("backup reload", "backup now");
        server.tick(40);
        run("join Bob");
        config("  player_restrictions:\n    require_empty_server: true\n    wait_for_players_to_leave: true\n"
                + "    join_kick_message: Busy\n");
        // The reload drops join blocking, so Carol is not kicked; once Alice quits the server is
        // empty and the waiting backup completes.
        run("backup reload", "join Carol", "quit Carol", "quit Alice");
        awaitCount(RESULT + "SUCCESS: ", 2);
        assertTrue(has("[kick] Bob: Busy"), "joins are refused while a backup runs");
        assertFalse(has("[kick] Carol: Busy"), "a reload that stops refusing joins drops the old listener");
    }

    @Test
    void schedules() throws Exception {
        // A fixed interval of 0 minutes fires within the first 200 ticks.
        start("  interval:\n    type: fixed\n    fixed_minutes: 0\n");
        awaitScheduled(200, "fixed_interval", 1);
        config("  interval:\n    type: cron\n    cron_expression: '* * * * *'\n");
        run("backup reload");
        // The scheduler runs at most one cron backup a minute, counting from its start.
        Thread.sleep(61_000L);
        awaitScheduled(200, "cron", 2);
        // Idle mode with no players and a 0-minute duration; 1400 ticks pass before the wait
        // starts.
        config("  interval:\n    type: idle\n    idle_no_players: true\n    idle_duration_minutes: 0\n");
        run("backup reload");
        awaitScheduled(200 + 1200, "idle", 3);
        // Within the last 5 s of a minute, waits 6 s so that restart_time, the current minute as
        // HH:mm, is still current when the ticks run.
        if (LocalTime.now().getSecond() > 55) {
            Thread.sleep(6000L);
        }
        config("  interval:\n    type: restart\n    on_restart: true\n    restart_time: '" + LocalTime.now().withSecond(0).withNano(0) + "'\n");
        run("backup reload");
        server.tick(200);
        assertTrue(server.waitFor("] Started (restart).", 20_000));
        // The restart schedule runs a backup and then stops the server.
        assertTrue(server.waitFor("Stopping the server", 20_000), "the restart schedule stops the server after its backup");
    }

    @Test
    void retentionByCountAgeAndSize() throws Exception {
        // Three backups with max_backups 2 leave 2, and the audit log names the count rule.
        start("  retention:\n    max_backups: 2\n");
        backup();
        backup();
        backup();
        assertEquals(2, archives().size());
        String audit = Files.readString(root.resolve("plugins/BetterBackups/audit.log"));
        assertTrue(audit.contains("Retention removed backup due to count: "));
        Path oldMeta = root.resolve("backups/.meta/" + archives().get(0).getFileName().toString().replace(".zip", ".yml"));
        // Sets the oldest backup's created_at to 1000, far older than 30 days, so the age rule
        // removes it; one new backup keeps the total at 2.
        Files.writeString(oldMeta, Files.readString(oldMeta).replaceFirst("created_at: \\d+", "created_at: 1000"));
        config("  retention:\n    max_backups: 5\n    max_age_days: 30\n");
        run("backup reload");
        backup();
        assertEquals(2, archives().size());
        assertTrue(Files.readString(root.resolve("plugins/BetterBackups/audit.log")).contains("Retention removed backup due to age: "));
        // A cap of 0.0000001 GB is about 107 bytes, so retention must remove backups for size.
        config("  retention:\n    max_backups: 5\n    max_total_size_gb: 0.0000001\n");
        run("backup reload");
        backup();
        assertTrue(archives().size() < 3);
        assertTrue(Files.readString(root.resolve("plugins/BetterBackups/audit.log")).contains("Retention removed backup due to total size: "));
    }

    @Test
    void sevenZipIsDownloadedWhenNoneIsFound() throws Exception {
        // Needs a 7z binary on the test machine; orElseThrow fails the test otherwise.
        Path sevenZip = Stream.of("/usr/bin/7zz", "/usr/bin/7z").map(Path::of).filter(Files::isExecutable).findFirst().orElseThrow();
        Path www = Files.createDirectories(root.resolve("www"));
        // Packs that binary as 7zz into a tar.xz at LZMA2 preset 0, which is served as the
        // download.
        try (var out = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(
                new org.tukaani.xz.XZOutputStream(Files.newOutputStream(www.resolve("7z.tar.xz")), new org.tukaani.xz.LZMA2Options(0)))) {
            TarArchiveEntry entry = new TarArchiveEntry(sevenZip.toFile(), "7zz");
            out.putArchiveEntry(entry);
            Files.copy(sevenZip, out);
            out.closeArchiveEntry();
        }
        // A server process of its own, with no 7-Zip on its PATH.
        int port;
        // Finds a free port and closes it, so the child process can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        config("  compression:\n    format: 7z\n    seven_zip_download_url: http://127.0.0.1:" + port + "/7z.tar.xz\n");
        // A corrupt binary already in place must be replaced by the download.
        write("plugins/BetterBackups/bin/7z-linux-x86_64", "a corrupt download");
        // A child JVM runs the harness's main with its web server on that port, serving www, and
        // with the test root as its working folder.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.bukkit.Server", "--web", String.valueOf(port), "--web-root",
                www.toString(), Path.of("target/classes").toAbsolutePath().toString()).directory(root.toFile()).redirectErrorStream(true);
        // PATH is a folder that does not exist, so no 7z can be found.
        builder.environment().put("PATH", root.resolve("empty").toString());
        Process process = builder.start();
        // The script waits, runs a backup, waits and stops; closing stdin ends the input.
        process.getOutputStream().write("wait 3\nbackup now\nwait 4\nstop\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        List<String> lines = new ArrayList<>();
        // Reads all output until the child closes it, then waits for the exit.
        try (InputStream in = process.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.lines().forEach(lines::add);
        }
        process.waitFor();
        assertTrue(lines.contains("[web] GET /7z.tar.xz"), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[INFO] [BetterBackups] Binary download/install succeeded: ")), lines.toString());
        assertTrue(lines.contains(RESULT + "SUCCESS: Backup complete"), lines.toString());
        assertTrue(archives().get(0).toString().endsWith(".7z"));
        // The installed binary, which replaces the corrupt file, must be executable.
        assertTrue(Files.isExecutable(root.resolve("plugins/BetterBackups/bin/7z-linux-x86_64")));
    }
}
