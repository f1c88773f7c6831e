// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// MultiplayerServerListPinger: this stand-in holds no connections, so there is nothing to cancel.
package net.minecraft;

public class class_644 {
    public void method_3004() {
    }
}
