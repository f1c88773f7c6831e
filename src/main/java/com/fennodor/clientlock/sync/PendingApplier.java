/*
 * Applies a staged set of mod removals and additions to the mods directory from inside the running
 * game. Instructions come from apply.txt in the pending directory, or from apply.json when the
 * text file is absent, and are parsed into a ParsedApply. Every listed removal is moved into a
 * timestamped quarantine copy first. Then each staged download is moved into mods, and any file it
 * would overwrite is quarantined beforehand. Each target path passes through isWithin before it is
 * moved, progress and outcome are published through SplashStatus, and with enforcement on the
 * runtime is asked to stop so the new mod set loads on the next launch.
 */
package com.fennodor.clientlock.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fennodor.clientlock.ClientLockConfig;
import com.fennodor.clientlock.ClientLockLog;
import com.fennodor.clientlock.ClientLockRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PendingApplier {
    private static final Gson GSON = new Gson();

    private PendingApplier() {
    }

    /**
     * Applies pending modpack changes, if present.
     *
     * Supports two formats in the pending directory:
     * 1) Line-based: apply.txt (used when present)
     * 2) JSON: apply.json
     *
     * JSON fields read:
     * {
     *   "quarantine": ["old_mod.jar", ...],
     *   "add": [ {"file":"new_mod.jar"}, ... ]
     * }
     */
    public static boolean applyIfPresent(ClientLockConfig cfg) {
        // Relative paths, so mods, pending and quarantine directories all resolve against the
        // process working directory.
        Path modsDir = Path.of("mods");
        Path pendingDir = modsDir.resolve(cfg.sync().pendingDir());

        Path applyTxt = pendingDir.resolve("apply.txt");
        Path applyJson = pendingDir.resolve("apply.json");

        // With neither marker present the method returns before touching SplashStatus, so an
        // ordinary launch never shows the apply phase.
        if (!Files.exists(applyTxt) && !Files.exists(applyJson)) {
            return false;
        }

        SplashStatus.set(SplashStatus.Phase.APPLY_PENDING, "Aplicando actualizaciones del modpack…", 0.05d);

        try {
            // When both markers exist apply.txt wins and apply.json is ignored, though both are
            // deleted afterwards.
            ParsedApply apply = Files.exists(applyTxt)
                    ? parseApplyTxt(applyTxt)
                    : parseApplyJson(applyJson);

            // Markers are deleted even when empty so the same no-op file is not parsed again on
            // every launch; false signals that nothing changed.
            if (apply.removeFiles.isEmpty() && apply.addFiles.isEmpty()) {
                // Nothing meaningful -> clean and exit
                try { Files.deleteIfExists(applyTxt); } catch (Exception ignored) {}
                try { Files.deleteIfExists(applyJson); } catch (Exception ignored) {}
                return false;
            }

            Path quarantineDir = modsDir.resolve(cfg.sync().quarantineDir());
            Files.createDirectories(quarantineDir);

            // Blank entries count toward the total because both loops advance done for every
            // entry; e.g. 2 removals and 3 additions give total 5, so after the third entry
            // progress is 3/5 = 0.6.
            int total = apply.removeFiles.size() + apply.addFiles.size();
            int done = 0;

            // Quarantine first
            for (String f : apply.removeFiles) {
                if (!f.isBlank()) {
                    Path target = modsDir.resolve(f);
                    // Normalization in isWithin turns a name such as "../x.jar" into a path
                    // outside mods, which is then only logged.
                    if (isWithin(modsDir, target)) {
                        moveToQuarantine(target, quarantineDir);
                    } else {
                        ClientLockLog.LOGGER.warn("Ignoring pending removal outside mods directory: {}", f);
                    }
                }
                done++;
                SplashStatus.set(SplashStatus.Phase.APPLY_PENDING, "Retirando mods antiguos…", progress(done, total));
            }

            // Install new
            Path downloads = pendingDir.resolve("downloads");
            for (String f : apply.addFiles) {
                if (!f.isBlank()) {
                    // The same relative name is resolved under downloads and under mods, so a
                    // subdirectory in the name is kept on both sides.
                    Path srcFile = downloads.resolve(f);
                    Path dst = modsDir.resolve(f);
                    if (isWithin(downloads, srcFile) && isWithin(modsDir, dst)) {
                        // The existing file goes to quarantine first so the older copy stays
                        // recoverable; moveReplace would otherwise overwrite it in place.
                        if (Files.exists(dst)) {
                            // Preserve old file before overwrite
                            moveToQuarantine(dst, quarantineDir);
                        }
                        // If the staged file is absent, the existing destination has already been
                        // quarantined and nothing is installed under that name.
                        if (Files.exists(srcFile)) {
                            moveReplace(srcFile, dst);
                        }
                    } else {
                        ClientLockLog.LOGGER.warn("Ignoring pending addition outside mods directory: {}", f);
                    }
                }
                done++;
                SplashStatus.set(SplashStatus.Phase.APPLY_PENDING, "Instalando mods nuevos…", progress(done, total));
            }

            // Cleanup pending markers
            try { Files.deleteIfExists(applyTxt); } catch (Exception ignored) {}
            try { Files.deleteIfExists(applyJson); } catch (Exception ignored) {}

            SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Actualización aplicada. Reinicio requerido.", 1.0d);

            // Without enforce the method returns true and the game keeps running with the mod set
            // it already loaded.
            if (cfg.sync().enforce()) {
                ClientLockRuntime.requestStop("Modpack updates applied; relaunch required");
            }
            return true;
        } catch (Exception e) {
            ClientLockLog.LOGGER.warn("Failed applying pending modpack changes", e);
            SplashStatus.set(SplashStatus.Phase.ERROR, "Fallo aplicando actualizaciones. Revisa logs.", 1.0d);
            if (cfg.sync().enforce()) {
                ClientLockRuntime.requestStop("Failed applying pending changes");
            }
            return false;
        }
    }

    /**
     * Each line has the form KEY|file with a case-insensitive key; e.g. " add | foo.jar " yields
     * an addition of "foo.jar", and unknown keys are dropped.
     */
    private static ParsedApply parseApplyTxt(Path applyTxt) throws Exception {
        List<String> remove = new ArrayList<>();
        List<String> add = new ArrayList<>();
        for (String raw : Files.readAllLines(applyTxt, StandardCharsets.UTF_8)) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int idx = line.indexOf('|');
            // idx 0 means no key before the bar, and a bar as the last character means no file
            // name, e.g. "REMOVE|"; both lines are skipped.
            if (idx <= 0 || idx >= line.length() - 1) continue;
            String k = line.substring(0, idx).trim().toUpperCase(Locale.ROOT);
            String f = line.substring(idx + 1).trim();
            if (f.isEmpty()) continue;
            if (k.equals("REMOVE")) remove.add(f);
            else if (k.equals("ADD")) add.add(f);
        }
        return new ParsedApply(remove, add);
    }

    private static ParsedApply parseApplyJson(Path applyJson) throws Exception {
        String text = Files.readString(applyJson, StandardCharsets.UTF_8);
        // Gson yields null for empty input, so an empty apply.json raises the exception below and
        // is handled by applyIfPresent's catch.
        JsonObject root = GSON.fromJson(text, JsonObject.class);
        if (root == null) {
            throw new IllegalStateException("apply.json invalid");
        }

        List<String> remove = new ArrayList<>();
        if (root.has("quarantine") && root.get("quarantine").isJsonArray()) {
            JsonArray arr = root.getAsJsonArray("quarantine");
            for (int i = 0; i < arr.size(); i++) {
                // Primitive entries are taken through getAsString, so a number becomes its text
                // form; arrays and objects inside quarantine are skipped.
                if (arr.get(i).isJsonPrimitive()) {
                    remove.add(arr.get(i).getAsString());
                }
            }
        }

        List<String> add = new ArrayList<>();
        if (root.has("add") && root.get("add").isJsonArray()) {
            JsonArray arr = root.getAsJsonArray("add");
            for (int i = 0; i < arr.size(); i++) {
                // Each add entry has to be a JSON object; getAsJsonObject throws on anything else,
                // which aborts the whole apply through the outer catch.
                JsonObject o = arr.get(i).getAsJsonObject();
                if (o.has("file")) add.add(o.get("file").getAsString());
            }
        }

        return new ParsedApply(remove, add);
    }

    private static void moveToQuarantine(Path src, Path quarantineDir) throws Exception {
        if (!Files.exists(src)) return;
        String name = src.getFileName().toString();
        // Colons in the ISO-8601 instant are replaced because Windows rejects them in file names;
        // the prefix keeps repeated quarantines of the same name apart.
        String stamp = Instant.now().toString().replace(':', '-');
        Path dst = quarantineDir.resolve(stamp + "_" + name);
        moveReplace(src, dst);
    }

    private static void moveReplace(Path src, Path dst) throws Exception {
        try {
            // A failure here is ignored; the move below then throws for a missing parent.
            Files.createDirectories(dst.getParent());
        } catch (Exception ignored) {}
        try {
            // Atomic move is tried first; file systems that cannot do it, such as a move across
            // file stores, fall back to a plain replacing move.
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean isWithin(Path base, Path candidate) {
        Path b = base.toAbsolutePath().normalize();
        Path c = candidate.toAbsolutePath().normalize();
        // startsWith compares whole name elements, so "mods2/x.jar" is not inside "mods"; the
        // equality test rejects a name that resolves to the base directory itself.
        return c.startsWith(b) && !c.equals(b);
    }

    private static float progress(int done, int total) {
        // A zero total returns complete, avoiding division by zero; e.g. done 3 of total 4 gives
        // 0.75.
        if (total <= 0) return 1f;
        return Math.min(1f, Math.max(0f, (float) done / total));
    }

    private record ParsedApply(List<String> removeFiles, List<String> addFiles) {
    }
}
