/*
 * Helpers for tests that use the working directory as the game directory. They clear config/ and
 * mods/, write UTF-8 files and create missing parent directories. They build minimal mod jars from
 * an id and a version, and poll SplashStatus until a condition holds or time runs out.
 */
package com.fennodor.clientlock;

import com.fennodor.clientlock.sync.SplashStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: game directories, config files, mod jars and waiting on the splash status. */
public final class TestFiles {
    private TestFiles() {
    }

    /** Empties config/ and mods/ in the working directory (the tests' game directory). */
    public static void resetGameDir() throws IOException {
        for (String dir : new String[]{"config", "mods"}) {
            Path p = Path.of(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> walk = Files.walk(p)) {
                // Reverse order deletes files before their directories; config/ and mods/
                // themselves are also deleted.
                for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
    }

    public static Path write(Path file, String text) throws IOException {
        // toAbsolutePath gives a bare file name such as "x.jar" a non-null parent.
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** A jar holding only a fabric.mod.json with this id and version. */
    public static Path modJar(Path file, String id, String version) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The only entry depends on the id and version, so jars with different versions also
            // differ in size and hash.
            zip.write(("{\"id\":\"" + id + "\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static SplashStatus.Snapshot awaitStatus(Predicate<SplashStatus.Snapshot> done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.test(SplashStatus.get()) && System.currentTimeMillis() < end) Thread.sleep(20);
        return SplashStatus.get();
    }

}
