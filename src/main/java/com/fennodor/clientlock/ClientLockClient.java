/*
 * Client entry point: it loads the config, registers the stop callback with ClientLockRuntime,
 * applies pending mod changes unless they are deferred until exit, and starts the background sync.
 * A stop request goes through ClientLockRuntime to beginShutdownSequence, which builds a
 * ShutdownSequence from the pending apply.txt and stores it in SHUTDOWN. The end-of-tick callback
 * drives that sequence. It shows a summary, then each step for two seconds, then a five-second
 * countdown, and finally queues the client stop on the client's own thread. SHUTDOWN and
 * STOPPING_NOW are static state shared between the callback, the stop path and outside readers.
 */
package com.fennodor.clientlock;

import com.fennodor.clientlock.sync.ModSyncService;
import com.fennodor.clientlock.sync.PendingApplier;
import com.fennodor.clientlock.sync.SplashStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class ClientLockClient implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("clientlock");

	/**
	 * Null until onInitializeClient runs, so callers that may run earlier should use
	 * configOrDefault. It is volatile so that a write made on one thread is seen by readers on
	 * other threads.
	 */
	private static volatile ClientLockConfig CONFIG;
	/**
	 * Non-null only while a shutdown sequence runs. beginShutdownSequence sets it, and tick clears
	 * it once the stop has been queued.
	 */
	private static volatile ShutdownSequence SHUTDOWN;
	/**
	 * Becomes true just before the stop is queued and is never reset.
	 */
	private static volatile boolean STOPPING_NOW = false;

	public static ClientLockConfig getConfig() {
		return CONFIG;
	}

	public static boolean isStoppingNow() {
		return STOPPING_NOW;
	}

	@Override
	public void onInitializeClient() {
		// Must run first, because every step below reads CONFIG.
		CONFIG = ConfigManager.loadOrCreate();
		
		// Register stopper callback
		ClientLockRuntime.setStopper(ClientLockClient::beginShutdownSequence);

		// Tick the shutdown sequence (shows steps, then forces exit)
		ClientTickEvents.END_CLIENT_TICK.register((client) -> {
			// Reads the volatile field once, so the null check and the call use the same instance
			// even though tick itself sets SHUTDOWN to null.
			ShutdownSequence seq = SHUTDOWN;
			if (seq != null) seq.tick(client);
		});

		// Apply pending changes now, unless they are deferred until after exit.
		boolean hadPending = false;
		// With applyAfterExit set, nothing is applied here and hadPending stays false.
		if (!CONFIG.sync().applyAfterExit()) {
			hadPending = PendingApplier.applyIfPresent(CONFIG);
		}

		// Preparar estado inicial del overlay de carga
		if (!hadPending) {
			SplashStatus.set(SplashStatus.Phase.IDLE, "Iniciando…", 0.05D);
		}

		// Start background sync
		ModSyncService.startSyncAsync(CONFIG);
	}

	/**
	 * Only the first call builds a sequence. ClientLockRuntime already lets only one request
	 * through, and the null check guards direct callers. A null reason becomes "", which tick
	 * treats as blank and logs with the generic message.
	 */
	private static void beginShutdownSequence(String reason) {
		if (SHUTDOWN != null) return;
		ClientLockConfig cfg = configOrDefault();
		SHUTDOWN = ShutdownSequence.create(cfg, reason == null ? "" : reason);
		// Push initial splash state. Actual text will be updated on the client thread.
		SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Sincronizando modpack…", 0.0D);
	}

	@Environment(EnvType.CLIENT)
	private static final class ShutdownSequence {
		private static final long OP_DISPLAY_MS = 2000L; // 2s per operation
		private static final long COUNTDOWN_MS = 5000L;  // 5s countdown

		private final List<String> steps;
		private final String reason;
		/**
		 * Index of the next step message to show.
		 */
		private int index = 0;
		/**
		 * Time at which the next step may be shown; 0 means not yet scheduled.
		 */
		private long nextStepAtMs = 0L;
		private boolean summaryShown = false;
		/**
		 * 0 means the countdown has not started. This field is what separates the step phase from
		 * the countdown phase.
		 */
		private long countdownEndMs = 0L;
		/**
		 * -1 makes the first countdown tick always push a message.
		 */
		private int lastCountdownShown = -1;
		/**
		 * Ensures the stop is queued once even if tick runs again before SHUTDOWN is cleared.
		 */
		private boolean scheduledStop = false;

		private ShutdownSequence(List<String> steps, String reason) {
			this.steps = steps;
			this.reason = reason;
		}

		static ShutdownSequence create(ClientLockConfig cfg, String reason) {
			List<String> steps = readApplySteps(cfg);
			return new ShutdownSequence(steps, reason);
		}

		/**
		 * With three steps starting at t=0: the summary "Se aplicarán 3 cambios…" shows at 0 s,
		 * the steps show at 2 s, 4 s and 6 s with progress 1/3, 2/3 and 1.0, the countdown starts
		 * at 8 s, and the stop is queued once the countdown runs out at about 13 s.
		 */
		void tick(class_310 client) {
			long now = System.currentTimeMillis();
			if (countdownEndMs == 0L) {
				if (!summaryShown && !steps.isEmpty()) {
					summaryShown = true;
					SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Se aplicarán " + steps.size() + " cambios…", 0.0D);
					nextStepAtMs = now + OP_DISPLAY_MS;
					return;
				}
				// If no steps, go directly to countdown with a short summary line
				if (steps.isEmpty()) {
					countdownEndMs = now + COUNTDOWN_MS;
					lastCountdownShown = -1;
					SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Reiniciando para aplicar cambios…", 1.0D);
					return;
				}

				if (nextStepAtMs == 0L) nextStepAtMs = now;
				if (now < nextStepAtMs) return;

				if (index < steps.size()) {
					String msg = steps.get(index);
					// Progress is (index+1)/size, clamped to [0,1]. For example, index 0 of 4
					// gives 0.25, and a single step gives 1.0 straight away.
					double p = Math.max(0.0D, Math.min(1.0D, steps.size() <= 1 ? 1.0D : ((double)(index + 1) / steps.size())));
					SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, msg, p);
					index++;
					nextStepAtMs = now + OP_DISPLAY_MS;
					return;
				}

				// Done showing ops -> start countdown
				countdownEndMs = now + COUNTDOWN_MS;
				lastCountdownShown = -1;
				SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, "Reiniciando para aplicar cambios…", 1.0D);
				return;
			}

			long remainingMs = Math.max(0L, countdownEndMs - now);
			// Rounding up means 4300 ms shows as 5 s and 1 ms as 1 s, so "0s" appears only when
			// the time is fully up. The status is pushed only when this whole-second value
			// changes.
			int remainingSec = (int) Math.ceil(remainingMs / 1000.0D);
			if (remainingSec != lastCountdownShown) {
				lastCountdownShown = remainingSec;
				String msg = "Cerrando Minecraft en " + remainingSec + "s para aplicar el modpack…";
				SplashStatus.set(SplashStatus.Phase.RESTART_REQUIRED, msg, 1.0D);
			}

			if (remainingMs <= 0L && !scheduledStop) {
				scheduledStop = true;
				// Stop the client on its own thread.
				if (reason != null && !reason.isBlank()) {
					LOGGER.warn("Stopping client: {}", reason);
				} else {
					LOGGER.warn("Stopping client: modpack sync required");
				}
				// Set before the stop is queued, so code running during the stop already sees it.
				STOPPING_NOW = true;
				// execute hands the call to the client's own thread instead of running it from
				// inside the tick callback.
				client.execute(client::method_1592);
				SHUTDOWN = null;
			}
		}

		/**
		 * Reads remove/add operations from mods/&lt;pending dir&gt;/apply.txt.
		 * Generates human steps: first "Cuarentena: <archivo>" for REMOVE, then "Instalando: <archivo>" for ADD.
		 */
		private static List<String> readApplySteps(ClientLockConfig cfg) {
			List<String> steps = new ArrayList<>();
			try {
				// The path is relative to the working directory: mods/<pendingDir>/apply.txt.
				Path apply = Path.of("mods").resolve(cfg.sync().pendingDir()).resolve("apply.txt");
				if (!Files.exists(apply)) return steps;
				List<String> lines = Files.readAllLines(apply, StandardCharsets.UTF_8);
				List<String> removes = new ArrayList<>();
				List<String> adds = new ArrayList<>();
				for (String raw : lines) {
					if (raw == null) continue;
					String line = raw.trim();
					if (line.isEmpty() || line.startsWith("#")) continue;
					int idx = line.indexOf('|');
					// Needs a non-empty key before the first '|' and text after it. "REMOVE|a.jar"
					// is kept, while "|a.jar" and "ADD|" are skipped. Keys other than REMOVE and
					// ADD are ignored.
					if (idx <= 0 || idx >= line.length() - 1) continue;
					String k = line.substring(0, idx).trim().toUpperCase(Locale.ROOT);
					String f = line.substring(idx + 1).trim();
					if (f.isEmpty()) continue;
					if (k.equals("REMOVE")) {
						removes.add("Cuarentena: " + f);
					} else if (k.equals("ADD")) {
						adds.add("Instalando: " + f);
					}
				}
				// Removals always come before additions, whatever their order in the file.
				steps.addAll(removes);
				steps.addAll(adds);
			} catch (Exception ignored) {}
			return steps;
		}
	}

	public static ClientLockConfig configOrDefault() {
		ClientLockConfig c = CONFIG;
		// Falls back to the built-in defaults before initialisation, without storing them.
		return c != null ? c : ClientLockConfig.defaults();
	}

	public static String modVersion() {
		// Returns "unknown" when no mod container with id "clientlock" is loaded.
		return FabricLoader.getInstance().getModContainer("clientlock")
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse("unknown");
	}

	/**
	 * Public API: request a safe client stop. Only the first request takes effect.
	 *
	 * @param reason human-readable reason for the stop (shown in logs)
	 */
	public static void requestStop(String reason) {
		// Only the first request across the process reaches the stopper. Later ones are dropped by
		// ClientLockRuntime's flag.
		ClientLockRuntime.requestStop(reason);
	}
}
