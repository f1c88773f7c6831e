// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// SplashOverlay: the loading overlay, filled with its own colour, with a progress bar.
package net.minecraft;

public class class_425 {
    private static final int BRAND = 0xEF323D;
    private final long startMs = System.currentTimeMillis();

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_1041 window = class_310.method_1551().method_22683();
        context.method_25294(0, 0, window.method_4486(), window.method_4502(), method_35732(BRAND, 255));
        renderProgressBar(context, window.method_4486(), window.method_4502());
    }

    private static int method_35732(int color, int alpha) {
        return alpha << 24 | color & 0xFFFFFF;
    }

    /** The bar grows in tenths, so the printed frames change only ten times. */
    private void renderProgressBar(class_332 context, int width, int height) {
        int tenths = (int) Math.min(10, (System.currentTimeMillis() - startMs) * 10 / class_310.LOADING_MS);
        int y = height * 3 / 4;
        context.method_25294(width / 4, y, width / 4 + width / 2 * tenths / 10, y + 10, 0xFFFFFFFF);
    }
}
