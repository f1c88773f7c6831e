// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// OptionsScreen: titled "Opciones", with a button back to the screen it came from.
package net.minecraft;

public class class_429 extends class_437 {
    private final class_437 parent;

    public class_429(class_437 parent, class_315 options) {
        super(class_2561.method_30163("Opciones"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_30163("Hecho"), b -> class_310.method_1551().method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 - 27, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(field_22793, field_22785, (field_22789 - field_22793.method_1727(field_22785.getString())) / 2, 15, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
