/*
 * Reads and writes the config as a small TOML subset. parse strips comments line by line, flattens
 * each "key = value" into a "section.key" map entry, then reads a fixed set of keys and falls back
 * to the defaults for any that are absent or unparseable. toToml writes that same key set back
 * under the same section names. A key repeated later in the text overwrites the earlier value.
 */
package com.fennodor.clientlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimal TOML subset parser/serializer for our own config.
 *
 * <p>Supports:
 * <ul>
 *   <li>Sections: [section]</li>
 *   <li>Key values: key = "string" | integer | boolean</li>
 * </ul>
 *
 * Not a full TOML implementation.
 */
public final class TomlLite {
	private TomlLite() {}

	/**
	 * Cuts the line at the first '#' outside quotes. Inside double quotes a backslash escapes the
	 * next character, while single quotes have no escapes. For example, url = "a#b" # c becomes
	 * url = "a#b" followed by a trailing space, which parse then trims.
	 */
	private static String stripComments(String raw) {
		if (raw == null || raw.isEmpty()) return "";
		boolean inSingle = false;
		boolean inDouble = false;
		boolean escape = false;

		StringBuilder sb = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);

			if (inDouble) {
				if (escape) {
					escape = false;
				} else if (c == '\\') {
					escape = true;
				} else if (c == '"') {
					inDouble = false;
				}
				sb.append(c);
				continue;
			}
			if (inSingle) {
				if (c == '\'') {
					inSingle = false;
				}
				sb.append(c);
				continue;
			}

			if (c == '#') {
				break;
			}

			if (c == '"') {
				inDouble = true;
			} else if (c == '\'') {
				inSingle = true;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static ClientLockConfig parse(String toml) {
		if (toml == null) return null;
		Map<String, String> kv = new HashMap<>();
		String section = "";

		// Accepts both LF and CRLF line endings.
		for (String raw : toml.split("\r?\n")) {
			String line = stripComments(raw);
			line = line.trim();
			if (line.isEmpty()) continue;
			// Requiring length >= 3 rejects "[]". Section names are used as plain prefixes, so
			// "[a.b]" gives keys like "a.b.key".
			if (line.startsWith("[") && line.endsWith("]") && line.length() >= 3) {
				section = line.substring(1, line.length() - 1).trim();
				continue;
			}
			int eq = line.indexOf('=');
			// Skips lines with no '=' or with an empty key. The split is at the first '=', so "a =
			// b=c" gives the value "b=c".
			if (eq <= 0) continue;
			String key = line.substring(0, eq).trim();
			String val = line.substring(eq + 1).trim();
			val = stripOptionalQuotes(val);
			// Keys placed before any section header get no prefix, so they match none of the
			// lookups below.
			String fullKey = section.isEmpty() ? key : section + "." + key;
			kv.put(fullKey, val);
		}

		ClientLockConfig def = ClientLockConfig.defaults();

		String apiUrl = kv.getOrDefault("api.url", def.api().url());
		String host = kv.getOrDefault("server.host", def.server().host());
		// A missing or non-numeric port falls back to the default 25565.
		int port = parseInt(kv.get("server.port"), def.server().port());
		String bg = kv.getOrDefault("ui.background", def.ui().background());
		String lc = kv.getOrDefault("ui.loading_color", def.ui().loadingColor());

		boolean enforce = parseBool(kv.get("sync.enforce"), def.sync().enforce());
		boolean autoApply = parseBool(kv.get("sync.auto_apply"), def.sync().autoApply());
		boolean allowSelfUpdate = parseBool(kv.get("sync.allow_self_update"), def.sync().allowSelfUpdate());
		boolean sendSha = parseBool(kv.get("sync.send_sha256"), def.sync().sendSha256());
		boolean applyAfterExit = parseBool(kv.get("sync.apply_after_exit"), def.sync().applyAfterExit());
		boolean relaunchEnabled = parseBool(kv.get("sync.relaunch_enabled"), def.sync().relaunchEnabled());
		String relaunchCommand = kv.getOrDefault("sync.relaunch_command", def.sync().relaunchCommand());
		String pending = kv.getOrDefault("sync.pending_dir", def.sync().pendingDir());
		String quarantine = kv.getOrDefault("sync.quarantine_dir", def.sync().quarantineDir());

		boolean production = parseBool(kv.get("logging.production"), def.logging().production());

		return new ClientLockConfig(
				new ClientLockConfig.Api(apiUrl),
				new ClientLockConfig.Server(host, port),
				new ClientLockConfig.Ui(bg, lc),
				new ClientLockConfig.Sync(enforce, autoApply, allowSelfUpdate, sendSha, applyAfterExit, relaunchEnabled, relaunchCommand, pending, quarantine),
				new ClientLockConfig.Logging(production)
		);
	}

	/**
	 * "abc" and 'abc' lose their quotes, and a lone quote character becomes "". Mismatched quotes,
	 * as in "abc', are left unchanged.
	 */
	private static String stripOptionalQuotes(String v) {
		String s = v.trim();
		if (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")) {
			if (s.length() >= 2) return s.substring(1, s.length() - 1);
		}
		if (s.equals("\"") || s.equals("'")) return "";
		return s;
	}

	private static int parseInt(String v, int def) {
		if (v == null) return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Matching ignores case. Anything other than true or false, such as "yes", gives the default.
	 */
	private static boolean parseBool(String v, boolean def) {
		if (v == null) return def;
		String s = v.trim().toLowerCase();
		if (s.equals("true")) return true;
		if (s.equals("false")) return false;
		return def;
	}

	/**
	 * Strings are quoted and escaped, while booleans and the port are written bare, which is how
	 * parse reads them back.
	 */
	public static String toToml(ClientLockConfig cfg) {
		return "[api]\n"
				+ "url = \"" + escape(cfg.api().url()) + "\"\n\n"
				+ "[server]\n"
				+ "host = \"" + escape(cfg.server().host()) + "\"\n"
				+ "port = " + cfg.server().port() + "\n\n"
				+ "[ui]\n"
				+ "background = \"" + escape(cfg.ui().background()) + "\"\n"
				+ "loading_color = \"" + escape(cfg.ui().loadingColor()) + "\"\n\n"
				+ "[sync]\n"
				+ "enforce = " + cfg.sync().enforce() + "\n"
				+ "auto_apply = " + cfg.sync().autoApply() + "\n"
				+ "allow_self_update = " + cfg.sync().allowSelfUpdate() + "\n"
				+ "send_sha256 = " + cfg.sync().sendSha256() + "\n"
				+ "apply_after_exit = " + cfg.sync().applyAfterExit() + "\n"
				+ "relaunch_enabled = " + cfg.sync().relaunchEnabled() + "\n"
				+ "relaunch_command = \"" + escape(cfg.sync().relaunchCommand()) + "\"\n"
				+ "pending_dir = \"" + escape(cfg.sync().pendingDir()) + "\"\n"
				+ "quarantine_dir = \"" + escape(cfg.sync().quarantineDir()) + "\"\n\n"
				+ "[logging]\n"
				+ "production = " + cfg.logging().production() + "\n";
	}

	private static String escape(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
