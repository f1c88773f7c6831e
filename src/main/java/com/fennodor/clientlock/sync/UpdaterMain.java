/*
 * Runs as its own JVM after the game exits and applies apply.txt from the pending directory to the
 * mods directory. main waits for the parent PID to disappear, parses the file into Op entries in
 * file order, and makes two passes over them: every REMOVE is quarantined before any ADD is
 * installed. It then deletes the marker, prunes empty staging directories and may start a relaunch
 * command through the system shell. Exit status is 0 for success or nothing to do, 1 for any
 * thrown failure and 2 for missing arguments.
 */
package com.fennodor.clientlock.sync;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * External updater process.
 *
 * IMPORTANT: this class must not depend on Minecraft classes.
 *
 * Args:
 *  0 parentPid (long)
 *  1 pendingDirName (string)
 *  2 quarantineDirName (string)
 *  3 relaunchEnabled (boolean)
 *  4 relaunchCommandB64 (string)
 */
public final class UpdaterMain {
    private UpdaterMain() {
    }

    public static void main(String[] args) {
        try {
            // Exit code 2 keeps bad usage apart from exit code 1, which the catch below uses for
            // every other failure.
            if (args.length < 5) {
                System.err.println("Usage: UpdaterMain <parentPid> <pendingDirName> <quarantineDirName> <relaunchEnabled> <relaunchCommandB64>");
                System.exit(2);
            }

            long parentPid = Long.parseLong(args[0]);
            String pendingDirName = args[1];
            String quarantineDirName = args[2];
            // Any text other than "true" in any letter case gives false.
            boolean relaunchEnabled = Boolean.parseBoolean(args[3]);
            // The command arrives Base64-encoded so spaces and quotes survive as one argument;
            // undecodable input becomes an empty string, which disables relaunch below.
            String relaunchCmd = decodeB64(args[4]);

            // The working directory is the one the spawner set, so mods resolves to the game's
            // mods directory.
            Path cwd = Path.of(".").toAbsolutePath().normalize();
            Path modsDir = cwd.resolve("mods");
            Path pendingDir = modsDir.resolve(pendingDirName);
            Path downloads = pendingDir.resolve("downloads");
            Path applyFile = pendingDir.resolve("apply.txt");
            Path quarantineDir = modsDir.resolve(quarantineDirName);

            // Polls every 200 ms for up to 120 seconds, then carries on even if the game process
            // is still alive.
            waitForPid(parentPid, 120);

            // Only the line format is read here; apply.json is not handled by this process.
            if (!Files.exists(applyFile)) {
                System.out.println("[clientlock-updater] No apply.txt present; nothing to do.");
                System.exit(0);
            }

            Files.createDirectories(quarantineDir);

            List<Op> ops = parseApplyFile(applyFile);
            if (ops.isEmpty()) {
                System.out.println("[clientlock-updater] apply.txt empty; nothing to do.");
                safeDelete(applyFile);
                System.exit(0);
            }

            System.out.println("[clientlock-updater] Applying " + ops.size() + " operations...");

            // 1) Quarantine removals first
            for (Op op : ops) {
                if (op.kind == Kind.REMOVE) {
                    Path target = modsDir.resolve(op.file);
                    if (!isWithin(modsDir, target)) {
                        System.out.println("[clientlock-updater] Ignoring removal outside mods directory: " + op.file);
                        continue;
                    }
                    quarantine(target, quarantineDir);
                    // Each completed removal and installation is followed by a 2-second pause; 3
                    // removals and 2 additions add about 10 seconds, while entries skipped through
                    // continue do not pause.
                    sleepMs(2000);
                }
            }

            // 2) Install adds
            for (Op op : ops) {
                if (op.kind == Kind.ADD) {
                    Path src = downloads.resolve(op.file);
                    Path dst = modsDir.resolve(op.file);
                    if (!isWithin(downloads, src) || !isWithin(modsDir, dst)) {
                        System.out.println("[clientlock-updater] Ignoring addition outside mods directory: " + op.file);
                        continue;
                    }
                    // A missing staged file is skipped before the existing destination is touched,
                    // so that file stays installed.
                    if (!Files.exists(src)) {
                        System.out.println("[clientlock-updater] Missing staged file: " + src);
                        continue;
                    }
                    if (Files.exists(dst)) {
                        // quarantine logs its own errors instead of throwing, so the move below
                        // runs even if that step failed.
                        quarantine(dst, quarantineDir);
                    }
                    moveReplace(src, dst);
                    System.out.println("[clientlock-updater] Installed: " + op.file);
                    sleepMs(2000);
                }
            }

            // 3) Cleanup
            safeDelete(applyFile);
            try {
                // downloads is checked first so that, once it is removed, the pending directory
                // can itself be empty and removed.
                if (Files.isDirectory(downloads) && isDirEmpty(downloads)) {
                    Files.deleteIfExists(downloads);
                }
                if (Files.isDirectory(pendingDir) && isDirEmpty(pendingDir)) {
                    Files.deleteIfExists(pendingDir);
                }
            } catch (Exception ignored) {
            }

            System.out.println("[clientlock-updater] Done.");

            // 4) Relaunch (optional)
            if (relaunchEnabled && relaunchCmd != null && !relaunchCmd.isBlank()) {
                System.out.println("[clientlock-updater] Relaunch: " + relaunchCmd);
                relaunch(relaunchCmd);
            }

            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * ProcessHandle.of is empty once no process with that PID exists, which ends the wait early.
     */
    private static void waitForPid(long pid, int timeoutSeconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (System.nanoTime() < deadline) {
            if (ProcessHandle.of(pid).isEmpty()) return;
            Thread.sleep(200);
        }
        System.out.println("[clientlock-updater] Warning: parent PID still alive after timeout; continuing anyway.");
    }

    private static String decodeB64(String b64) {
        if (b64 == null || b64.isBlank()) return "";
        try {
            return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The whole string goes to the shell so it can carry arguments and shell syntax; an os.name
     * containing "win" selects cmd.exe. The child is not awaited, and main exits right after
     * starting it.
     */
    private static void relaunch(String cmd) {
        try {
            boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            ProcessBuilder pb;
            if (win) {
                pb = new ProcessBuilder("cmd.exe", "/c", cmd);
            } else {
                pb = new ProcessBuilder("sh", "-c", cmd);
            }
            pb.inheritIO();
            pb.start();
        } catch (Exception e) {
            System.out.println("[clientlock-updater] Relaunch failed: " + e.getMessage());
        }
    }

    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Errors are logged rather than thrown, so one failed quarantine does not stop the remaining
     * operations.
     */
    private static void quarantine(Path target, Path quarantineDir) {
        try {
            if (!Files.exists(target)) return;
            String name = target.getFileName().toString();
            String stamp = Instant.now().toString().replace(':', '-');
            Path dst = quarantineDir.resolve(stamp + "_" + name);
            moveReplace(target, dst);
            System.out.println("[clientlock-updater] Quarantined: " + name);
        } catch (Exception e) {
            System.out.println("[clientlock-updater] Could not quarantine " + target + " -> " + quarantineDir + " (" + e.getMessage() + ")");
        }
    }

    private static void moveReplace(Path src, Path dst) throws Exception {
        try {
            Files.createDirectories(dst.getParent());
        } catch (Exception ignored) {
        }
        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean isWithin(Path base, Path candidate) {
        Path b = base.toAbsolutePath().normalize();
        Path c = candidate.toAbsolutePath().normalize();
        return c.startsWith(b) && !c.equals(b);
    }

    private static void safeDelete(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (Exception ignored) {
        }
    }

    private static boolean isDirEmpty(Path dir) throws Exception {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            // One hasNext check decides emptiness; try-with-resources closes the stream so the
            // directory can be deleted afterwards.
            return !ds.iterator().hasNext();
        }
    }

    private enum Kind {
        ADD,
        REMOVE
    }

    private static final class Op {
        final Kind kind;
        final String file;

        Op(Kind kind, String file) {
            this.kind = kind;
            this.file = file;
        }
    }

    /**
     * Same KEY|file rules as the in-game parser: trimmed, case-insensitive key, '#' comment lines
     * and malformed or unknown lines skipped; duplicates are kept and applied twice.
     */
    private static List<Op> parseApplyFile(Path applyFile) throws Exception {
        List<String> lines = Files.readAllLines(applyFile, StandardCharsets.UTF_8);
        List<Op> ops = new ArrayList<>();
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;

            int idx = line.indexOf('|');
            if (idx <= 0 || idx >= line.length() - 1) continue;
            String k = line.substring(0, idx).trim().toUpperCase(Locale.ROOT);
            String f = line.substring(idx + 1).trim();
            if (f.isEmpty()) continue;

            if (k.equals("ADD")) ops.add(new Op(Kind.ADD, f));
            else if (k.equals("REMOVE")) ops.add(new Op(Kind.REMOVE, f));
        }
        return ops;
    }
}
