/*
 * Tests PendingApplier.applyIfPresent on markers staged under mods/.clientlock_pending. Both
 * apply.txt lines and apply.json lists move mods into mods/.clientlock_quarantine and copy
 * downloads into mods/, after which the marker is deleted and SplashStatus reports the result.
 * Paths that escape mods/ or the downloads directory are left untouched. An empty apply.json
 * returns false, sets ERROR and keeps the marker.
 */
package com.fennodor.clientlock.sync;

import com.fennodor.clientlock.ClientLockConfig;
import com.fennodor.clientlock.ClientLockRuntime;
import com.fennodor.clientlock.TestFiles;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PendingApplierTest {
    private static final Path MODS = Path.of("mods");
    private static final Path PENDING = MODS.resolve(".clientlock_pending");

    @BeforeEach
    void clean() throws Exception {
        TestFiles.resetGameDir();
    }

    @Test
    void appliesApplyTxtAtStartAndRequestsStop() throws Exception {
        TestFiles.write(MODS.resolve("old.jar"), "old");
        TestFiles.write(MODS.resolve("kept.jar"), "kept v1");
        TestFiles.write(PENDING.resolve("downloads/new.jar"), "new");
        TestFiles.write(PENDING.resolve("downloads/kept.jar"), "kept v2");
        // The comment line is skipped, "add | new.jar" shows case and spaces around '|' are
        // tolerated, and the unknown MOVE line is ignored; ADD of the existing kept.jar replaces
        // it.
        TestFiles.write(PENDING.resolve("apply.txt"), "# generated\nREMOVE|old.jar\nadd | new.jar\nADD|kept.jar\nMOVE|x.jar\n");

        assertTrue(PendingApplier.applyIfPresent(config(true)));

        assertEquals("new", Files.readString(MODS.resolve("new.jar")));
        assertEquals("kept v2", Files.readString(MODS.resolve("kept.jar")));
        assertFalse(Files.exists(MODS.resolve("old.jar")));
        List<String> quarantined = quarantined();
        // Two entries: old.jar from REMOVE, and the replaced first version of kept.jar.
        assertEquals(2, quarantined.size());
        // Quarantined names start with a UTC timestamp ending in 'Z', then '_' and the original
        // name.
        assertTrue(quarantined.stream().anyMatch(n -> n.matches("\\d{4}-\\d\\d-\\d\\dT.*Z_old\\.jar")), quarantined.toString());
        assertTrue(quarantined.stream().anyMatch(n -> n.endsWith("Z_kept.jar")), quarantined.toString());
        assertFalse(Files.exists(PENDING.resolve("apply.txt")));
        assertEquals(SplashStatus.Phase.RESTART_REQUIRED, SplashStatus.get().phase());
        assertTrue(SplashStatus.get().message().startsWith("Actualización aplicada"));
        // With enforce true, the applier also requests a stop.
        assertTrue(ClientLockRuntime.isStopRequested());
    }

    @Test
    void appliesApplyJsonAndRefusesPathsOutsideMods() throws Exception {
        TestFiles.write(Path.of("outside.jar"), "outside");
        TestFiles.write(MODS.resolve("old.jar"), "old");
        TestFiles.write(PENDING.resolve("downloads/new.jar"), "new");
        TestFiles.write(PENDING.resolve("evil.jar"), "evil");
        // "../outside.jar" resolves to the working directory and "../evil.jar" to the pending
        // directory, outside downloads/; both are refused.
        TestFiles.write(PENDING.resolve("apply.json"),
                "{\"quarantine\":[\"../outside.jar\",\"old.jar\"],\"add\":[{\"file\":\"../evil.jar\"},{\"file\":\"new.jar\"}]}");

        assertTrue(PendingApplier.applyIfPresent(config(false)));

        assertTrue(Files.exists(Path.of("outside.jar")));
        assertTrue(Files.exists(PENDING.resolve("evil.jar")));
        assertFalse(Files.exists(MODS.resolve("evil.jar")));
        assertEquals("new", Files.readString(MODS.resolve("new.jar")));
        // Only old.jar is quarantined; outside.jar is not.
        assertEquals(1, quarantined().size());
        assertFalse(Files.exists(PENDING.resolve("apply.json")));
        // outside.jar lies outside config/ and mods/, so resetGameDir would not remove it.
        Files.delete(Path.of("outside.jar"));
    }

    @Test
    void brokenApplyJsonReportsErrorAndKeepsMarker() throws Exception {
        TestFiles.write(PENDING.resolve("apply.json"), "");
        assertFalse(PendingApplier.applyIfPresent(config(false)));
        assertEquals(SplashStatus.Phase.ERROR, SplashStatus.get().phase());
        assertTrue(Files.exists(PENDING.resolve("apply.json")));
    }

    private static List<String> quarantined() throws Exception {
        try (Stream<Path> files = Files.list(MODS.resolve(".clientlock_quarantine"))) {
            return files.map(p -> p.getFileName().toString()).toList();
        }
    }

    /**
     * Keeps the default Sync settings except enforce and the fifth flag, which is false.
     */
    private static ClientLockConfig config(boolean enforce) {
        ClientLockConfig d = ClientLockConfig.defaults();
        ClientLockConfig.Sync s = d.sync();
        return new ClientLockConfig(d.api(), d.server(), d.ui(),
                new ClientLockConfig.Sync(enforce, s.autoApply(), s.allowSelfUpdate(), s.sendSha256(), false,
                        s.relaunchEnabled(), s.relaunchCommand(), s.pendingDir(), s.quarantineDir()),
                d.logging());
    }
}
