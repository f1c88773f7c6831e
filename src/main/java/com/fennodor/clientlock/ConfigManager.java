/*
 * Loads config/clientlock.toml, relative to the working directory, creating the directory when
 * needed. An existing file is parsed and returned. If the file is missing or reading or parsing
 * fails, the defaults are written to the file, replacing any invalid one, and then returned. A
 * failed write is only logged.
 */
package com.fennodor.clientlock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigManager {
	private static final String FILE_NAME = "clientlock.toml";

	private ConfigManager() {}

	public static ClientLockConfig loadOrCreate() {
		Path cfgDir = Path.of("config");
		Path cfgFile = cfgDir.resolve(FILE_NAME);
		try {
			if (Files.notExists(cfgDir)) {
				Files.createDirectories(cfgDir);
			}
			if (Files.exists(cfgFile)) {
				String text = Files.readString(cfgFile, StandardCharsets.UTF_8);
				ClientLockConfig parsed = TomlLite.parse(text);
				// parse returns null only for null text, so any readable file is returned here,
				// with absent or bad values replaced by defaults.
				if (parsed != null) return parsed;
			}
		} catch (Exception e) {
			ClientLockLog.LOGGER.warn("Invalid config; using defaults. File={}", cfgFile, e);
		}

		// Write defaults if missing/invalid
		ClientLockConfig def = ClientLockConfig.defaults();
		try {
			Files.writeString(cfgFile, TomlLite.toToml(def), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ClientLockLog.LOGGER.warn("Could not write default config {}", cfgFile, e);
		}
		return def;
	}
}
