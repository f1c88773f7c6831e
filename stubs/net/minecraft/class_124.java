// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// Formatting: the colours and styles the mod uses.
package net.minecraft;

public enum class_124 {
    field_1065(0xFFAA00), // gold
    field_1080(0xAAAAAA), // gray
    field_1063(0x555555), // dark gray
    field_1060(0x55FF55), // green
    field_1075(0x55FFFF), // aqua
    field_1061(0xFF5555), // red
    field_1054(0xFFFF55), // yellow
    field_1068(0xFFFFFF), // white
    field_1067(null),     // bold
    field_1070(null);     // reset

    final Integer rgb;

    class_124(Integer rgb) {
        this.rgb = rgb;
    }
}
