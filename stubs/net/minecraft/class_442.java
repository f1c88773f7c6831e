// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// TitleScreen: the vanilla menu (logo, splash text and its own buttons).
package net.minecraft;

public class class_442 extends class_437 {
    private class_4399 field_2592;
    private class_8519 field_2586;

    public class_442() {
        super(class_2561.method_30163("Menú principal"));
    }

    @Override
    protected void method_25426() {
        field_2586 = new class_8519();
        field_2592 = new class_4399();
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_30163("Un jugador"), b -> {}).method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_30163("Multijugador"), b -> {}).method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_30163("Salir del juego"), b -> class_310.method_1551().method_1592())
                .method_46434(x, y + 48, 200, 20).method_46431());
    }

    @Override
    public void method_25393() {
    }

    @Override
    public void method_25432() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(field_22793, "MINECRAFT", (field_22789 - 54) / 2, 30, 0xFFFFFFFF, true);
        if (field_2586 != null) context.method_51433(field_22793, "¡Texto de bienvenida!", field_22789 / 2 + 40, 45, 0xFFFFFF00, true);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
