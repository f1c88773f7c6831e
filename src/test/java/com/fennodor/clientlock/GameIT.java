/*
 * Runs the game with the mod three times inside @BeforeAll: online, offline with a restart
 * required, and offline with a maintenance notice. Each run's console output is stored in a static
 * field. The @Test methods only inspect those strings, so they depend on play() having finished
 * and never start a game themselves. All runs share one backend and one status server. The two
 * offline runs point at a port known to be closed, and Game.lastFrame picks frames by heading and
 * text.
 */
package com.fennodor.clientlock;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModpackBackend;
import standin.StatusServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod in the stand-in game, with the real mixins applied. Three runs: in step with the server online;
 * a restart required with the server offline; offline with a maintenance notice.
 */
class GameIT {
    /**
     * The heading printed for title-screen frames.
     */
    private static final String TITLE = "Menú principal";

    /**
     * Static, so the one directory lasts across all tests and is available to the static play().
     */
    @TempDir
    static Path tmp;
    private static HttpServer backend;
    private static ServerSocket status;
    private static String online;
    private static String offline;
    private static String maintenance;

    @BeforeAll
    static void play() throws Exception {
        Path served = tmp.resolve("served");
        Files.createDirectories(served);
        Files.copy(Path.of(System.getProperty("modJar")), served.resolve("clientlock.jar"));
        backend = ModpackBackend.start(0, served);
        status = StatusServer.start(0, "Bienvenidos a Northwind");
        // The socket is bound and closed at once, so nothing listens on this port afterwards and
        // the status check there is expected to fail, giving the offline runs.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }

        // The loading color set here is checked later both in the overlay frame and in the config
        // file, which must not be overwritten.
        try (Game game = Game.start(tmp.resolve("online"), config(status.getLocalPort()) + "[ui]\nloading_color = \"#FF00AA00\"\n")) {
            game.await("Servidor: ONLINE", 20_000);
            // Each await confirms the previous input took effect before the next line is typed;
            // the last two lines rely on the exit wait instead.
            game.type("Jugar");
            game.await("[game] Connecting", 5_000);
            game.type("Opciones");
            game.await("[frame] Opciones", 5_000);
            game.type("Hecho");
            game.type("Cerrar Minecraft");
            online = game.awaitExit(10_000);
        }

        // Adding a jar to served/ after the first run makes the server's plan differ from the next
        // game's mods, so a restart is required.
        TestFiles.modJar(served.resolve("extra.jar"), "extra", "1");
        try (Game game = Game.start(tmp.resolve("offline"), config(closedPort)
                + "[ui]\nbackground = \"clientlock:textures/gui/custom.png\"\n[sync]\nenforce = false\nauto_apply = false\n")) {
            game.await("Servidor sin conexión", 20_000);
            game.await("text \"Se requieren cambios de mods. Reinicio obligatorio.\" 167,175", 20_000);
            game.type("Cerrar Minecraft");
            offline = game.awaitExit(10_000);
        }

        // Two maintenance entries; only the first, which has a start, a 90-minute duration and
        // notes, is expected on screen, and the end time shown is its start plus 90 minutes.
        TestFiles.write(served.resolve("motd.json"), "{\"maintenance\":[{\"title\":\"Mantenimiento semanal\",\"starts_at\":"
                + "\"2026-12-18T10:00:00+01:00\",\"duration_minutes\":90,\"notes\":\"Nuevo modpack\"},{\"title\":\"Otro\"}]}");
        try (Game game = Game.start(tmp.resolve("maintenance"), config(closedPort) + "[sync]\nenforce = false\n")) {
            game.await("Nuevo modpack", 20_000);
            game.type("Cerrar Minecraft");
            maintenance = game.awaitExit(10_000);
        }
    }

    @AfterAll
    static void stopServers() throws Exception {
        // play() may fail before the servers are started, so each one is closed only if it was
        // created.
        if (backend != null) backend.stop(0);
        if (status != null) status.close();
    }

    /**
     * Only [api] and [server] are written here; callers append any further sections.
     */
    private static String config(int statusPort) {
        return "[api]\nurl = \"http://127.0.0.1:" + backend.getAddress().getPort() + "/\"\n"
                + "[server]\nhost = \"127.0.0.1\"\nport = " + statusPort + "\n";
    }

    @Test
    void startsWritesNoConfigOverAValidOneAndReachesTheTitleScreen() throws Exception {
        assertTrue(online.contains("[loader] Loaded clientlock 1.0.0"));
        assertTrue(Files.readString(tmp.resolve("online/config/clientlock.toml")).contains("#FF00AA00"));
        assertTrue(online.contains("[frame] " + TITLE));
        assertTrue(online.contains("[game] Stopped"));
    }

