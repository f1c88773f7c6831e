// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// SharedConstants: the game version this stand-in plays.
package net.minecraft;

public final class class_155 {
    private class_155() {
    }

    public static int method_31372() {
        return 772;
    }

    public static class_6489 method_16673() {
        return () -> "1.21.8";
    }
}
