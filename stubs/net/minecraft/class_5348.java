// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// StringVisitable.
package net.minecraft;

public interface class_5348 {
    String getString();

    /** The colour of the first formatted part, or null; read by the stand-in renderer. */
    Integer color();
}
