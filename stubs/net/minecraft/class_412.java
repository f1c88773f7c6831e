// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// ConnectScreen: prints where the game would connect.
package net.minecraft;

public final class class_412 {
    private class_412() {
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        System.out.println("[game] Connecting to " + address + " (" + info.field_3752 + ")");
    }
}
