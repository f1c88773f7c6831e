// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// CookieStorage.
package net.minecraft;

public final class class_9112 {
}
