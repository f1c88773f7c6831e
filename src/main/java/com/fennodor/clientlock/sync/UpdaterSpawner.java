/*
 * Starts UpdaterMain in a separate java process so staged mod changes can be applied after this
 * JVM exits. spawnAfterExit acts only when applyAfterExit is set and apply.txt holds an ADD| or
 * REMOVE| line. It builds a classpath from the mod container's origin paths, or its root paths as
 * a fallback, and copies jar entries to config/clientlock_updater.jar. It finds java under
 * java.home and passes this process's PID, the directory names, the relaunch flag and the
 * Base64-encoded relaunch command as five arguments. It returns true only when the process has
 * started; every failure is logged and yields false.
 */
package com.fennodor.clientlock.sync;

import com.fennodor.clientlock.ClientLockConfig;
import com.fennodor.clientlock.ClientLockLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public final class UpdaterSpawner {
    private UpdaterSpawner() {
    }

    /**
     * Spawns an external updater process that will apply staged changes after this JVM exits.
     *
     * If the java executable or the classpath can't be resolved, the updater is skipped.
     */
    public static boolean spawnAfterExit(ClientLockConfig cfg) {
        if (!cfg.sync().applyAfterExit()) return false;

        // Only spawn when there is something pending
        if (!hasPendingOps(cfg)) return false;

        try {
            // Passed so the updater can wait for this JVM to exit before moving files.
            long parentPid = ProcessHandle.current().pid();

            // Best source for classpath entries: prefer getOrigin().getPaths() if available.
            List<Path> origins = FabricLoader.getInstance().getModContainer("clientlock")
                    .map(c -> {
                        try {
                            // Any Throwable, including a linkage error, becomes an empty list so
                            // the root-path fallback below is tried.
                            return c.getOrigin().getPaths();
                        } catch (Throwable t) {
                            return List.<Path>of();
                        }
                    })
                    .orElse(List.of());

            // Fallback: root paths
            List<Path> roots = origins;
            if (roots.isEmpty()) {
                roots = FabricLoader.getInstance().getModContainer("clientlock")
                        .flatMap(c -> {
                            try {
                                return Optional.of(c.getRootPaths());
                            } catch (Throwable t) {
                                return Optional.empty();
                            }
                        })
                        .orElse(List.of());
            }

            if (roots.isEmpty()) {
                ClientLockLog.LOGGER.warn("Could not resolve clientlock origin/root paths; cannot spawn updater.");
                return false;
            }

            // Build classpath from roots
            List<String> classpathEntries = new ArrayList<>();
            for (Path p : roots) {
                if (p == null) continue;
                Path cp = p.toAbsolutePath();
                // The updater moves and replaces files in mods, so it runs from a copy of the jar
                // whose classes stay readable even if the mod's own jar is quarantined or
                // replaced.
                if (Files.isRegularFile(cp) && cp.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    // Run the updater from a copy of our own jar placed in config
                    Path tmp = getUpdaterJarTarget();
                    Files.createDirectories(tmp.getParent());
                    Files.copy(cp, tmp, StandardCopyOption.REPLACE_EXISTING);
                    classpathEntries.add(tmp.toString());
                } else {
                    // Non-jar entries are passed through as-is
                    classpathEntries.add(cp.toString());
                }
            }

            if (classpathEntries.isEmpty()) {
                ClientLockLog.LOGGER.warn("Empty updater classpath; cannot spawn updater.");
                return false;
            }

            // The platform separator, ";" on Windows and ":" elsewhere, joins the entries into one
            // -cp value.
            String cpSep = System.getProperty("path.separator");
            String classpath = String.join(cpSep, classpathEntries);

            // Resolve java executable
            String javaExe = resolveJavaExecutable();
            if (javaExe == null) {
                ClientLockLog.LOGGER.warn("Could not resolve java executable; cannot spawn updater.");
                return false;
            }

            String relaunchCmd = cfg.sync().relaunchCommand() == null ? "" : cfg.sync().relaunchCommand();
            // A null command becomes an empty string here, which UpdaterMain decodes to empty and
            // so never relaunches.
            String relaunchB64 = Base64.getEncoder().encodeToString(relaunchCmd.getBytes(StandardCharsets.UTF_8));

            List<String> cmd = new ArrayList<>();
            cmd.add(javaExe);
            cmd.add("-cp");
            cmd.add(classpath);
            // The class name has to match UpdaterMain exactly, and the five arguments that follow
            // have to keep the order its main reads at indices 0 to 4.
            cmd.add("com.fennodor.clientlock.sync.UpdaterMain");
            cmd.add(Long.toString(parentPid));
            cmd.add(cfg.sync().pendingDir());
            cmd.add(cfg.sync().quarantineDir());
            cmd.add(Boolean.toString(cfg.sync().relaunchEnabled()));
            cmd.add(relaunchB64);

            // The child gets this JVM's working directory, which its relative mods path relies on,
            // and shares the console through inheritIO.
            ProcessBuilder pb = new ProcessBuilder(cmd)
                    .directory(Path.of(".").toFile())
                    .inheritIO();
            pb.start();

            ClientLockLog.LOGGER.info("Spawned updater process (applyAfterExit).");
            return true;
        } catch (Exception e) {
            ClientLockLog.LOGGER.warn("Failed spawning updater process", e);
            return false;
        }
    }

    private static Path getUpdaterJarTarget() {
        return Path.of("config").resolve("clientlock_updater.jar");
    }

    /**
     * Only apply.txt is checked, with case-sensitive prefixes; a read error counts as nothing
     * pending, so no updater is started.
     */
    private static boolean hasPendingOps(ClientLockConfig cfg) {
        try {
            Path apply = Path.of("mods").resolve(cfg.sync().pendingDir()).resolve("apply.txt");
            if (!Files.isRegularFile(apply)) return false;
            for (String line : Files.readAllLines(apply, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("ADD|") || t.startsWith("REMOVE|")) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static String resolveJavaExecutable() {
        // Prefer java.home/bin/java(.exe). If not present, return null (do not use PATH guess).
        String javaHome = System.getProperty("java.home");
        // Returning null makes spawnAfterExit give up instead of relying on a java found on PATH.
        if (javaHome == null || javaHome.isBlank()) return null;
        boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        Path bin = Path.of(javaHome, "bin");
        Path javaExePath = bin.resolve(win ? "java.exe" : "java");
        if (Files.exists(javaExePath)) return javaExePath.toAbsolutePath().toString();
        // Some layouts may have javaw on Windows
        Path javaw = bin.resolve(win ? "javaw.exe" : "java");
        if (Files.exists(javaw)) return javaw.toAbsolutePath().toString();
        return null;
    }
}
