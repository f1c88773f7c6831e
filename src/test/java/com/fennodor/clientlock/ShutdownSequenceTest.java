/*
 * Runs a stop sequence in the test JVM. A staged apply.txt holds one add and one remove, and
 * ClientLockClient is initialised with an unreachable API. After sync has ended, the client loop
 * is started and a stop request is sent twice. Status messages are sampled every 10 ms, each one
 * kept only when it changes. The test expects the apply summary and steps, then a countdown from 5
 * to 1, and exactly one call to the client's stop method.
 */
package com.fennodor.clientlock;

import com.fennodor.clientlock.sync.SplashStatus;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A stop request, then the steps and countdown shown tick by tick, then the client stopping itself. */
class ShutdownSequenceTest {
    @Test
    void showsEachStepThenCountsDownAndStopsTheClientOnce() throws Exception {
        TestFiles.resetGameDir();
        // Port 1 for the API and enforce = false let the startup sync end in ERROR without a stop
        // of its own.
        TestFiles.write(Path.of("config/clientlock.toml"),
                "[api]\nurl = \"http://127.0.0.1:1/\"\n[server]\nhost = \"127.0.0.1\"\n[sync]\nenforce = false\n");
        TestFiles.write(Path.of("mods/.clientlock_pending/apply.txt"), "ADD|b.jar\nREMOVE|a.jar\n");
        AtomicInteger stops = new AtomicInteger();
        // Counts the calls to method_1592, which the loop should make exactly once.
        class_310 client = new class_310() {
            @Override
            public void method_1592() {
                stops.incrementAndGet();
                super.method_1592();
            }
        };
        new ClientLockClient().onInitializeClient();
        // Waiting for sync to end first means the messages recorded later come from the stop
        // sequence.
        TestFiles.awaitStatus(s -> s.phase() == SplashStatus.Phase.ERROR, 10_000);
        Thread loop = new Thread(() -> {
            try {
                client.run();
            } catch (InterruptedException ignored) {
            }
        });
        loop.start();

        ClientLockClient.requestStop("test");
        // A duplicate request; the single recorded stop shows it is ignored.
        ClientLockClient.requestStop("again");
        List<String> shown = new ArrayList<>();
        // Sampling ends when the loop thread dies or after 40 distinct messages, so a stuck loop
        // cannot hang the test.
        while (loop.isAlive() && shown.size() < 40) {
            String msg = SplashStatus.get().message();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(msg)) shown.add(msg);
            Thread.sleep(10);
        }
        loop.join(20_000);

        assertFalse(loop.isAlive());
        assertEquals(1, stops.get());
        assertTrue(ClientLockClient.isStoppingNow());
        // The summary counts both lines of apply.txt, and its position anchors the eight messages
        // expected right after it.
        int summary = shown.indexOf("Se aplicarán 2 cambios…");
        assertTrue(summary >= 0, shown.toString());
        assertEquals(List.of("Cuarentena: a.jar", "Instalando: b.jar", "Reiniciando para aplicar cambios…",
                "Cerrando Minecraft en 5s para aplicar el modpack…", "Cerrando Minecraft en 4s para aplicar el modpack…",
                "Cerrando Minecraft en 3s para aplicar el modpack…", "Cerrando Minecraft en 2s para aplicar el modpack…",
                "Cerrando Minecraft en 1s para aplicar el modpack…"), shown.subList(summary + 1, summary + 9));
    }
}
