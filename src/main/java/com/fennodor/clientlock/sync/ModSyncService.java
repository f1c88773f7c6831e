/*
 * Synchronizes the local mods directory with a server-side plan on a background daemon thread,
 * reporting each step through SplashStatus. The flow scans top-level jars in "mods" for id and
 * version, then POSTs that inventory to the configured URL. The reply lists downloads and
 * removals; removals of id "clientlock" are dropped. When autoApply is on, the listed jars are
 * downloaded into the pending directory and verified, and an apply.txt of REMOVE and ADD lines is
 * written. Progress climbs from 0.10–0.30 while scanning to 0.35 while contacting, 0.40–0.50 while
 * planning removals, and 0.50–0.95 while downloading. Any exception ends in ERROR status, and with
 * enforce it also requests a stop.
 */
package com.fennodor.clientlock.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fennodor.clientlock.ClientLockConfig;
import com.fennodor.clientlock.ClientLockLog;
import com.fennodor.clientlock.ClientLockRuntime;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModSyncService {

    /**
     * A shared default Gson, used only to serialize the request bodies.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private ModSyncService() {}

    /**
     * Returns at once. The daemon flag keeps this thread from holding the JVM open on exit.
     */
    public static void startSyncAsync(ClientLockConfig cfg) {
        Thread t = new Thread(() -> run(cfg), "clientlock-sync");
        t.setDaemon(true);
        t.start();
    }

    private static void run(ClientLockConfig cfg) {
        try {
            // Short delay before starting the sync.
            Thread.sleep(150);

            // Scanning must finish first, because its map is both the request payload and the
            // lookup for superseded files during staging.
            Map<String, ModJarInfo> clientById = scanClientMods(cfg);

            SplashStatus.set(SplashStatus.Phase.CONTACTING_SERVER, "Contactando servidor del modpack…", 0.35);
            JsonObject planResp = requestPlan(cfg, clientById);

            // A missing or false "ok" aborts into the generic catch as a sync error.
            boolean ok = planResp.has("ok") && planResp.get("ok").getAsBoolean();
            if (!ok) throw new RuntimeException("Plan response not ok");

            JsonObject plan = planResp.getAsJsonObject("plan");
            // Gson returns null for an absent array, and the emptiness checks below treat null the
            // same as empty.
            JsonArray download = plan.getAsJsonArray("download");
            JsonArray remove = plan.getAsJsonArray("remove");

            if ((download == null || download.size() == 0) && (remove == null || remove.size() == 0)) {
                SplashStatus.set(SplashStatus.Phase.IN_SYNC, "Modpack sincronizado.", 1.0);
                return;
            }

            // Safety: never allow this bootstrap mod to be removed automatically.
            if (remove != null && remove.size() > 0) {
                // Entries without an id become "" and are kept. Only an exact "clientlock" id is
                // dropped.
                JsonArray filtered = new JsonArray();
                for (JsonElement el : remove) {
                    JsonObject o = el.getAsJsonObject();
                    String id = o.has("id") ? o.get("id").getAsString() : "";
                    if ("clientlock".equals(id)) continue;
                    filtered.add(o);
                }
                remove = filtered;
            }

            // If after filtering there is nothing left, treat as in-sync.
            if ((download == null || download.size() == 0) && (remove == null || remove.size() == 0)) {
                SplashStatus.set(SplashStatus.Phase.IN_SYNC, "Modpack sincronizado.", 1.0);
                return;
            }

            // When autoApply is off, nothing is downloaded, but the status still moves on to
            // RESTART_REQUIRED below.
            if (cfg.sync().autoApply()) {
                // false: nothing was staged and stageChanges has reported the modpack in sync.
                if (!stageChanges(cfg, clientById, download, remove)) return;
            }

            // This line is reached both after successful staging and when autoApply is off.
            SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Se requieren cambios de mods. Reinicio obligatorio.", 1.0);

            if (cfg.sync().autoApply() && cfg.sync().applyAfterExit()) {
                // Apply the staged changes once the game has exited.
                SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Aplicando cambios al cerrar…", 1.0);
                // The updater is spawned only when changes were staged and applyAfterExit is set.
                UpdaterSpawner.spawnAfterExit(cfg);
            }

            if (cfg.sync().enforce()) {
                ClientLockRuntime.requestStop("Modpack sync required");
            }

        } catch (InterruptedException e) {
            // Interrupted: stop silently.
        } catch (Exception e) {
            ClientLockLog.LOGGER.warn("Sync failed", e);
            SplashStatus.set(SplashStatus.Phase.ERROR, "Fallo de sincronización. Revisa logs.", 1.0);
            if (cfg.sync().enforce()) {
                ClientLockRuntime.requestStop("Sync failed");
            }
        }
    }

    // ---------------- Scan ----------------

    private static Map<String, ModJarInfo> scanClientMods(ClientLockConfig cfg) throws Exception {
        // Scan progress runs from 0.10 up to 0.30.
        SplashStatus.set(SplashStatus.Phase.SCANNING_LOCAL, "Escaneando mods locales…", 0.10);

        Path modsDir = Path.of("mods");
        // A relative "mods" path resolves against the working directory. Without that directory
        // the server receives an empty inventory.
        if (!Files.isDirectory(modsDir)) return Map.of();

        Map<String, ModJarInfo> byId = new HashMap<>();

        List<Path> jars = new ArrayList<>();
        // The glob matches only top-level .jar files; subdirectories are not searched.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path p : ds) jars.add(p);
        }

        int total = Math.max(1, jars.size());
        int idx = 0;

        for (Path jar : jars) {
            ++idx;
            String jarPath = jar.toAbsolutePath().toString();
            Optional<FabricModJsonReader.FabricMod> fm = FabricModJsonReader.readPrimary(jarPath);
            // Jars without readable metadata are skipped but still counted in idx and total.
            if (fm.isEmpty()) continue;

            String id = fm.get().id();
            String version = fm.get().version();
            String file = jar.getFileName().toString();

            // When hashing is disabled the digest is "", which requestPlan leaves out of the
            // request.
            String sha = cfg.sync().sendSha256() ? sha256(jar) : "";

            // If two jars share an id, the later one in directory iteration order overwrites the
            // earlier, and that order is unspecified.
            byId.put(id, new ModJarInfo(id, version, file, sha));

            // With 4 jars, the second gives 0.10 + 0.20 × 0.5 = 0.20, and the last reaches 0.30.
            SplashStatus.set(SplashStatus.Phase.SCANNING_LOCAL, "Escaneando mods… (" + idx + "/" + total + ")",
                    0.10 + 0.20 * ((double) idx / total));
        }

        return byId;
    }

    // ---------------- Server Plan ----------------

    private static JsonObject requestPlan(ClientLockConfig cfg, Map<String, ModJarInfo> clientById) throws Exception {
        JsonObject root = new JsonObject();
        // The request body is {"op":"plan","clientModsById":{id:{version,file,sha256?}}}.
        root.addProperty("op", "plan");

        JsonObject map = new JsonObject();
        for (ModJarInfo m : clientById.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("version", m.version());
            o.addProperty("file", m.fileName());
            if (m.sha256() != null && !m.sha256().isBlank()) {
                o.addProperty("sha256", m.sha256());
            }
            map.add(m.id(), o);
        }
        root.add("clientModsById", map);

        String body = GSON.toJson(root);

        // The connection times out after 8 s, and the whole request after 20 s.
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(cfg.api().modsInventoryUrl()))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status other than 200 throws before the body is parsed.
        if (resp.statusCode() != 200) throw new RuntimeException("Plan HTTP " + resp.statusCode());

        JsonElement el = JsonParser.parseString(resp.body());
        if (!el.isJsonObject()) throw new RuntimeException("Invalid JSON plan");
        return el.getAsJsonObject();
    }

    // ---------------- Download & stage ----------------

    private static boolean stageChanges(ClientLockConfig cfg, Map<String, ModJarInfo> clientById, JsonArray download, JsonArray remove) throws Exception {
        Path modsDir = Path.of("mods");
        // The pending directory lives inside mods. createDirectories makes both it and its
        // downloads subfolder.
        Path pendingDir = modsDir.resolve(cfg.sync().pendingDir());
        Path downloadsDir = pendingDir.resolve("downloads");

        Files.createDirectories(downloadsDir);

        List<String> quarantineFiles = new ArrayList<>();
        List<JsonObject> addEntries = new ArrayList<>();

        int dTotal = (download != null) ? download.size() : 0;
        int rTotal = (remove != null) ? remove.size() : 0;
        // This count is shared by both lists but only drives the removal progress. For example,
        // with 2 removals and 3 downloads, finishing the removals shows 0.40 + 0.10 × 2/5 = 0.44.
        int totalSteps = Math.max(1, dTotal + rTotal);
        int done = 0;

        // Collect client files to remove
        if (remove != null) {
            for (JsonElement el : remove) {
                JsonObject o = el.getAsJsonObject();
                String id = o.has("id") ? o.get("id").getAsString() : "";
                JsonObject client = (o.has("client") && o.get("client").isJsonObject()) ? o.getAsJsonObject("client") : null;
                // A removal without client.file queues nothing but still advances progress.
                String file = (client != null && client.has("file")) ? client.get("file").getAsString() : "";
                if (!file.isBlank()) {
                    // Keep server-provided file names inside the mods directory.
                    if (!isInside(modsDir, file)) {
                        throw new RuntimeException("Invalid file name " + file);
                    }
                    quarantineFiles.add(file);
                }
                done++;
                SplashStatus.set(SplashStatus.Phase.DOWNLOADING, "Planificando limpieza de mods…", 0.40 + 0.10 * ((double) done / totalSteps));
            }
        }

        // Download add/update
        if (download != null) {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .build();

            for (int i = 0; i < download.size(); ++i) {
                JsonObject o = download.get(i).getAsJsonObject();
                String id = o.has("id") ? o.get("id").getAsString() : "";
                String reason = o.has("reason") ? o.get("reason").getAsString() : "";

                JsonObject target = o.getAsJsonObject("target");
                // An entry without a target is skipped and adds no ADD line.
                if (target == null) continue;

                // A missing target.file throws here.
                String file = target.get("file").getAsString();
                String sha = target.has("sha256") ? target.get("sha256").getAsString() : "";
                // A size of 0 means the size is not checked in downloadJar.
                long size = target.has("size") ? target.get("size").getAsLong() : 0;

                // Safety: forbid self-update unless allowed.
                if ("clientlock".equals(id) && !cfg.sync().allowSelfUpdate()) {
                    throw new RuntimeException("Self update required but allow_self_update=false");
                }

                ModJarInfo cur = clientById.get(id);
                // An installed jar of the same id under a different name is queued for REMOVE. If
                // the name is the same, it is left for the ADD to replace.
                if (cur != null && cur.fileName() != null && !cur.fileName().isBlank() && !cur.fileName().equals(file)) {
                    quarantineFiles.add(cur.fileName());
                }

                SplashStatus.set(SplashStatus.Phase.DOWNLOADING,
                        "Descargando " + id + " (" + (i + 1) + "/" + dTotal + ")…",
                        0.50 + 0.45 * ((double) i / Math.max(1, dTotal)));

                // Keep server-provided file names inside the downloads directory.
                if (!isInside(downloadsDir, file)) {
                    throw new RuntimeException("Invalid file name " + file);
                }
                // The normalized target is checked again against the normalized downloads
                // directory before any write.
                Path out = downloadsDir.resolve(file).normalize();
                if (!out.startsWith(downloadsDir.normalize())) {
                    throw new RuntimeException("Invalid file name " + file);
                }
                // A failed request or verification throws out of stageChanges, so apply.txt is not
                // written on this run.
                downloadJar(cfg, http, file, out, sha, size);

                JsonObject add = new JsonObject();
                add.addProperty("file", file);
                add.addProperty("id", id);
                add.addProperty("reason", reason);
                addEntries.add(add);

                done++;
            }
        }

        // dedupe
        LinkedHashSet<String> qset = new LinkedHashSet<>(quarantineFiles);
        boolean hasOps = !qset.isEmpty() || !addEntries.isEmpty();

        // Apply file read by the updater.
        Path applyTxt = pendingDir.resolve("apply.txt");

        if (!hasOps) {
            // Nothing to apply → also remove any stale apply.txt.
            try { Files.deleteIfExists(applyTxt); } catch (Exception ignored) {}
            // Remove any leftover apply.json.
            try { Files.deleteIfExists(pendingDir.resolve("apply.json")); } catch (Exception ignored) {}
            SplashStatus.set(SplashStatus.Phase.IN_SYNC, "Modpack sincronizado.", 1.0);
            // Returning false tells run to skip RESTART_REQUIRED, leaving IN_SYNC shown.
            return false;
        }

        // Write apply.txt for the updater (one operation per line).
        List<String> applyLines = new ArrayList<>();
        // The header starts with "#" and carries an ISO-8601 instant.
        applyLines.add("# clientlock apply file (generated " + Instant.now() + ")");
        // Every REMOVE line precedes every ADD line, for example "REMOVE|old-1.0.jar" then
        // "ADD|new-1.1.jar".
        for (String f : qset) applyLines.add("REMOVE|" + f);
        for (JsonObject o : addEntries) {
            if (o.has("file")) applyLines.add("ADD|" + o.get("file").getAsString());
        }

        // Any previous apply.txt is overwritten rather than appended to.
        Files.write(applyTxt, applyLines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        // Remove any leftover apply.json.
        try { Files.deleteIfExists(pendingDir.resolve("apply.json")); } catch (Exception ignored) {}

        // run sets a new RESTART_REQUIRED message right after this returns true.
        SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Descargas completas. Reinicio requerido.", 1.0);
        return true;
    }

    /**
     * Requests one file with {"op":"download","file":...} from the same URL as the plan, allowing
     * 60 s, and streams the body to out.
     */
    private static void downloadJar(ClientLockConfig cfg, HttpClient http, String file, Path out, String expectedSha256, long expectedSize) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("op", "download");
        root.addProperty("file", file);
        String body = GSON.toJson(root);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(cfg.api().modsInventoryUrl()))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // The status is checked inside the try, so the body stream is closed even on failure.
        try (InputStream in = resp.body()) {
            if (resp.statusCode() != 200) throw new RuntimeException("Download HTTP " + resp.statusCode() + " for " + file);
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING overwrites a same-named jar left by an earlier run.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }

        // Basic verification
        if (expectedSize > 0) {
            long s = Files.size(out);
            if (s != expectedSize) throw new RuntimeException("Size mismatch for " + file);
        }
        // The hash is compared case-insensitively against sha256's lowercase hex output.
        if (expectedSha256 != null && !expectedSha256.isBlank()) {
            String got = sha256(out);
            if (!expectedSha256.equalsIgnoreCase(got)) throw new RuntimeException("SHA256 mismatch for " + file);
        }
    }

    private static boolean isInside(Path base, String file) {
        // CR and LF are rejected because names become single lines in apply.txt.
        if (file.indexOf('\n') >= 0 || file.indexOf('\r') >= 0) return false;
        Path b = base.normalize();
        Path p = b.resolve(file).normalize();
        // With base "mods", "../x.jar" normalizes outside it and fails, "sub/../a.jar" passes, and
        // "." equals the base and fails.
        return p.startsWith(b) && !p.equals(b);
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            int r;
            // The file is hashed in 8 KB chunks, so large jars are never fully loaded into memory.
            while ((r = in.read(buf)) >= 0) {
                if (r > 0) md.update(buf, 0, r);
            }
        }
        byte[] dig = md.digest();
        StringBuilder sb = new StringBuilder(dig.length * 2);
        // %02x prints a negative byte as unsigned, so -1 becomes "ff", giving 64 lowercase hex
        // characters.
        for (byte b : dig) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
