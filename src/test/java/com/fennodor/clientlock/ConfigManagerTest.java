/*
 * Tests how the config is read. ConfigManager.loadOrCreate writes the defaults to
 * config/clientlock.toml when that file is missing or unreadable, and reads the edited file
 * otherwise. TomlLite.parse falls back to defaults on bad values while handling comments, quotes
 * and odd section headers. Api normalises its URL, and loadingColorArgb goes through
 * ColorUtil.parseToArgb with the default color as fallback. Each test starts from an empty config/
 * and mods/ in the working directory.
 */
package com.fennodor.clientlock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ConfigManagerTest {
    private static final Path FILE = Path.of("config", "clientlock.toml");

    @BeforeEach
    void clean() throws Exception {
        TestFiles.resetGameDir();
    }

    @Test
    void writesDefaultsThenReadsTheEditedFile() throws Exception {
        ClientLockConfig first = ConfigManager.loadOrCreate();
        assertEquals(ClientLockConfig.defaults(), first);
        // The file must match TomlLite.toToml of the defaults exactly, because the edits below are
        // plain string replaces of known default lines.
        assertEquals(TomlLite.toToml(ClientLockConfig.defaults()), Files.readString(FILE));

        // A replace whose text is not in the file changes nothing, and the matching assertion
        // below then fails.
        TestFiles.write(FILE, Files.readString(FILE)
                .replace("https://mods.example/", "http://127.0.0.1:9/")
                .replace("port = 25565", "port = 25570")
                .replace("#FF1A237E", "#00FF00")
                .replace("enforce = true", "enforce = false")
                .replace("pending_dir = \".clientlock_pending\"", "pending_dir = \"staged\""));
        ClientLockConfig edited = ConfigManager.loadOrCreate();
        assertEquals("http://127.0.0.1:9/", edited.api().url());
        assertEquals(25570, edited.server().port());
        // "#00FF00" has 7 characters, so it is taken as opaque: 0xFF000000 | 0x00FF00 =
        // 0xFF00FF00.
        assertEquals(0xFF00FF00, edited.loadingColorArgb());
        assertFalse(edited.sync().enforce());
        assertEquals("staged", edited.sync().pendingDir());
    }

    @Test
    void unreadableFileIsRewrittenWithDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        // 0xFF and 0xFE cannot start valid UTF-8, so reading fails and the file is rewritten with
        // the defaults.
        Files.write(FILE, new byte[]{(byte) 0xFF, (byte) 0xFE, 'x'});
        assertEquals(ClientLockConfig.defaults(), ConfigManager.loadOrCreate());
        assertEquals(TomlLite.toToml(ClientLockConfig.defaults()), Files.readString(FILE, StandardCharsets.UTF_8));
    }

    @Test
    void tomlCommentsQuotesSectionsAndDefaults() {
        // The lines are joined with CRLF, so the parser must also accept Windows line endings.
        ClientLockConfig cfg = TomlLite.parse(String.join("\r\n",
                "# comment line",
                "host = \"outside-any-section\"",
                "[api]",
                "url = \"http://127.0.0.1:9/a#b\"   # trailing comment",
                "[ server ]",
                "host = 'single#quoted'",
                "port = not-a-number",
                "[]",
                "[sync]",
                "enforce = FALSE",
                "auto_apply = yes",
                "unknown_key = 1",
                "relaunch_command = \"run it\"",
                "[ui]",
                "loading_color = \"",
                ""));
        ClientLockConfig def = ClientLockConfig.defaults();
        // The '#' inside a quoted value is not taken as a comment, and the trailing slash comes
        // from Api's normalisation.
        assertEquals("http://127.0.0.1:9/a#b/", cfg.api().url());
        assertEquals("single#quoted", cfg.server().host());
        // "not-a-number" keeps the default port, "yes" keeps the default auto_apply, and "FALSE"
        // is still read as false.
        assertEquals(def.server().port(), cfg.server().port());
        assertFalse(cfg.sync().enforce());
        assertEquals(def.sync().autoApply(), cfg.sync().autoApply());
        assertEquals("run it", cfg.sync().relaunchCommand());
        // An unterminated quote gives an empty string, not the default; that value then exercises
        // the color fallback.
        assertEquals("", cfg.ui().loadingColor());
        assertEquals(def.ui().background(), cfg.ui().background());
        // A section the text never opens keeps all of its defaults.
        assertEquals(def.logging(), cfg.logging());
    }

    @Test
    void apiUrlIsNormalised() {
        // Whitespace is trimmed, the MODS_INVENTORY.php file name is dropped, a missing trailing
        // slash is added, and a blank URL gives the default.
        assertEquals("http://h/x/", new ClientLockConfig.Api("  http://h/x/MODS_INVENTORY.php ").url());
        assertEquals("http://h/x/", new ClientLockConfig.Api("http://h/x").url());
        assertEquals("https://mods.example/", new ClientLockConfig.Api(" ").url());
        assertEquals("http://h/mods_inventory.php", new ClientLockConfig.Api("http://h").modsInventoryUrl());
        // resolve strips the path's leading slash, so the base's slash is not doubled.
        assertEquals("http://h/motd.json", new ClientLockConfig.Api("http://h/").resolve("/motd.json"));
    }

    @Test
    void loadingColorParsedWithDefaultAsFallback() {
        assertEquals(0x80FF0000, withColor("#80FF0000").loadingColorArgb());
        assertEquals(0xFF123456, withColor(" #123456 ").loadingColorArgb());
        // These cases cover empty text, 6 hex digits, no '#', non-hex digits and 10 digits, and
        // each one gives the default color.
        for (String bad : new String[]{"", "#12345", "123456", "#GG0000", "#1234567890"}) {
            assertEquals(0xFF1A237E, withColor(bad).loadingColorArgb(), bad);
        }
        assertEquals(7, ColorUtil.parseToArgb(null, 7));
    }

    /**
     * Keeps every default except the UI loading color.
     */
    private static ClientLockConfig withColor(String color) {
        ClientLockConfig d = ClientLockConfig.defaults();
        return new ClientLockConfig(d.api(), d.server(), new ClientLockConfig.Ui(d.ui().background(), color), d.sync(), d.logging());
    }
}
