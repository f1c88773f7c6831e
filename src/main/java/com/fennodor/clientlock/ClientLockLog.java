/*
 * Shared SLF4J logger under the name "clientlock", the same name ClientLockClient.LOGGER uses.
 */
package com.fennodor.clientlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central logging surface.
 */
public final class ClientLockLog {
	public static final Logger LOGGER = LoggerFactory.getLogger("clientlock");

	private ClientLockLog() {}
}
