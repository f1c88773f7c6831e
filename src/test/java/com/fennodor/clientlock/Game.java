package com.fennodor.clientlock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in game (stubs/) started in a game directory with the built mod jar in its mods/. */
final class Game implements AutoCloseable {
    private final Process process;
    private final Path console;

    private Game(Process process, Path console) {
        this.process = process;
        this.console = console;
    }

    static Game start(Path dir, String toml) throws IOException {
        TestFiles.write(dir.resolve("config/clientlock.toml"), toml);
        Path modJar = Path.of(System.getProperty("modJar"));
        Files.createDirectories(dir.resolve("mods"));
        Files.copy(modJar, dir.resolve("mods").resolve(modJar.getFileName()));
        String cp = System.getProperty("hostJar") + File.pathSeparator + Files.readString(Path.of(System.getProperty("hostClasspath"))).trim();
        // A file, not a pipe: the updater that the game may start writes to it after the game has exited.
        Path console = dir.resolve("console.txt");
        return new Game(new ProcessBuilder("java", "-cp", cp, "standin.Launcher").directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(console.toFile()).start(), console);
    }

    /** Waits until the output holds this text; returns the output so far. */
    String await(String text, long timeoutMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String output;
        while (!(output = output()).contains(text)) {
            if (System.currentTimeMillis() > end) fail("No \"" + text + "\" in:\n" + output);
            Thread.sleep(20);
        }
        return output;
    }

    /** The console so far; a character still being written at its end is replaced. */
    private String output() throws IOException {
        return new String(Files.readAllBytes(console), StandardCharsets.UTF_8);
    }

    /** Types a line on the game's standard input. */
    void type(String line) throws IOException {
        Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        in.write(line + "\n");
        in.flush();
    }

    String awaitExit(long timeoutMs) throws IOException, InterruptedException {
        assertTrue(process.waitFor(timeoutMs, TimeUnit.MILLISECONDS), "still running:\n" + output());
        return output();
    }

    /** The last printed frame with this heading (screen title or overlay) that holds this text. */
    static String lastFrame(String output, String heading, String holding) {
        String found = null;
        for (String frame : output.split("\n(?=\\[)")) {
            if (frame.startsWith("[frame] " + heading + "\n") && frame.contains(holding)) found = frame;
        }
        assertTrue(found != null, "no frame " + heading + " with " + holding + " in:\n" + output);
        return found;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
