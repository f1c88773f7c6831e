/*
 * Immutable configuration tree built from nested records, with defaults() giving the built-in
 * values. The compact constructors validate on construction: Api normalises its URL to a base
 * ending in "/", and Server, Ui and Sync reject null strings with a NullPointerException.
 */
package com.fennodor.clientlock;

import java.util.Objects;

public record ClientLockConfig(
		Api api,
		Server server,
		Ui ui,
		Sync sync,
		Logging logging
) {
	public static ClientLockConfig defaults() {
		return new ClientLockConfig(
				new Api("https://mods.example/"),
				new Server("play.example.com", 25565),
				new Ui("clientlock:textures/gui/background.png", "#FF1A237E"),
				new Sync(true, true, true, true, true, false, "", ".clientlock_pending", ".clientlock_quarantine"),
				new Logging(true)
		);
	}

	public record Api(String url) {
		public Api {
			String u = url == null ? "" : url.trim();
			if (u.isEmpty()) u = "https://mods.example/";
			// normalize: if user pasted full endpoint, keep base only
			String lower = u.toLowerCase();
			if (lower.endsWith("mods_inventory.php")) {
				u = u.substring(0, u.length() - "mods_inventory.php".length());
			}
			if (!u.endsWith("/")) u = u + "/";
			url = u;
		}

		public String modsInventoryUrl() {
			return url + "mods_inventory.php";
		}

		public String resolve(String relativePath) {
			// Drops one leading slash: "/a/b" resolves to base + "a/b", and a blank path gives the
			// base itself.
			if (relativePath == null || relativePath.isBlank()) return url;
			String p = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
			return url + p;
		}
	}
	public record Server(String host, int port) {
		public Server { Objects.requireNonNull(host); }
	}

	public record Ui(String background, String loadingColor) {
		public Ui {
			Objects.requireNonNull(background);
			Objects.requireNonNull(loadingColor);
		}
	}

	public record Sync(
			boolean enforce,
			boolean autoApply,
			boolean allowSelfUpdate,
			boolean sendSha256,
			boolean applyAfterExit,
			boolean relaunchEnabled,
			String relaunchCommand,
			String pendingDir,
			String quarantineDir
	) { public Sync {
			Objects.requireNonNull(relaunchCommand);
			Objects.requireNonNull(pendingDir);
			Objects.requireNonNull(quarantineDir);
		}
	}

	public record Logging(boolean production) {}

	public int loadingColorArgb() {
		// 0xFF1A237E is the fallback when the configured colour cannot be parsed; it matches the
		// default "#FF1A237E".
		return ColorUtil.parseToArgb(ui.loadingColor, 0xFF1A237E);
	}
}
