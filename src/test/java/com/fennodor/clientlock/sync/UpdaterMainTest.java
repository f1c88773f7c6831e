/*
 * Runs UpdaterMain as a separate JVM in the working directory, which holds the game's mods folder
 * and a pending subfolder. The first test checks that it applies the apply.txt plan, quarantines
 * what it removes and runs the relaunch command once the given process is gone. The second test
 * checks its exit codes. Each test starts from a reset game directory.
 */
package com.fennodor.clientlock.sync;

import com.fennodor.clientlock.TestFiles;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The updater run by hand, as its own process. */
class UpdaterMainTest {
    private static final Path MODS = Path.of("mods");
    private static final Path PENDING = MODS.resolve("pending");

    @BeforeEach
    void clean() throws Exception {
        TestFiles.resetGameDir();
        // Removes this run's relaunch marker up front, so the later wait can only succeed if this
        // run writes it.
        Files.deleteIfExists(Path.of("relaunched"));
    }

    @Test
    void appliesOnceTheGameIsGoneThenRelaunches() throws Exception {
        TestFiles.write(MODS.resolve("old.jar"), "old");
        TestFiles.write(PENDING.resolve("downloads/new.jar"), "new");
        // The plan's second REMOVE entry climbs out of mods; the test expects outside.jar to
        // survive it.
        TestFiles.write(PENDING.resolve("apply.txt"), "REMOVE|old.jar\nREMOVE|../../outside.jar\nADD|new.jar\n");
        TestFiles.write(Path.of("outside.jar"), "outside");
        // A short-lived process, already exited, gives a pid the updater must wait out.
        Process game = new ProcessBuilder("java", "-version").start();
        game.waitFor();
        String cmd = Base64.getEncoder().encodeToString("echo done > relaunched".getBytes(StandardCharsets.UTF_8));

        // Arguments in order: pid, pending folder, quarantine folder, relaunch flag, Base64
        // command.
        assertEquals(0, updater(Long.toString(game.pid()), "pending", "quarantine", "true", cmd));

        assertEquals("new", Files.readString(MODS.resolve("new.jar")));
        assertFalse(Files.exists(MODS.resolve("old.jar")));
        try (var q = Files.list(MODS.resolve("quarantine"))) {
            assertTrue(q.map(p -> p.getFileName().toString()).allMatch(n -> n.endsWith("Z_old.jar")));
        }
        assertTrue(Files.exists(Path.of("outside.jar")));
        assertFalse(Files.exists(PENDING));
        // The relaunch runs on its own, so the marker is polled every 50 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!Files.exists(Path.of("relaunched")) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(Files.exists(Path.of("relaunched")));
        Files.delete(Path.of("outside.jar"));
    }

    @Test
    void exitCodes() throws Exception {
        // Two arguments alone give exit code 2.
        assertEquals(2, updater("1", "pending"));
        assertEquals(0, updater("999999999", "pending", "quarantine", "false", ""));
        assertEquals(1, updater("not-a-pid", "pending", "quarantine", "false", ""));
    }

    private static int updater(String... args) throws Exception {
        // Reuses this JVM's class path so UpdaterMain and its dependencies load.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), UpdaterMain.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }
}
