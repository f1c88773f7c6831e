// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// Element: a screen child; the stand-in draws it and presses it by its label.
package net.minecraft;

public interface class_364 {
    void render(class_332 context, class_327 textRenderer);

    /** Presses this child when its label is the given text; true when it did. */
    boolean press(String label);
}
