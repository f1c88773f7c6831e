// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// ButtonWidget: a labelled rectangle that runs its action when pressed.
package net.minecraft;

/**
 * Builds a button from a label and press action through the builder; unlike the game's textured
 * button, render here records only a grey fill and centred text, and press fires on an exact label
 * match.
 */
public class class_4185 implements class_364 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_4241 onPress;
    private class_2561 message;

    private class_4185(class_2561 message, class_4241 onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    @Override
    public void render(class_332 context, class_327 textRenderer) {
        context.method_25294(x, y, x + width, y + height, 0xFF555555);
        int textX = x + (width - textRenderer.method_1727(message.getString())) / 2;
        context.method_27535(textRenderer, message, textX, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean press(String label) {
        if (!message.getString().equals(label)) return false;
        onPress.onPress(this);
        return true;
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y, width, height);
        }
    }
}
