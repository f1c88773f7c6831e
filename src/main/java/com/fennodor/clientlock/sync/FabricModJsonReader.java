/*
 * Opens a jar as a zip and reads its top-level fabric.mod.json entry as UTF-8 JSON, returning id,
 * version and name. The entry must be a JSON object with string-convertible id and version, and a
 * missing name falls back to the id. A missing entry, malformed JSON or any I/O error all yield
 * Optional.empty(), so callers cannot tell these cases apart.
 */
package com.fennodor.clientlock.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts basic metadata from a mod jar's fabric.mod.json.
 */
public final class FabricModJsonReader {
    private FabricModJsonReader() {}

    public record FabricMod(String id, String version, String name) {}

    public static Optional<FabricMod> readPrimary(String jarPath) {
        try (ZipFile zf = new ZipFile(jarPath)) {
            ZipEntry e = zf.getEntry("fabric.mod.json");
            if (e == null) return Optional.empty();
            try (InputStream in = zf.getInputStream(e)) {
                // The whole entry is read into memory before parsing.
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JsonElement root = JsonParser.parseString(json);
                if (!root.isJsonObject()) return Optional.empty();
                JsonObject o = root.getAsJsonObject();
                String id = getString(o, "id");
                String version = getString(o, "version");
                String name = getString(o, "name");
                // Both id and version are required; name is optional and copies the id when
                // absent.
                if (id == null || version == null) return Optional.empty();
                if (name == null) name = id;
                return Optional.of(new FabricMod(id, version, name));
            }
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns null for an absent key, an object, an array or JSON null. Other primitives are
     * stringified, so "version": 1 yields "1".
     */
    private static String getString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsString();
        } catch (Exception ex) {
            return null;
        }
    }
}
