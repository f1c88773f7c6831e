/*
 * Runs ModSyncService.startSyncAsync against a local HTTP backend and checks the outcome through
 * SplashStatus and the files under mods/.clientlock_pending. The backend serves jars from served/
 * in the working directory, and the tests shape the plan by placing jars there and in mods/. One
 * test instead answers plan requests with fixed JSON and every other request with fixed bytes. It
 * then checks that a bad download or a file name escaping mods/ ends in ERROR with nothing staged.
 */
package com.fennodor.clientlock.sync;

import com.fennodor.clientlock.ClientLockConfig;
import com.fennodor.clientlock.ClientLockRuntime;
import com.fennodor.clientlock.TestFiles;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ModpackBackend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModSyncServiceTest {
    private static final Path MODS = Path.of("mods");
    private static final Path PENDING = MODS.resolve(".clientlock_pending");
    private static final Path SERVED = Path.of("served");
    /**
     * The restart message, the in-sync message and the ERROR phase are the three end states that
     * sync() waits for.
     */
    private static final String NEEDS_RESTART = "Se requieren cambios de mods. Reinicio obligatorio.";

    private HttpServer server;

    @BeforeEach
    void clean() throws Exception {
        TestFiles.resetGameDir();
        // resetGameDir leaves served/ alone, so jars served in earlier tests are deleted here.
        for (String f : new String[]{"a.jar", "b.jar", "clientlock.jar"}) Files.deleteIfExists(SERVED.resolve(f));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    void stagesTheServersPlanOrReportsInSync() throws Exception {
        TestFiles.modJar(SERVED.resolve("a.jar"), "a", "1");
        TestFiles.modJar(MODS.resolve("a.jar"), "a", "1");
        server = ModpackBackend.start(0, SERVED);

        // The same jar on both sides means nothing is staged.
        assertEquals("Modpack sincronizado.", sync(config(true, true)).message());
        assertFalse(Files.exists(PENDING.resolve("apply.txt")));

        TestFiles.modJar(SERVED.resolve("b.jar"), "b", "2");
        TestFiles.modJar(MODS.resolve("c.jar"), "c", "1");
        // b.jar exists only on the server and c.jar only locally, so both are staged and a restart
        // is required.
        assertEquals(NEEDS_RESTART, sync(config(true, true)).message());
        assertEquals(Files.size(SERVED.resolve("b.jar")), Files.size(PENDING.resolve("downloads/b.jar")));
        List<String> apply = Files.readAllLines(PENDING.resolve("apply.txt"));
        // The first line of apply.txt is skipped; the rest lists the removal before the addition.
        assertEquals(List.of("REMOVE|c.jar", "ADD|b.jar"), apply.subList(1, apply.size()));
        // The stop request comes asynchronously after staging, so it is polled for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!ClientLockRuntime.isStopRequested() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(ClientLockRuntime.isStopRequested());
    }

    @Test
    void neverRemovesItselfAndRefusesSelfUpdateUnlessAllowed() throws Exception {
        TestFiles.modJar(MODS.resolve("clientlock.jar"), "clientlock", "1");
        server = ModpackBackend.start(0, SERVED);
        // clientlock.jar exists only locally, yet sync reports in sync and leaves it in place.
        assertEquals("Modpack sincronizado.", sync(config(false, true)).message());
        assertTrue(Files.exists(MODS.resolve("clientlock.jar")));

        TestFiles.modJar(SERVED.resolve("clientlock.jar"), "clientlock", "2");
        // A different clientlock.jar on the server, with self-update disallowed, ends in ERROR and
        // stages nothing.
        assertEquals(SplashStatus.Phase.ERROR, sync(config(false, false)).phase());
        assertFalse(Files.exists(PENDING.resolve("apply.txt")));
    }

    @Test
    void refusesMismatchedDownloadsAndFileNamesOutsideMods() throws Exception {
        byte[] jar = "jar bytes".getBytes(StandardCharsets.UTF_8);
        String[] plans = {
                download("x.jar", "", jar.length + 1),                 // size mismatch
                download("x.jar", "00".repeat(32), jar.length),        // sha256 mismatch
                download("../x.jar", "", 0),                           // outside mods/
                "{\"ok\":true,\"plan\":{\"download\":[],\"remove\":[{\"id\":\"y\",\"client\":{\"file\":\"../../y.jar\"}}]}}",
        };
        // Each plan gets a fresh server, so no response or state carries over from the previous
        // case.
        for (String plan : plans) {
            if (server != null) server.stop(0);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> {
                // A request body that contains "plan" gets the plan JSON; any other request, such
                // as a download, gets the jar bytes.
                byte[] body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("\"plan\"")
                        ? plan.getBytes(StandardCharsets.UTF_8) : jar;
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            assertEquals(SplashStatus.Phase.ERROR, sync(config(false, true)).phase(), plan);
            assertFalse(Files.exists(PENDING.resolve("apply.txt")), plan);
            // ../x.jar resolved from mods/ would land in the working directory, so it must not
            // exist there.
            assertFalse(Files.exists(Path.of("x.jar")), plan);
        }
    }

    /**
     * Builds a plan with no removals and one download whose target file, sha256 and size are
     * given.
     */
    private static String download(String file, String sha, long size) {
        return "{\"ok\":true,\"plan\":{\"remove\":[],\"download\":[{\"id\":\"x\",\"reason\":\"missing\",\"target\":"
                + "{\"file\":\"" + file + "\",\"sha256\":\"" + sha + "\",\"size\":" + size + "}}]}}";
    }

    private static SplashStatus.Snapshot sync(ClientLockConfig cfg) throws InterruptedException {
        // Resetting to IDLE stops the wait from ending on the previous sync's final status.
        SplashStatus.set(SplashStatus.Phase.IDLE, "", 0);
        ModSyncService.startSyncAsync(cfg);
        // Waits up to 15 s for one of the three end states; after that it returns whatever status
        // is current.
        return TestFiles.awaitStatus(s -> s.phase() == SplashStatus.Phase.ERROR || s.message().equals(NEEDS_RESTART)
                || s.message().equals("Modpack sincronizado."), 15_000);
    }

    private ClientLockConfig config(boolean enforce, boolean allowSelfUpdate) {
        ClientLockConfig d = ClientLockConfig.defaults();
        ClientLockConfig.Sync s = d.sync();
        // The Sync arguments are enforce, auto-apply on, allowSelfUpdate, sha256 sending on, the
        // fifth flag off, relaunch off with no command, and the default directories. The status
        // server is set to port 1.
        return new ClientLockConfig(new ClientLockConfig.Api("http://127.0.0.1:" + server.getAddress().getPort() + "/"),
                new ClientLockConfig.Server("127.0.0.1", 1), d.ui(),
                new ClientLockConfig.Sync(enforce, true, allowSelfUpdate, true, false, false, "", s.pendingDir(), s.quarantineDir()),
                d.logging());
    }
}
