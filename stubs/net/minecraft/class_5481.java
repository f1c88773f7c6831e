// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// OrderedText: one wrapped line.
package net.minecraft;

public interface class_5481 extends class_5348 {
}
