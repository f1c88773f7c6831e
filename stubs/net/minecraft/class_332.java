// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// DrawContext: draws nothing; it records each call as a line that the game loop prints.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d,%d %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
        text(text.getString(), text.color(), x, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        text(text.getString(), text.color(), x, y, color);
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        text(text, null, x, y, color);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        drawn.add(String.format("texture %s %d,%d %dx%d", texture, x, y, width, height));
    }

    /** A formatted text's own colour replaces the colour given, as in the game. */
    private void text(String text, Integer rgb, int x, int y, int color) {
        int c = rgb != null ? (color & 0xFF000000) | rgb : color;
        drawn.add(String.format("text \"%s\" %d,%d #%08X", text.replace("\n", "\\n"), x, y, c));
    }
}
