// Stand-in for the modpack's HTTP backend (mods_inventory.php and motd.json; not to be had here): compiled for the
// build and tests only, never part of the mod jar. Answers from the jars and the motd.json in one folder.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Usage: ModpackBackend &lt;port&gt; &lt;folder&gt;. Listens on 127.0.0.1 and answers
 * POST mods_inventory.php (op plan or download) and GET motd.json.
 */
public final class ModpackBackend {
    private final Path folder;

    private ModpackBackend(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("[backend] Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ModpackBackend(folder)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/motd.json") && ex.getRequestMethod().equals("GET")) {
                Path motd = folder.resolve("motd.json");
                if (Files.isRegularFile(motd)) send(ex, 200, Files.readAllBytes(motd));
                else send(ex, 404, new byte[0]);
                return;
            }
            if (!path.endsWith("/mods_inventory.php") || !ex.getRequestMethod().equals("POST")) {
                send(ex, 404, new byte[0]);
                return;
            }
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> served = servedMods();
            String op = req.has("op") ? req.get("op").getAsString() : "";
            if (op.equals("plan")) {
                send(ex, 200, plan(served, req.getAsJsonObject("clientModsById")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (op.equals("download")) {
                String file = req.has("file") ? req.get("file").getAsString() : "";
                boolean known = served.values().stream().anyMatch(m -> m.get("file").getAsString().equals(file));
                send(ex, known ? 200 : 404, known ? Files.readAllBytes(folder.resolve(file)) : new byte[0]);
            } else {
                send(ex, 400, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A download for each served mod that the client lacks or holds in another version; a removal for each client
     * mod that is not served.
     */
    private static JsonObject plan(Map<String, JsonObject> served, JsonObject client) {
        JsonArray download = new JsonArray();
        for (Map.Entry<String, JsonObject> mod : served.entrySet()) {
            JsonObject held = client.has(mod.getKey()) ? client.getAsJsonObject(mod.getKey()) : null;
            if (held != null && held.get("version").getAsString().equals(mod.getValue().get("version").getAsString())) continue;
            JsonObject target = new JsonObject();
            target.add("file", mod.getValue().get("file"));
            target.add("sha256", mod.getValue().get("sha256"));
            target.add("size", mod.getValue().get("size"));
            JsonObject entry = new JsonObject();
            entry.addProperty("id", mod.getKey());
            entry.addProperty("reason", held == null ? "missing" : "version");
            entry.add("target", target);
            download.add(entry);
        }
        JsonArray remove = new JsonArray();
        for (Map.Entry<String, JsonElement> held : client.entrySet()) {
            if (served.containsKey(held.getKey())) continue;
            JsonObject clientFile = new JsonObject();
            clientFile.add("file", held.getValue().getAsJsonObject().get("file"));
            JsonObject entry = new JsonObject();
            entry.addProperty("id", held.getKey());
            entry.add("client", clientFile);
            remove.add(entry);
        }
        JsonObject plan = new JsonObject();
        plan.add("download", download);
        plan.add("remove", remove);
        JsonObject resp = new JsonObject();
        resp.addProperty("ok", true);
        resp.add("plan", plan);
        return resp;
    }

    /** The folder's jars by mod id, each with its file, version, size and sha256. */
    private Map<String, JsonObject> servedMods() throws Exception {
        Map<String, JsonObject> mods = new HashMap<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) {
                JsonObject meta = Launcher.modJson(jar);
                if (meta == null) continue;
                byte[] bytes = Files.readAllBytes(jar);
                JsonObject mod = new JsonObject();
                mod.addProperty("file", jar.getFileName().toString());
                mod.addProperty("version", meta.get("version").getAsString());
                mod.addProperty("size", bytes.length);
                mod.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
                mods.put(meta.get("id").getAsString(), mod);
            }
        }
        return mods;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
