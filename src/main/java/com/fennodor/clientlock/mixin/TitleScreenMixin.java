/*
 * Replaces the client's title screen, through Mixin injections into class_442, with a three-button
 * menu, a scaled background image, a live server status card and a two-line footer. The injected
 * init reads the config, resets the ping state and lays out the buttons. Each tick then animates
 * the checking text, enforces a 3-second ping timeout and, every 5 seconds, starts a raw status
 * handshake on a daemon thread. The ping and maintenance workers post their results back through
 * class_310.method_1551().execute, and a ping result is applied only if clientlock$pingStartedAtMs
 * still holds the start time captured for that ping. A failed ping triggers an HTTP fetch of a
 * maintenance notice in JSON, which replaces the generic offline text, and the injected render
 * draws everything itself before cancelling the target's own render.
 */
package com.fennodor.clientlock.mixin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fennodor.clientlock.ClientLockClient;
import com.fennodor.clientlock.ClientLockConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_4399;
import net.minecraft.class_442;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_8519;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Declared abstract and extending class_437 with a pass-through constructor so the injected code
 * can use inherited members such as method_37063 and super.method_25394; Mixin merges this class
 * into its target and never instantiates it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    /**
     * Shadowed from the target; init nulls both after the target's own init has run, just before
     * the children list is cleared.
     */
    @Shadow @Nullable
    private class_4399 field_2592;
    @Shadow @Nullable
    private class_8519 field_2586;

    // ===== Estado / config =====
    @Unique private static final class_2960 BACKGROUND =
            class_2960.method_60655("clientlock", "textures/gui/background.png");
    /**
     * The texture named by [ui] background, or BACKGROUND when that does not parse as a texture id.
     */
    @Unique private static class_2960 clientlock$background = BACKGROUND;

    /**
     * Used only through clientlock$log, which writes only when debug details are on.
     */
    @Unique private static final Logger CLIENTLOCK_LOG = LoggerFactory.getLogger("clientlock");

    /**
     * Pixel size of the background image, used both for the aspect-fit scale and for the sizes
     * passed to the draw call; stays 1920×1080 when the image cannot be read from the classpath.
     */
    @Unique private static int BG_W = 1920, BG_H = 1080;
    /**
     * Static, so the background id and its size are resolved once per class load, not once per
     * screen init; it is set before the read, so a failed read is not retried.
     */
    @Unique private static boolean BG_DIM_LOADED = false;

    // Server state
    @Unique private static final int STATE_CHECKING = 0;
    /**
     * Values of clientlock$serverState; they choose the header word, the play button's label style
     * and how many MOTD lines the card shows (6 for OFFLINE, 2 otherwise).
     */
    @Unique private static final int STATE_ONLINE = 1;
    @Unique private static final int STATE_OFFLINE = 2;
    @Unique private static final int STATE_INCOMPATIBLE = 3;

    /**
     * Counted from the start of one request to the start of the next, because tick sets the next
     * due time just before calling requestPing.
     */
    @Unique private static final long PING_INTERVAL_MS = 5_000;
    /**
     * A ping still in flight after this long is marked OFFLINE by tick, even though its worker may
     * keep running.
     */
    @Unique private static final long PING_TIMEOUT_MS = 3_000;
    @Unique private static final long PINGER_INVOKE_WATCHDOG_MS = 15_000;

    @Unique private final class_644 clientlock$pinger = new class_644();

    /**
     * A value of 0 makes the first tick after init start a ping at once; otherwise tick waits
     * until the wall clock reaches it.
     */
    @Unique private long clientlock$nextPingAtMs = 0;
    /**
     * Prevents overlapping pings: requestPing sets it, and either the applied result or the tick
     * timeout clears it.
     */
    @Unique private boolean clientlock$pingInFlight = false;
    /**
     * Start time of the current ping, 0 when there is none; it also identifies the ping, since a
     * worker's result is applied only while this still equals the value captured for it.
     */
    @Unique private long clientlock$pingStartedAtMs = 0;
    @Unique private boolean clientlock$hasEverResolved = false;
    @Unique private boolean clientlock$pingDisabled = false;
    /**
     * True only when the config has a logging section whose production flag is false; it switches
     * status texts to their technical wording and enables clientlock$log.
     */
    @Unique private boolean clientlock$debugDetails = false;

    @Unique private String clientlock$serverAddressStr = "";
    /**
     * Host and port are copied from the config at init; an empty host stops tick from scheduling
     * pings.
     */
    @Unique private String clientlock$serverHost = "";
    @Unique private int clientlock$serverPort = 25565;

    @Unique private int clientlock$serverState = STATE_CHECKING;
    /**
     * -1 means no round-trip time is known, and the header then shows "--".
     */
    @Unique private long clientlock$lastPingMs = -1;
    /**
     * Body of the status card, wrapped to the card width; it holds the spinner text, the server's
     * flattened description, a maintenance notice or a status text.
     */
    @Unique private class_2561 clientlock$lastMotd = class_2561.method_43470("Comprobando servidor...").method_27692(class_124.field_1080);

    // Motd desde motd.json cuando está OFFLINE o en MANTENIMIENTO
    @Unique @Nullable private class_2561 clientlock$offlineMaintenanceMotd = null;
    /**
     * Time the cached maintenance text was stored; together with the cache it limits refetches to
     * one a minute.
     */
    @Unique private long clientlock$offlineMaintenanceFetchedAtMs = 0L;
    /**
     * Keeps at most one maintenance fetch running at a time.
     */
    @Unique private boolean clientlock$offlineMaintenanceFetchInFlight = false;

    /**
     * Kept so the label can be restyled by state and so the status card can take its left edge and
     * vertical position from it.
     */
    @Unique @Nullable private class_4185 clientlock$playButton;

    // Panel del panelito 
    @Unique private final int clientlock$panelBg = 0xAA000000;
    /**
     * Fill and outline colours of the status card, passed as ARGB ints to the fill calls.
     */
    @Unique private final int clientlock$panelOutline = 0x44FFFFFF;

    // Reflection cache
    @Unique @Nullable private Method clientlock$pingerAdd3;
    @Unique @Nullable private Method clientlock$pingerAdd4;
    @Unique @Nullable private Class<?> clientlock$backendType;

    // fallback ping
    @Unique @Nullable private Method clientlock$pingerPing;
    @Unique private int clientlock$pingerPingArity = 0;
    @Unique private boolean clientlock$fallbackPolling = false;
    @Unique @Nullable private class_642 clientlock$inFlightInfo = null;

    @Unique private boolean clientlock$add4Scheduled = false;

    // Cached config
    @Unique @Nullable private ClientLockConfig clientlock$cfg;

    @Unique private int clientlock$retryCount = 0;
    @Unique private static final int MAX_RETRIES = 3;

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Returns 0 to 3 dots from the wall clock, changing every 400 ms over a 1.6 s cycle; at 1,000
     * ms the phase is 1000 / 400 % 4 = 2, which gives two dots. Callers rebuild their text from
     * this on each tick or frame, which is what animates it.
     */
    @Unique
    private String clientlock$checkingDots() {
        int phase = (int) ((System.currentTimeMillis() / 400) % 4);
        return switch (phase) { case 1 -> "."; case 2 -> ".."; case 3 -> "..."; default -> ""; };
    }

    /**
     * Uses the same 400 ms clock with a three-step cycle of spaced dots, where phase 0 gives the
     * full three; at 800 ms, 800 / 400 % 3 = 2 gives ". .".
     */
    @Unique
    private String clientlock$updatingDotsSpaced() {
        int phase = (int) ((System.currentTimeMillis() / 400) % 3);
        return switch (phase) { case 1 -> "."; case 2 -> ". ."; default -> ". . ."; };
    }

    /**
     * Runs after the target's init and rebuilds the screen: it loads the background size once,
     * drops the target's children, rereads the config and resets the ping state so a fresh ping
     * starts on the next tick. Resetting clientlock$pingStartedAtMs to 0 also orphans any worker
     * still running from before, and that worker's result will be dropped.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void clientlock$init(CallbackInfo ci) {
        field_2592 = null;
        field_2586 = null;

        clientlock$loadBgDimensionsOnce();
        method_37067(); // clearChildren

        ClientLockConfig cfg = ClientLockClient.configOrDefault();
        // Cached for the maintenance URL and for the play button's connect.
        clientlock$cfg = cfg;

        // producción => NO logs detallados
        try {
            // A missing logging section or any exception leaves details off, so only an explicit
            // non-production setting turns the technical texts on.
            clientlock$debugDetails = (cfg.logging() != null) && !cfg.logging().production();
        } catch (Throwable ignored) {
            clientlock$debugDetails = false;
        }

        clientlock$serverHost = cfg.server().host();
        clientlock$serverPort = cfg.server().port();
        clientlock$serverAddressStr = clientlock$serverHost + ":" + clientlock$serverPort;

        clientlock$serverState = STATE_CHECKING;
        clientlock$lastPingMs = -1;
        clientlock$lastMotd = class_2561.method_43470("Comprobando servidor...").method_27692(class_124.field_1080);

        clientlock$nextPingAtMs = 0;
        clientlock$pingStartedAtMs = 0;
        clientlock$hasEverResolved = false;
        clientlock$pingInFlight = false;
        clientlock$pingDisabled = false;

        clientlock$fallbackPolling = false;
        clientlock$inFlightInfo = null;
        clientlock$retryCount = 0;

        clientlock$add4Scheduled = false;

        clientlock$pingerAdd3 = null;
        clientlock$pingerAdd4 = null;
        clientlock$backendType = null;
        clientlock$pingerPing = null;
        clientlock$pingerPingArity = 0;

        // botones
        int centerX = this.field_22789 / 2;
        // Buttons start at 60% of the height but are pulled up so a 92-pixel stack plus a 46-pixel
        // bottom margin still fits. With a height of 240, 0.6 × 240 = 144 is capped at 240 − 46 −
        // 92 = 102; with a height of 480, 288 is below the cap of 342 and stays.
        int groupTop = Math.round(this.field_22790 * 0.60f);

        int stackHeight = 92;
        int bottomMargin = 46;
        int maxTop = Math.max(0, this.field_22790 - bottomMargin - stackHeight);
        groupTop = Math.min(groupTop, maxTop);

        // All three buttons are 220 wide, centred by starting 110 left of centre, and placed 24
        // pixels apart; the status card reuses this left edge and width.
        class_4185 play = class_4185.method_46430(class_2561.method_30163("Jugar"),
                        b -> clientlock$connect())
                .method_46434(centerX - 110, groupTop, 220, 20)
                .method_46431();

        class_4185 options = class_4185.method_46430(class_2561.method_30163("Opciones"), b -> {
                    var client = class_310.method_1551();
                    client.method_1507(new class_429(this, client.field_1690));
                })
                .method_46434(centerX - 110, groupTop + 24, 220, 20)
                .method_46431();

        class_4185 quit = class_4185.method_46430(class_2561.method_30163("Cerrar Minecraft"),
                        b -> class_310.method_1551().method_1592())
                .method_46434(centerX - 110, groupTop + 48, 220, 20)
                .method_46431();

        // Stored before the buttons are added, so the updatePlayButtonLabel call at the end of
        // init already styles it for the reset CHECKING state.
        clientlock$playButton = play;

        this.method_37063(play);
        this.method_37063(options);
        this.method_37063(quit);

        clientlock$updatePlayButtonLabel();
    }

    @Inject(method = "method_25393", at = @At("TAIL"))
    private void clientlock$tick(CallbackInfo ci) {
        long now = System.currentTimeMillis();

        // Spinner animado
        if (clientlock$pingInFlight && clientlock$serverState == STATE_CHECKING) {
            // Rebuilt on every tick only while the state is CHECKING, so once a result is known
            // the dots stop and a kept online or maintenance text is not overwritten.
            clientlock$lastMotd = class_2561.method_43470("Comprobando servidor" + clientlock$checkingDots())
                    .method_27692(class_124.field_1080);
        }

        // Timeout manual
        if (clientlock$pingInFlight && clientlock$pingStartedAtMs > 0) {
            long elapsed = now - clientlock$pingStartedAtMs;
            // The worker's own limits (2.5 s connect plus 3.5 s per read) can outlast
            // PING_TIMEOUT_MS. This marks the server offline while the worker may still run; its
            // later result is dropped (see requestPing), so it cannot flip this state back.
            if (elapsed > PING_TIMEOUT_MS) {
                clientlock$pingInFlight = false;
                clientlock$pingStartedAtMs = 0;
                clientlock$hasEverResolved = true;
                // This path sets the generic failure text directly; it neither reuses a cached
                // maintenance notice nor starts a maintenance fetch.
                clientlock$serverState = STATE_OFFLINE;
                clientlock$lastPingMs = -1;

                clientlock$lastMotd = clientlock$mkStatusText(
                        "Timeout esperando status ping",
                        "Servidor sin conexión",
                        class_124.field_1061
                );

            }
        }

        // A new ping is due only when none is in flight. Because the due time is set here, before
        // the request, a ping that times out after 3 s is followed by the next one 2 s later, at
        // the 5 s mark.
        if (!clientlock$pingDisabled && !clientlock$serverHost.isEmpty() && !clientlock$pingInFlight) {
            if (now >= clientlock$nextPingAtMs) {
                clientlock$nextPingAtMs = now + PING_INTERVAL_MS;
                clientlock$requestPing();
            }
        }

        // Refreshed on every tick so the label follows the state, including changes made by the
        // timeout branch above.
        clientlock$updatePlayButtonLabel();
    }

    /**
     * Runs at the start of method_25432 and calls method_3004 on this screen's class_644; any
     * error is swallowed so it cannot break that call.
     */
    @Inject(method = "method_25432", at = @At("HEAD"))
    private void clientlock$removed(CallbackInfo ci) {
        try { clientlock$pinger.method_3004(); } catch (Throwable ignored) {}
    }

    // ==========================================================
    // PING (STATUS REQUEST) en vivo
    // ==========================================================
    @Unique
    private void clientlock$requestPing() {
        // Starts one raw status exchange on a daemon thread and marks it in flight; these two
        // guards turn a second call made while one is running into a no-op. The worker does the
        // blocking socket work off the client thread and posts its outcome back through execute,
        // where the shared fields are updated.
        if (clientlock$pingInFlight) return;
        if (clientlock$pingDisabled) return;

        clientlock$pingInFlight = true;
        clientlock$pingStartedAtMs = System.currentTimeMillis();

        // Mantener los últimos datos si ya se sabía algo, para no parpadear a "Comprobando..." en cada ping.
        boolean wasOnline = clientlock$serverState == STATE_ONLINE;
        boolean wasOfflineWithMaintenance = clientlock$serverState == STATE_OFFLINE && clientlock$offlineMaintenanceMotd != null;
        if (!wasOnline && !wasOfflineWithMaintenance) {
            clientlock$serverState = STATE_CHECKING;
            clientlock$lastMotd = class_2561.method_43470("Comprobando servidor" + clientlock$checkingDots())
                    .method_27692(class_124.field_1080);
        }

        // Copied into finals so a re-init during the ping cannot change what this worker connects
        // to.
        final String host = clientlock$serverHost;
        final int port = clientlock$serverPort;
        // Identifies this ping; the timeout, a re-init or a newer ping change it.
        final long startedAt = clientlock$pingStartedAtMs;

        // Usar el protocolo de esta build.
        final int protocol = class_155.method_31372();

        // Each outcome sets either ok with the flattened MOTD, or leaves ok false and records the
        // exception's class and message in technical.
        Thread t = new Thread(() -> {
            boolean ok = false;
            long rttMs = -1;
            String motd = null;
            String technical = null;

            // Nota: connect timeout 2.5s; read timeout 3.5s.
            try {
                // Timing starts before the connect, so the reported time includes the TCP connect
                // and the handshake, not only the status round trip.
                long t0 = System.currentTimeMillis();
                String json = clientlock$statusRequest(host, port, protocol, 2500, 3500);
                long t1 = System.currentTimeMillis();
                // extractMotd returns null for a body that is not a JSON object or has no
                // description; the exchange still counts as a success and gets the generic
                // "available" text.
                motd = clientlock$extractMotd(json);
                ok = true;
                rttMs = Math.max(0, t1 - t0);
            } catch (SocketTimeoutException ste) {
                // Caught before IOException, of which it is a subclass, so timeouts get their own
                // prefix.
                technical = "SocketTimeoutException: " + ste.getMessage();
            } catch (IOException ioe) {
                technical = ioe.getClass().getSimpleName() + ": " + ioe.getMessage();
            } catch (Throwable th) {
                // Any other exception, such as a runtime error, also becomes an offline result
                // instead of ending the thread with nothing reported.
                technical = th.getClass().getSimpleName() + ": " + th.getMessage();
            }

            // Effectively final copies so the lambda posted to the client thread can capture them.
            final boolean okF = ok;
            final long rttF = rttMs;
            final String motdF = motd;
            final String techF = technical;

            // Applied only while this ping is still the current one: a result that comes after the
            // tick timeout, a re-init or a newer ping is dropped.
            class_310.method_1551().execute(() -> {
                if (clientlock$pingStartedAtMs != startedAt) return;
                clientlock$pingInFlight = false;
                clientlock$pingStartedAtMs = 0;
                clientlock$hasEverResolved = true;

                if (okF) {
                    clientlock$serverState = STATE_ONLINE;
                    clientlock$lastPingMs = rttF;
                    // A blank description is treated the same as a missing one.
                    if (motdF != null && !motdF.isBlank()) {
                        // The flattened text is plain; flattenText drops the colours and styles
                        // from the server's JSON.
                        clientlock$lastMotd = class_2561.method_43470(motdF);
                    } else {
                        clientlock$lastMotd = clientlock$mkStatusText(
                                "Status ping OK pero MOTD vacío",
                                "Servidor disponible",
                                class_124.field_1060
                        );
                    }
                } else {
                    clientlock$serverState = STATE_OFFLINE;
                    clientlock$lastPingMs = -1;

                    // A cached maintenance text wins over the generic failure text. The fetch runs
                    // either way; fetchOfflineMaintenanceAsync refreshes a cached text once a minute.
                    if (clientlock$offlineMaintenanceMotd != null) {
                        clientlock$lastMotd = clientlock$offlineMaintenanceMotd;
                    } else {
                        clientlock$lastMotd = clientlock$mkStatusText(
                                techF != null ? techF : "Status ping failed",
                                "Servidor sin conexión",
                                class_124.field_1061
                        );
                    }
                    clientlock$fetchOfflineMaintenanceAsync(false);
                }

                // Restyles the button at once instead of waiting for the next tick.
                clientlock$updatePlayButtonLabel();
            });

        }, "clientlock-status-ping");
        // Daemon thread, so a hanging connect does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // =========================
    // Reflexión / utilidades
    // =========================
    @Unique
    private void clientlock$invokeAdd4Async(Method add4, class_642 info, Object backend) {
        Thread t = new Thread(() -> {
            try {
                add4.invoke(clientlock$pinger,
                        info,
                        (Runnable) () -> {},
                        (Runnable) () -> class_310.method_1551().execute(() -> clientlock$onPingFinished(info)),
                        backend
                );
                clientlock$log("add4 invoked successfully: " + add4.getName());
            } catch (Throwable ex) {
                Throwable cause = (ex instanceof InvocationTargetException && ex.getCause() != null)
                        ? ex.getCause() : ex;

                clientlock$log("add4 invoke exception: " + ignoredToString(cause));
                if (clientlock$debugDetails) cause.printStackTrace();

                String causeName = cause.getClass().getSimpleName();
                if (causeName.contains("AnnotatedConnectException")
                        || causeName.contains("ConnectException")
                        || causeName.contains("TimeoutException")) {

                    try {
                        class_310.method_1551().execute(() -> {
                            clientlock$pingInFlight = false;
                            clientlock$serverState = STATE_OFFLINE;
                            clientlock$lastPingMs = -1;

                            clientlock$lastMotd = clientlock$mkStatusText(
                                    "Conexión al servidor falló (timeout)",
                                    "Servidor sin conexión",
                                    class_124.field_1061
                            );
                            clientlock$nextPingAtMs = System.currentTimeMillis() + PING_INTERVAL_MS;
                        });
                    } catch (Throwable ignored) {}

                    clientlock$startTcpProbe();
                    return;
                }

                try { class_310.method_1551().execute(() -> clientlock$pingInFlight = false); } catch (Throwable ignored) {}
                clientlock$startTcpProbe();

            } finally {
                try { class_310.method_1551().execute(() -> clientlock$add4Scheduled = false); } catch (Throwable ignored) {}
            }
        }, "clientlock-pinger-add4-invoke");

        t.setDaemon(true);
        t.start();

        Thread wd = new Thread(() -> {
            try { Thread.sleep(PINGER_INVOKE_WATCHDOG_MS); } catch (InterruptedException ignored) {}
            if (clientlock$pingInFlight) {
                clientlock$log("pinger add4 invoke watchdog triggered after " + PINGER_INVOKE_WATCHDOG_MS + "ms");
                try {
                    class_310.method_1551().execute(() -> {
                        clientlock$pingInFlight = false;
                        clientlock$add4Scheduled = false;
                    });
                } catch (Throwable ignored) {}
                clientlock$startTcpProbe();
            }
        }, "clientlock-pinger-watchdog");
        wd.setDaemon(true);
        wd.start();
    }

    @Unique
    private void clientlock$resolvePingerMethods() {
        if (clientlock$pingerAdd3 != null || clientlock$pingerAdd4 != null || clientlock$pingerPing != null) return;

        for (Method m : class_644.class.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 3
                    && class_642.class.isAssignableFrom(p[0])
                    && Runnable.class.isAssignableFrom(p[1])
                    && Runnable.class.isAssignableFrom(p[2])) {
                clientlock$pingerAdd3 = m;
            }
            if (p.length == 4
                    && class_642.class.isAssignableFrom(p[0])
                    && Runnable.class.isAssignableFrom(p[1])
                    && Runnable.class.isAssignableFrom(p[2])) {
                clientlock$pingerAdd4 = m;
                clientlock$backendType = p[3];
            }
            if (p.length == 3
                    && InetSocketAddress.class.isAssignableFrom(p[0])
                    && class_639.class.isAssignableFrom(p[1])
                    && class_642.class.isAssignableFrom(p[2])) {
                clientlock$pingerPing = m;
                clientlock$pingerPingArity = 3;
            }
            if (p.length == 2
                    && InetSocketAddress.class.isAssignableFrom(p[0])
                    && class_642.class.isAssignableFrom(p[1])) {
                clientlock$pingerPing = m;
                clientlock$pingerPingArity = 2;
            }
        }

        if (clientlock$pingerPing == null) {
            for (Method m : class_644.class.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 3
                        && InetSocketAddress.class.isAssignableFrom(p[0])
                        && class_639.class.isAssignableFrom(p[1])
                        && class_642.class.isAssignableFrom(p[2])) {
                    m.setAccessible(true);
                    clientlock$pingerPing = m;
                    clientlock$pingerPingArity = 3;
                    break;
                }
                if (p.length == 2
                        && InetSocketAddress.class.isAssignableFrom(p[0])
                        && class_642.class.isAssignableFrom(p[1])) {
                    m.setAccessible(true);
                    clientlock$pingerPing = m;
                    clientlock$pingerPingArity = 2;
                    break;
                }
            }
        }

        clientlock$log("resolvePingerMethods: add3=" + (clientlock$pingerAdd3 != null)
                + " add4=" + (clientlock$pingerAdd4 != null)
                + " pingMethod=" + (clientlock$pingerPing != null));
    }

    @Unique
    private boolean clientlock$startFallbackPing(class_642 info) {
        clientlock$resolvePingerMethods();
        if (clientlock$pingerPing == null || clientlock$pingerPingArity == 0) return false;

        try {
            InetSocketAddress inet = new InetSocketAddress(clientlock$serverHost, clientlock$serverPort);

            if (clientlock$pingerPingArity == 3) {
                class_639 addr = class_639.method_2950(clientlock$serverAddressStr);
                clientlock$pingerPing.invoke(clientlock$pinger, inet, addr, info);
            } else {
                clientlock$pingerPing.invoke(clientlock$pinger, inet, info);
            }

            clientlock$fallbackPolling = true;
            clientlock$pingStartedAtMs = System.currentTimeMillis();
            clientlock$inFlightInfo = info;
            clientlock$log("started fallback ping (arity=" + clientlock$pingerPingArity + ")");
            return true;

        } catch (Throwable t) {
            clientlock$lastMotd = clientlock$mkStatusText(
                    "Fallback ping() falló: " + t.getClass().getSimpleName(),
                    "No se pudo comprobar el servidor",
                    class_124.field_1061
            );
            clientlock$log("fallback ping failed: " + ignoredToString(t));
            return false;
        }
    }

    @Unique
    private void clientlock$onPingFinished(class_642 info) {
        clientlock$pingInFlight = false;

        class_642.class_9083 status = info.method_55825();
        if (status == class_642.class_9083.field_47884) {
            clientlock$serverState = STATE_ONLINE;
            clientlock$retryCount = 0;
        } else if (status == class_642.class_9083.field_47883) {
            clientlock$serverState = STATE_INCOMPATIBLE;
            clientlock$retryCount = 0;
        } else {
            clientlock$serverState = STATE_OFFLINE;
        }

        long pingVal = -1;
        try { pingVal = info.field_3758; } catch (Throwable ignored) {}
        clientlock$lastPingMs = pingVal;

        class_2561 motdVal = clientlock$getMotdFromInfo(info);

        if (status == class_642.class_9083.field_47884 && motdVal != null && !motdVal.getString().isBlank()) {
            clientlock$lastMotd = motdVal;

        } else if (status == class_642.class_9083.field_47883) {
            clientlock$lastMotd = clientlock$mkStatusText(
                    "Servidor incompatible con la versión del cliente",
                    "Servidor incompatible",
                    class_124.field_1065
            );

        } else {
            if (status.name().equals("UNREACHABLE")
                    || status.name().equals("CANNOT_CONNECT")
                    || status.name().equals("FAILED")) {

                clientlock$lastMotd = clientlock$mkStatusText(
                        "UNREACHABLE (no responde / cerrado / sin ruta)",
                        "Servidor sin conexión",
                        class_124.field_1061
                );

            } else {
                clientlock$lastMotd = clientlock$mkStatusText(
                        "Estado: " + status,
                        "Servidor sin conexión",
                        class_124.field_1061
                );
            }

        }

        if (clientlock$inFlightInfo == info) {
            clientlock$inFlightInfo = null;
            clientlock$fallbackPolling = false;
            clientlock$add4Scheduled = false;
        }

        clientlock$updatePlayButtonLabel();
    }

    @Unique
    @Nullable
    private class_2561 clientlock$getMotdFromInfo(class_642 info) {
        try {
            try {
                Method m = class_642.class.getMethod("getLabel");
                Object v = m.invoke(info);
                if (v instanceof class_2561) return (class_2561) v;
            } catch (Throwable ignored) {}

            try {
                Method m = class_642.class.getMethod("getDescription");
                Object v = m.invoke(info);
                if (v instanceof class_2561) return (class_2561) v;
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        String[] names = new String[]{"label", "motd", "description", "text"};
        for (String n : names) {
            try {
                Field f = class_642.class.getDeclaredField(n);
                f.setAccessible(true);
                Object v = f.get(info);
                if (v instanceof class_2561) return (class_2561) v;
            } catch (Throwable ignored) {}
        }

        try {
            Field f = class_642.class.getField("label");
            Object v = f.get(info);
            if (v instanceof class_2561) return (class_2561) v;
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Chooses between a diagnostic text for debug mode and a user-facing one. The diagnostic text
     * always gets the fixed style field_1063, while the friendly text takes the style the caller
     * passes; a failed ping, for example, passes field_1061.
     */
    @Unique
    private class_2561 clientlock$mkStatusText(String technical, String friendly, class_124 friendlyColor) {
        if (clientlock$debugDetails) {
            return class_2561.method_43470(technical).method_27692(class_124.field_1063);
        }
        return class_2561.method_43470(friendly).method_27692(friendlyColor);
    }

    /**
     * Derives the maintenance JSON location from the configured API URL, or from the built-in base
     * when that URL is missing or blank. A query string is cut off; a last path segment containing
     * a dot is treated as a file and replaced, and any other segment is treated as a directory. So
     * a/b/modpack.json?v=2 gives a/b/motd.json, and a/b/api gives a/b/api/motd.json.
     */
    @Unique
    private String clientlock$motdJsonUrl() {
        String base = "https://minecraft.northwind.example/";
        try {
            // Any exception while reading the config keeps the default base.
            if (clientlock$cfg != null && clientlock$cfg.api() != null && clientlock$cfg.api().url() != null) {
                String u = clientlock$cfg.api().url().trim();
                if (!u.isEmpty()) base = u;
            }
        } catch (Throwable ignored) {}

        // Si es un endpoint (modpack.json u otro), servir el mantenimiento desde su directorio.
        int q = base.indexOf('?');
        if (q >= 0) base = base.substring(0, q);
        if (!base.endsWith("/")) {
            int lastSlash = base.lastIndexOf('/');
            if (lastSlash >= 0) {
                String tail = base.substring(lastSlash + 1);
                if (tail.contains(".")) base = base.substring(0, lastSlash + 1);
                else base = base + "/";
            } else {
                base = base + "/";
            }
        }
        return base + "motd.json";
    }

    /**
     * Fetches the maintenance JSON on a daemon thread, at most one fetch at a time, and applies
     * the result on the client thread. The one-minute throttle works only while a notice is
     * cached: an answer without a notice clears the cache, so the next failed ping fetches again,
     * about every 5 s while the server stays down.
     */
    @Unique
    private void clientlock$fetchOfflineMaintenanceAsync(boolean force) {
        long now = System.currentTimeMillis();

        if (!force) {
            // Evitar spamear el endpoint.
            if (clientlock$offlineMaintenanceFetchInFlight) return;
            // For example, a notice cached at time t is reused for a failure at t + 30 s and
            // fetched again for a failure at t + 61 s.
            if (clientlock$offlineMaintenanceMotd != null && (now - clientlock$offlineMaintenanceFetchedAtMs) < 60_000L) return;
        } else {
            // Con force: si ya hay un fetch en vuelo, esperar a que termine para evitar múltiples peticiones.
            if (clientlock$offlineMaintenanceFetchInFlight) return;
        }

        // Set on the calling thread before the worker starts, so a second call is already blocked;
        // only the posted result clears it.
        clientlock$offlineMaintenanceFetchInFlight = true;
        final String url = clientlock$motdJsonUrl();

        Thread t = new Thread(() -> {
            // built stays null when the response holds no usable notice, and err is set only when
            // something threw; together they pick one of the three outcomes in the posted result.
            class_2561 built = null;
            String err = null;

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // The short timeouts, 1.5 s to connect and 2.5 s to read, bound how long the
                // worker can live.
                conn.setConnectTimeout(1500);
                conn.setReadTimeout(2500);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                int code = conn.getResponseCode();
                // A non-2xx response is read from the error stream and parsed the same way, so an
                // error body that is valid JSON is still used; a missing stream becomes an
                // IOException and counts as a failed fetch.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                byte[] bytes;
                // try (is) closes the stream and the finally disconnects, whether the read
                // succeeds or throws.
                try (is) {
                    if (is == null) throw new IOException("HTTP " + code + " sin body");
                    bytes = is.readAllBytes();
                } finally {
                    conn.disconnect();
                }
                String json = new String(bytes, StandardCharsets.UTF_8);

                var el = JsonParser.parseString(json);
                // A body that parses to anything other than an object leaves built null, which
                // counts as "no notice" and clears the cache; malformed JSON throws instead and
                // keeps the cache.
                if (el == null || !el.isJsonObject()) {
                    // Sin JSON válido => dejamos MOTD genérico
                } else {
                    JsonObject root = el.getAsJsonObject();

                    JsonArray maint = root.has("maintenance") && root.get("maintenance").isJsonArray()
                            ? root.getAsJsonArray("maintenance")
                            : null;

                    // Only the first entry of maintenance is used; an empty array or a first entry
                    // that is not an object falls through to the plain motd field.
                    if (maint != null && maint.size() > 0 && maint.get(0).isJsonObject()) {
                        JsonObject m0 = maint.get(0).getAsJsonObject();

                        String title = m0.has("title") && m0.get("title").isJsonPrimitive() ? m0.get("title").getAsString() : "Mantenimiento";
                        String startsAt = m0.has("starts_at") && m0.get("starts_at").isJsonPrimitive() ? m0.get("starts_at").getAsString() : null;
                        // A non-numeric duration_minutes string makes getAsLong throw, so the
                        // whole fetch fails and a cached notice is kept; a missing value becomes
                        // -1, which hides the end time and the duration line.
                        long durMin = m0.has("duration_minutes") && m0.get("duration_minutes").isJsonPrimitive() ? m0.get("duration_minutes").getAsLong() : -1;
                        String notes = m0.has("notes") && m0.get("notes").isJsonPrimitive() ? m0.get("notes").getAsString() : null;

                        built = clientlock$buildMaintenanceMotd(title, startsAt, durMin, notes);
                    } else {
                        // Si por lo que sea viniera el campo motd, lo usamos
                        String motd = root.has("motd") && root.get("motd").isJsonPrimitive() ? root.get("motd").getAsString() : null;
                        // A plain motd becomes a single styled text with no date handling.
                        if (motd != null && !motd.isBlank()) built = class_2561.method_43470(motd).method_27692(class_124.field_1065);
                    }
                }

            } catch (Throwable th) {
                // Any failure, from name lookup to JSON parsing, is reduced to its class name and
                // message for the debug log.
                err = th.getClass().getSimpleName() + ": " + th.getMessage();
            }

            final class_2561 builtF = built;
            final String errF = err;

            class_310.method_1551().execute(() -> {
                clientlock$offlineMaintenanceFetchInFlight = false;

                // A new text replaces the visible MOTD only while offline; otherwise it is kept
                // for the next failure. A failed fetch never clears an older cached text; one that
                // answers without a notice does.
                if (builtF != null) {
                    clientlock$offlineMaintenanceMotd = builtF;
                    clientlock$offlineMaintenanceFetchedAtMs = System.currentTimeMillis();
                    if (clientlock$serverState == STATE_OFFLINE) clientlock$lastMotd = builtF;
                    clientlock$log("maintenance motd loaded from " + url);
                } else if (errF != null) {
                    clientlock$log("maintenance motd fetch failed: " + errF);
                } else {
                    clientlock$offlineMaintenanceMotd = null;
                }
            });

        }, "clientlock-motd-json");

        t.setDaemon(true);
        t.start();
    }

    /**
     * Builds a multi-line notice from the title, then a start line with an approximate end, a
     * duration line and a notes line. Each of those lines is added only when its data is present
     * and starts with a newline component. The card wraps this text and shows at most 6 lines for
     * OFFLINE, so a long note can be cut off.
     */
    @Unique
    private class_2561 clientlock$buildMaintenanceMotd(String title, String startsAtIso, long durationMinutes, String notes) {
        class_5250 t = class_2561.method_43470(title != null ? title : "Mantenimiento")
                .method_27695(class_124.field_1061, class_124.field_1067);

        OffsetDateTime start = null;
        OffsetDateTime end = null;

        // OffsetDateTime.parse needs ISO-8601 with an offset; anything else throws and is
        // swallowed, which drops the start and end parts while the duration line can still show.
        try {
            if (startsAtIso != null && !startsAtIso.isBlank()) {
                start = OffsetDateTime.parse(startsAtIso);
                // For example, a 90-minute duration puts the end 90 minutes after the start on the
                // start line, and also adds a separate "90 min" line.
                if (durationMinutes > 0) end = start.plusMinutes(durationMinutes);
            }
        } catch (Throwable ignored) {}

        // Times are printed as day/month/year hours:minutes in the offset given in starts_at, not
        // converted to the local zone.
        DateTimeFormatter fmt =
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", new Locale("es", "ES"));

        if (start != null) {
            t = t.method_10852(class_2561.method_43470("\n").method_27692(class_124.field_1070));
            t = t.method_10852(class_2561.method_43470("Inicio: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(fmt.format(start)).method_27692(class_124.field_1068));

            if (end != null) {
                t = t.method_10852(class_2561.method_43470("  •  ").method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470("Fin aprox.: ").method_27692(class_124.field_1080))
                        .method_10852(class_2561.method_43470(fmt.format(end)).method_27692(class_124.field_1068));
            }
        }

        // Zero or negative minutes, including the -1 used for a missing value, skip this line.
        if (durationMinutes > 0) {
            t = t.method_10852(class_2561.method_43470("\n").method_27692(class_124.field_1070));
            t = t.method_10852(class_2561.method_43470("Duración aprox.: ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(durationMinutes + " min").method_27692(class_124.field_1075));
        }

        if (notes != null && !notes.isBlank()) {
            t = t.method_10852(class_2561.method_43470("\n").method_27692(class_124.field_1070));
            t = t.method_10852(class_2561.method_43470(notes).method_27692(class_124.field_1063));
        }

        return t;
    }

    /**
     * The text is "Jugar" in every state and only its style changes, with CHECKING getting its own
     * style; nothing happens before init has created the button.
     */
    @Unique
    private void clientlock$updatePlayButtonLabel() {
        if (clientlock$playButton == null) return;

        class_2561 label;
        if (clientlock$serverState == STATE_ONLINE) {
            label = class_2561.method_43470("Jugar").method_27692(class_124.field_1060);
        } else if (clientlock$serverState == STATE_OFFLINE) {
            label = class_2561.method_43470("Jugar").method_27692(class_124.field_1061);
        } else if (clientlock$serverState == STATE_INCOMPATIBLE) {
            label = class_2561.method_43470("Jugar").method_27692(class_124.field_1065);
        } else {
            label = class_2561.method_43470("Jugar").method_27692(class_124.field_1054);
        }

        clientlock$playButton.method_25355(label);
    }

    /**
     * Injected at the head with cancellable = true: it draws the background, the status card, the
     * inherited class_437 method_25394 and the footer, then cancels so the target's own render
     * body does not run. If any step throws, the trace is printed and the callback is not
     * cancelled, so the target's render runs after this partial frame.
     */
    @Inject(method = "method_25394", at = @At("HEAD"), cancellable = true)
    private void clientlock$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        try {
            clientlock$drawBackgroundContainMax(context);
            clientlock$drawServerStatus(context);
            super.method_25394(context, mouseX, mouseY, delta);
            clientlock$drawFooter(context);

            ci.cancel();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Unique
    private void clientlock$drawBackgroundContainMax(class_332 ctx) {
        int sw = this.field_22789;
        int sh = this.field_22790;

        // Filled with black first, so the bars left by aspect-fit scaling are black.
        ctx.method_25294(0, 0, sw, sh, 0xFF000000);

        // The smaller ratio keeps the whole image visible. On a 320×240 screen with a 1920×1080
        // image, scale = min(0.1667, 0.2222) = 0.1667, which gives 320×180 drawn at y = (240 −
        // 180) / 2 = 30.
        float scale = Math.min((float) sw / BG_W, (float) sh / BG_H);
        int dw = Math.round(BG_W * scale);
        int dh = Math.round(BG_H * scale);

        int x = (sw - dw) / 2;
        int y = (sh - dh) / 2;

        // The sizes come from BG_W and BG_H, which loadBgDimensionsOnce reads from the image file
        // so they match the texture.
        ctx.method_25302(
                class_10799.field_56883,
                clientlock$background,
                x, y,
                0.0f, 0.0f,
                dw, dh,
                BG_W, BG_H,
                BG_W, BG_H
        );
    }

    /**
     * Panelito:
     * - Se coloca justo encima de los botones (mismo left + width).
     * - Fondo oscuro translúcido + outline.
     * - Máximo 2 líneas de MOTD (6 si está OFFLINE).
     */
    @Unique
    private void clientlock$drawServerStatus(class_332 ctx) {
        // Nothing is drawn before init has created the play button, because the card's position is
        // taken from it.
        if (clientlock$playButton == null) return;

        final int cardW = 220; // mismo ancho que los botones (centrado)
        final int left = clientlock$playButton.method_46426();
        final int playY = clientlock$playButton.method_46427();

        final int sidePad = 8;
        final int topPad = 7;

        class_2561 header = clientlock$buildHeaderText();

        // Wrapped to 204 pixels, the card width minus both side pads.
        List<class_5481> motdLines = this.field_22793.method_1728(clientlock$lastMotd, cardW - sidePad * 2);
        // En OFFLINE permitimos más líneas (mantenimiento: título + inicio + fin + duración + notas)
        int maxMotdLines = clientlock$serverState == STATE_OFFLINE ? 6 : 2;
        int motdCount = Math.min(maxMotdLines, motdLines.size());

        int lineH = this.field_22793.field_2000;
        // The height is the header line, a 3-pixel gap and the MOTD lines shown, padded by 7 above
        // and below; with field_2000 = 9 and two MOTD lines that is 7 + 9 + 3 + 18 + 7 = 44.
        int cardH = topPad + lineH + 3 + (motdCount * lineH) + topPad;

        // The card ends 8 pixels above the play button; on a short screen the clamp at 4 can push
        // it down over the buttons.
        int top = playY - 8 - cardH;
        if (top < 4) top = 4;

        // Fondo oscuro
        ctx.method_25294(left, top, left + cardW, top + cardH, clientlock$panelBg);

        // Outline (sutil)
        clientlock$drawOutline(ctx, left, top, cardW, cardH, clientlock$panelOutline);

        // Textos
        int y = top + topPad;
        ctx.method_27535(this.field_22793, header, left + sidePad, y, 0xFFFFFFFF);
        y += lineH + 3;
        // Lines beyond the cap are not drawn, and no ellipsis is added.
        for (int i = 0; i < motdCount; i++) {
            ctx.method_35720(this.field_22793, motdLines.get(i), left + sidePad, y + (i * lineH), 0xFFE0E0E0);
        }
    }

    /**
     * Draws a one-pixel frame as four fills, for the top, bottom, left and right edges, all inside
     * the w × h box.
     */
    @Unique
    private void clientlock$drawOutline(class_332 ctx, int x, int y, int w, int h, int argb) {
        ctx.method_25294(x, y, x + w, y + 1, argb);
        ctx.method_25294(x, y + h - 1, x + w, y + h, argb);
        ctx.method_25294(x, y, x + 1, y + h, argb);
        ctx.method_25294(x + w - 1, y, x + w, y + h, argb);
    }

    /**
     * Builds "Servidor: " plus the state word. ONLINE adds the last round-trip time, or "--" when
     * it is unknown; ONLINE and OFFLINE add the updating dots while a refresh ping is running, and
     * CHECKING carries the checking dots instead.
     */
    @Unique
    private class_2561 clientlock$buildHeaderText() {
        class_5250 prefix = class_2561.method_43470("Servidor: ").method_27692(class_124.field_1080);

        if (clientlock$serverState == STATE_ONLINE) {
            String ping = clientlock$lastPingMs >= 0 ? (clientlock$lastPingMs + "ms") : "--";
            class_5250 t = prefix
                    .method_10852(class_2561.method_43470("ONLINE").method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(ping).method_27692(class_124.field_1060));

            if (clientlock$pingInFlight) {
                t = t.method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470(clientlock$updatingDotsSpaced()).method_27692(class_124.field_1054));
            }

            return t;

        } else if (clientlock$serverState == STATE_OFFLINE) {
            class_5250 t = prefix
                    .method_10852(class_2561.method_43470("OFFLINE").method_27692(class_124.field_1061));

            if (clientlock$pingInFlight) {
                t = t.method_10852(class_2561.method_43470("  ").method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470(clientlock$updatingDotsSpaced()).method_27692(class_124.field_1054));
            }

            return t;

        } else if (clientlock$serverState == STATE_INCOMPATIBLE) {
            return prefix.method_10852(class_2561.method_43470("INCOMPATIBLE").method_27692(class_124.field_1065));

        } else {
            return prefix.method_10852(class_2561.method_43470("COMPROBANDO" + clientlock$checkingDots()).method_27692(class_124.field_1054));
        }
    }

    // Footer (esquina inferior izquierda) con dos líneas
    @Unique
    private void clientlock$drawFooter(class_332 context) {
        // Draws two lines at the bottom left, 10 pixels apart, with the lower one 10 pixels above
        // the bottom edge; the first carries the version from ClientLockClient and the second the
        // value from class_155.method_16673().
        String line1 = "Modpack Northwind version: " + ClientLockClient.modVersion();
        String mcVer = class_155.method_16673().comp_4025();
        String line2 = "Minecraft " + mcVer + "/Fabric (con mods)";

        int x = 2;
        int y2 = this.field_22790 - 10;
        int y1 = y2 - 10;

        context.method_51433(this.field_22793, line1, x, y1, 0xFFFFFFFF, true);
        context.method_51433(this.field_22793, line2, x, y2, 0xFFFFFFFF, true);
    }

    /**
     * Builds the address from the cached config, falling back to a fresh one, and creates a new
     * class_642 entry on each click; that entry is passed with this screen, the client and the
     * parsed address to class_412.method_36877.
     */
    @Unique
    private void clientlock$connect() {
        ClientLockConfig cfg = (clientlock$cfg != null) ? clientlock$cfg : ClientLockClient.configOrDefault();
        var client = class_310.method_1551();

        String addrStr = cfg.server().host() + ":" + cfg.server().port();
        class_639 addr = class_639.method_2950(addrStr);
        class_642 info = new class_642("Northwind", addrStr, class_642.class_8678.field_45611);

        class_412.method_36877(this, client, addr, info, false, null);
    }

    /**
     * Resolves the configured background id and reads its pixel size from the classpath resource
     * /assets/<namespace>/<path>, built from the id's two parts. An id that does not parse keeps
     * BACKGROUND; a resource missing from the classpath, or an unreadable image, leaves the
     * 1920×1080 defaults.
     */
    @Unique
    private static void clientlock$loadBgDimensionsOnce() {
        if (BG_DIM_LOADED) return;
        BG_DIM_LOADED = true;

        class_2960 configured = class_2960.method_12829(ClientLockClient.configOrDefault().ui().background());
        if (configured != null) clientlock$background = configured;
        final String cp = "/assets/" + clientlock$background.method_12836() + "/" + clientlock$background.method_12832();
        try (InputStream in = TitleScreenMixin.class.getResourceAsStream(cp)) {
            if (in == null) return;
            class_1011 img = class_1011.method_4309(in);
            BG_W = img.method_4307();
            BG_H = img.method_4323();
            img.close();
        } catch (Throwable ignored) {}
    }

    @Unique
    @Nullable
    private Object clientlock$resolveBackendFromClientFields(@Nullable Class<?> backendType) {
        if (backendType == null) return null;

        class_310 client = class_310.method_1551();
        Class<?> c = client.getClass();

        while (c != null) {
            try {
                for (Field f : c.getDeclaredFields()) {
                    if (backendType.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object v = f.get(client);
                        if (v != null) return v;
                    }
                }
            } catch (Throwable ignored) {}
            c = c.getSuperclass();
        }

        return null;
    }

    @Unique
    @Nullable
    private Object clientlock$resolveBackendFallback(@Nullable Class<?> bt) {
        if (bt == null) return null;

        try {
            Method remote = null;
            for (Method m : bt.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (!m.getName().equals("remote")) continue;
                if (m.getParameterCount() != 1) continue;
                Class<?> p0 = m.getParameterTypes()[0];
                if ((p0 == boolean.class || p0 == Boolean.class) && bt.isAssignableFrom(m.getReturnType())) {
                    remote = m;
                    break;
                }
            }
            if (remote != null) {
                try {
                    Object v = remote.invoke(null, true);
                    if (v != null) return v;
                } catch (Throwable ignored) {}
                try {
                    Object v = remote.invoke(null, false);
                    if (v != null) return v;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            if (bt.isEnum()) {
                Object[] c = bt.getEnumConstants();
                if (c != null && c.length > 0) {
                    Object preferred = null;
                    for (Object o : c) {
                        String name = String.valueOf(o).toUpperCase();
                        if (name.contains("VANILLA") || name.contains("DEFAULT") || name.contains("TCP") || name.contains("SOCKET")) {
                            preferred = o;
                            break;
                        }
                    }
                    if (preferred == null) preferred = c[0];
                    if (preferred != null) return preferred;
                }
            }
        } catch (Throwable ignored) {}

        try {
            Field preferred = null;
            Field first = null;

            for (Field f : bt.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                if (!bt.isAssignableFrom(f.getType())) continue;

                f.setAccessible(true);
                if (first == null) first = f;

                String n = f.getName().toUpperCase();
                if (n.contains("DEFAULT") || n.contains("VANILLA")) {
                    preferred = f;
                    break;
                }
            }

            Field pick = preferred != null ? preferred : first;
            if (pick == null) return null;

            Object v = pick.get(null);
            return v;

        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private void clientlock$startTcpProbe() {
        final String hostFinal = clientlock$serverHost;
        final int portFinal = clientlock$serverPort;

        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            boolean ok = false;

            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(hostFinal, portFinal), 3000);
                ok = true;
            } catch (Throwable ignored) {
                ok = false;
            }

            long rtt = System.currentTimeMillis() - start;
            final boolean okFinal = ok;
            final long rttFinal = rtt;

            try {
                class_310.method_1551().execute(() -> {
                    clientlock$pingInFlight = false;

                    if (okFinal) {
                        clientlock$serverState = STATE_ONLINE;
                        clientlock$lastPingMs = rttFinal;
                        clientlock$lastMotd = clientlock$mkStatusText(
                                "Fallback TCP OK (sin MOTD). RTT=" + rttFinal + "ms",
                                "Servidor disponible",
                                class_124.field_1060
                        );
                        clientlock$log("TCP fallback OK RTT=" + rttFinal + "ms");
                    } else {
                        clientlock$serverState = STATE_OFFLINE;
                        clientlock$lastPingMs = -1;

                        clientlock$lastMotd = clientlock$mkStatusText(
                                "Fallback TCP FAIL (host/puerto cerrado o sin ruta)",
                                "Servidor sin conexión",
                                class_124.field_1061
                        );
                        clientlock$log("TCP fallback FAIL");
                    }

                    clientlock$add4Scheduled = false;
                });
            } catch (Throwable ignored) {}
        }, "clientlock-tcp-probe");

        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes at info level only when debug details are on, and swallows any logging error.
     */
    @Unique
    private void clientlock$log(String msg) {
        try { if (clientlock$debugDetails) CLIENTLOCK_LOG.info(msg); } catch (Throwable ignored) {}
    }

    @Unique
    private String ignoredToString(Throwable t) {
        try {
            if (t == null) return "<null>";
            String n = t.getClass().getSimpleName();
            String m = t.getMessage();
            return n + (m != null ? (" - " + m) : "");
        } catch (Throwable ignored) {
            return "<err>";
        }
    }

    // =========================
    // Status Request (MOTD) raw
    // =========================
    @Unique
    private static String clientlock$statusRequest(String host, int port, int protocolVersion,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Performs the server list status exchange over a plain socket: a handshake packet that
        // asks for the status state, an empty status request, then one response packet whose
        // payload is a packet id followed by a JSON string. Each packet is prefixed with its
        // length as a VarInt. The connect and the reads are bounded by the given timeouts, which
        // surface as SocketTimeoutException.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // The read timeout applies to each blocking read, not to the exchange as a whole.
            socket.setSoTimeout(readTimeoutMs);

            try (DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                 DataInputStream in = new DataInputStream(socket.getInputStream())) {

                // Handshake packet (id 0x00)
                ByteArrayOutputStream handshakeBytes = new ByteArrayOutputStream();
                DataOutputStream hs = new DataOutputStream(handshakeBytes);
                writeVarInt(hs, 0x00);
                writeVarInt(hs, protocolVersion);
                // The host string is sent as given, not as the resolved address.
                writeString(hs, host);
                // The port is sent as an unsigned 16-bit big-endian value; 25565, for example,
                // becomes the bytes 0x63 0xDD.
                hs.writeShort(port & 0xFFFF);
                writeVarInt(hs, 1); // next state = status
                // Built in a buffer first because the frame's length prefix must be known before
                // the body is written.
                writePacket(out, handshakeBytes.toByteArray());

                // Status request packet (id 0x00)
                ByteArrayOutputStream reqBytes = new ByteArrayOutputStream();
                DataOutputStream rq = new DataOutputStream(reqBytes);
                // The status request is only the id, so its frame is the two bytes 0x01 0x00.
                writeVarInt(rq, 0x00);
                writePacket(out, reqBytes.toByteArray());

                // Read status response (id 0x00)
                byte[] resp = readPacket(in);
                DataInputStream respIn = new DataInputStream(new ByteArrayInputStream(resp));
                int pid = readVarInt(respIn);
                // Any other id is rejected instead of being parsed as JSON.
                if (pid != 0x00) {
                    throw new IOException("Unexpected packet id " + pid + " for status response");
                }
                return readString(respIn);
            }
        }
    }

    @Unique
    private static String clientlock$extractMotd(String json) {
        // Returns null for blank input, for a body that is not an object (getAsJsonObject throws)
        // or when description is missing; a present description is flattened to plain text.
        if (json == null || json.isBlank()) return null;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("description")) return null;
            JsonElement desc = root.get("description");
            return clientlock$flattenText(desc);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Concatenates the plain text of a description, recursively: a string is returned as it is, an
     * array joins its parts, and an object joins its text with each element of extra. For example
     * {"text":"A","extra":[{"text":"B"},"C"]} flattens to "ABC"; styles and any other keys are
     * ignored.
     */
    @Unique
    private static String clientlock$flattenText(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;

        if (el.isJsonPrimitive()) {
            return el.getAsString();
        }

        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : arr) {
                String p = clientlock$flattenText(e);
                if (p != null) sb.append(p);
            }
            return sb.toString();
        }

        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            StringBuilder sb = new StringBuilder();

            if (obj.has("text") && obj.get("text").isJsonPrimitive()) {
                sb.append(obj.get("text").getAsString());
            }
            if (obj.has("extra") && obj.get("extra").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("extra")) {
                    String p = clientlock$flattenText(e);
                    if (p != null) sb.append(p);
                }
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * Frames a packet body with its VarInt length and flushes, so the server receives it before
     * the next read.
     */
    @Unique
    private static void writePacket(DataOutputStream out, byte[] packetData) throws IOException {
        writeVarInt(out, packetData.length);
        out.write(packetData);
        out.flush();
    }

    @Unique
    private static byte[] readPacket(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        // Negative lengths and anything over 1,048,576 bytes are rejected before allocating, so a
        // corrupt prefix does not lead to a huge array.
        if (length < 0 || length > 1_048_576) {
            throw new IOException("Invalid packet length: " + length);
        }
        byte[] data = new byte[length];
        // readFully blocks until every byte arrives, bounded by the socket read timeout, and
        // throws EOFException if the stream ends first.
        in.readFully(data);
        return data;
    }

    @Unique
    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters, so a non-ASCII host is measured
        // correctly.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.write(b);
    }

    @Unique
    private static String readString(DataInputStream in) throws IOException {
        int len = readVarInt(in);
        // Uses the same cap as readPacket, checked before the allocation.
        if (len < 0 || len > 1_048_576) {
            throw new IOException("Invalid string length: " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Writes 7 bits per byte, lowest group first, and sets the high bit while more groups follow.
     * For 300, bits above 0x7F are present, so 0xAC ((300 & 0x7F) | 0x80) is written and 300 >>> 7
     * = 2 remains, which is written as 0x02. The unsigned shift makes a negative value end after
     * five bytes.
     */
    @Unique
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v & 0x7F);
    }

    /**
     * Reverses writeVarInt: each byte's low 7 bits are placed at 7 × its index, and reading stops
     * at the first byte without the high bit, so 0xAC 0x02 gives 44 | (2 << 7) = 300. A sixth byte
     * throws, which matches the five-byte limit of a 32-bit value.
     */
    @Unique
    private static int readVarInt(DataInputStream in) throws IOException {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            read = in.readByte();
            int value = (read & 0x7F);
            result |= (value << (7 * numRead));
            numRead++;
            if (numRead > 5) {
                throw new IOException("VarInt too big");
            }
        } while ((read & 0x80) != 0);
        return result;
    }
}
