/*
 * Runs the built mod in a separate game process set to apply sync changes after exit, then checks
 * what happens once that process has ended. A local backend serves the mod jar and one extra mod,
 * while the game directory starts with an old mod that the server's plan should drop. The game
 * must stop on its own and leave a byte-identical copy of the mod jar in config/ as the updater.
 * The updater then moves the files and runs the relaunch command, with the game directory as its
 * working directory.
 */
package com.fennodor.clientlock;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModpackBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sync with apply_after_exit: the game stops itself and the updater, started from a copy of the mod jar, applies. */
class ApplyAfterExitIT {
    @Test
    void updaterAppliesOnceTheGameHasExitedThenRelaunches(@TempDir Path tmp) throws Exception {
        // served/ holds only the mod jar and extra-1.jar, so the plan adds extra-1.jar and removes
        // old-1.jar.
        Path served = Files.createDirectories(tmp.resolve("served"));
        Path modJar = Path.of(System.getProperty("modJar"));
        Files.copy(modJar, served.resolve(modJar.getFileName()));
        TestFiles.modJar(served.resolve("extra-1.jar"), "extra", "1");
        Path dir = tmp.resolve("game");
        TestFiles.modJar(dir.resolve("mods/old-1.jar"), "old", "1");
        // Port 0 lets the OS pick a free port, which the config then reads back through
        // getAddress.
        HttpServer backend = ModpackBackend.start(0, served);
        try (Game game = Game.start(dir, "[api]\nurl = \"http://127.0.0.1:" + backend.getAddress().getPort() + "/\"\n"
                + "[server]\nhost = \"127.0.0.1\"\nport = 1\n[sync]\napply_after_exit = true\nrelaunch_enabled = true\n"
                + "relaunch_command = \"echo relaunched > relaunched.txt\"\n")) {
            // Nothing is typed into the game, so this returns only if the process exits by itself
            // within 60 s; otherwise the assertion inside awaitExit fails.
            String out = game.awaitExit(60_000);
            assertTrue(out.contains("Spawned updater process"), out);
            assertTrue(out.contains("text \"Cerrando Minecraft en 1s para aplicar el modpack…\""), out);
            assertArrayEquals(Files.readAllBytes(modJar), Files.readAllBytes(dir.resolve("config/clientlock_updater.jar")));
        } finally {
            backend.stop(0);
        }
        // The updater keeps running after the game has exited, so the test polls for up to 30 s
        // for the relaunch marker; if the marker never appears, readString throws.
        long end = System.currentTimeMillis() + 30_000;
        while (!Files.exists(dir.resolve("relaunched.txt")) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("relaunched", Files.readString(dir.resolve("relaunched.txt")).trim());
        assertTrue(Files.exists(dir.resolve("mods/extra-1.jar")));
        assertFalse(Files.exists(dir.resolve("mods/old-1.jar")));
        // Quarantined names carry a prefix before "_old-1.jar", so only the suffix is checked;
        // allMatch on an empty listing is also true.
        try (Stream<Path> q = Files.list(dir.resolve("mods/.clientlock_quarantine"))) {
            assertTrue(q.allMatch(p -> p.getFileName().toString().endsWith("_old-1.jar")));
        }
        assertFalse(Files.exists(dir.resolve("mods/.clientlock_pending")));
    }
}