    @Test
    void loadingOverlayIsFilledWithTheLoadingColorAndShowsTheStatus() {
        String frame = Game.lastFrame(online, "loading overlay", "");
        assertFalse(frame.contains("#FFEF323D"), frame);
        // The overlay starts with two full-screen 640x360 fills in the configured color and draws
        // its status text in white at 8,326.
        assertTrue(frame.startsWith("[frame] loading overlay\nfill 0,0 640,360 #FF00AA00\nfill 0,0 640,360 #FF00AA00"), frame);
        assertTrue(Pattern.compile("text \"[^\"]+\" 8,326 #FFFFFFFF").matcher(frame).find(), frame);
    }

    @Test
    void noticeBoxOnlyWhileARestartIsRequired() {
        assertFalse(Game.lastFrame(online, TITLE, "ONLINE").contains("#AA330000"));
        String frame = Game.lastFrame(offline, TITLE, "OFFLINE");
        assertTrue(frame.contains("#AA330000"), frame);
        assertTrue(frame.contains("text \"Se requieren cambios de mods. Reinicio obligatorio.\" 167,175 #FFFF5555"), frame);
    }

    @Test
    void titleScreenHasOnlyItsThreeButtons() {
        String frame = Game.lastFrame(online, TITLE, "ONLINE");
        // Buttons are drawn with #FF555555, so splitting on it gives one piece more than the
        // count: 3 buttons give 4 pieces.
        assertEquals(3, frame.split("#FF555555").length - 1, frame);
        assertTrue(frame.contains("text \"Opciones\""));
        assertTrue(frame.contains("text \"Cerrar Minecraft\""));
        assertFalse(frame.contains("Un jugador") || frame.contains("MINECRAFT"), frame);
        assertTrue(frame.contains("texture clientlock:textures/gui/background.png 0,0 640x360"), frame);
        // Pressing "Jugar" connects to the configured host and the status server's port.
        assertTrue(online.contains("[game] Connecting to 127.0.0.1:" + status.getLocalPort() + " (Northwind)"));
        assertTrue(online.contains("[frame] Opciones\ntext \"Opciones\""));
    }

    @Test
    void liveStatusOnlineWithMotdAndPingOrOffline() {
        String frame = Game.lastFrame(online, TITLE, "ONLINE");
        assertTrue(Pattern.compile("text \"Servidor: ONLINE  \\d+ms").matcher(frame).find(), frame);
        assertTrue(frame.contains("text \"Bienvenidos a Northwind\""), frame);
        // The "Jugar" label color changes with the status, as the offline frame below shows.
        assertTrue(frame.contains("text \"Jugar\" 305,222 #FF55FF55"), frame);
        assertTrue(online.contains("text \"Servidor: COMPROBANDO"));
        frame = Game.lastFrame(offline, TITLE, "OFFLINE");
        assertTrue(frame.contains("text \"Servidor: OFFLINE\""), frame);
        assertTrue(frame.contains("text \"Servidor sin conexión\""), frame);
        assertTrue(frame.contains("text \"Jugar\" 305,222 #FFFF5555"), frame);
    }

    @Test
    void maintenanceNoticeWhenOffline() {
        String frame = Game.lastFrame(maintenance, TITLE, "Mantenimiento");
        assertTrue(frame.contains("text \"Mantenimiento semanal\""), frame);
        assertTrue(frame.contains("Inicio: 18/12/2026 10:00"), frame);
        assertTrue(frame.contains("18/12/2026 11:30"), frame);
        assertTrue(frame.contains("text \"Duración aprox.: 90 min\""), frame);
        // The second entry, which has only a title, is not shown.
        assertFalse(frame.contains("Otro"), frame);
    }

    @Test
    void footerShowsTheModAndGameVersions() {
        String frame = Game.lastFrame(online, TITLE, "ONLINE");
        assertTrue(frame.contains("text \"Modpack Northwind version: 1.0.0\" 2,340"), frame);
        // The two footer lines sit 10 pixels apart, at y 340 and 350.
        assertTrue(frame.contains("text \"Minecraft 1.21.8/Fabric (con mods)\" 2,350"), frame);
    }

    @Test
    void configuredBackgroundIsDrawn() {
        assertTrue(Game.lastFrame(offline, TITLE, "OFFLINE").contains("texture clientlock:textures/gui/custom.png 0,0 640x360"));
    }
}
