// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// MinecraftClient: the game loop. About 20 ticks a second; the loading overlay for the first seconds, then the
// title screen. Each frame that differs from the last one printed goes to the console.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    static final long LOADING_MS = 3000L;
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    private final class_1041 window = new class_1041();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private class_425 overlay = new class_425();
    private class_437 screen;
    private String lastFrame = "";

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1592() {
        running = false;
    }

    public void method_1507(class_437 next) {
        if (screen != null) screen.method_25432();
        screen = next;
        if (next != null) {
            next.field_22789 = window.method_4486();
            next.field_22790 = window.method_4502();
            next.field_22793 = field_1772;
            next.method_37067();
            next.method_25426();
        }
    }

    /** Presses, on the game thread, the current screen's button with this label. */
    public void press(String label) {
        execute(() -> {
            if (screen != null) {
                for (class_364 child : List.copyOf(screen.children)) if (child.press(label)) return;
            }
            System.out.println("[game] No button \"" + label + "\" on this screen");
        });
    }

    public void run() throws InterruptedException {
        long loadedAt = System.currentTimeMillis() + LOADING_MS;
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            if (overlay != null && System.currentTimeMillis() >= loadedAt) {
                overlay = null;
                method_1507(new class_442());
            }
            if (screen != null) screen.method_25393();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            render();
            Thread.sleep(50L);
        }
        System.out.println("[game] Stopped");
    }

    private void render() {
        class_332 context = new class_332();
        if (screen != null) screen.method_25394(context, 0, 0, 0f);
        if (overlay != null) overlay.method_25394(context, 0, 0, 0f);
        String frame = String.join("\n", context.drawn);
        if (!frame.equals(lastFrame)) {
            lastFrame = frame;
            String shown = overlay != null ? "loading overlay" : screen != null ? screen.field_22785.getString() : "no screen";
            System.out.println("[frame] " + shown + "\n" + frame);
        }
    }
}
