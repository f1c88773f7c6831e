/*
 * Process-wide bridge that lets any code request a client stop. ClientLockClient installs the
 * callback during init. The first requestStop call flips the one-shot flag and forwards the
 * reason; every later call returns at once. A request made before the callback is set is only
 * logged, and the flag still blocks any later request.
 */
package com.fennodor.clientlock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Small global bridge to request a safe client stop.
 */
public final class ClientLockRuntime {
	private static final AtomicReference<Consumer<String>> STOPPER = new AtomicReference<>();
	private static final AtomicBoolean STOP_REQUESTED = new AtomicBoolean(false);

	private ClientLockRuntime() {}

	public static void setStopper(Consumer<String> stopper) {
		STOPPER.set(stopper);
	}

	public static boolean isStopRequested() {
		return STOP_REQUESTED.get();
	}

	/**
	 * Requests a safe stop. Idempotent.
	 */
	public static void requestStop(String reason) {
		if (!STOP_REQUESTED.compareAndSet(false, true)) return;
		Consumer<String> s = STOPPER.get();
		if (s != null) {
			s.accept(reason);
		} else {
			ClientLockLog.LOGGER.warn("Stop requested but stopper not set. Reason={}", reason);
		}
	}
}
