package com.fennodor.clientlock;

public final class ColorUtil {
	private ColorUtil() {}

	/**
	 * "#AARRGGBB" is taken as is and "#RRGGBB" as opaque. Null, blank, another length or non-hex
	 * text gives the fallback.
	 */
	public static int parseToArgb(String text, int fallback) {
		if (text == null) return fallback;
		String s = text.trim();
		if (!s.startsWith("#") || (s.length() != 9 && s.length() != 7)) return fallback;
		try {
			int v = Integer.parseUnsignedInt(s.substring(1), 16);
			return s.length() == 7 ? 0xFF000000 | v : v;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
