// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// ServerInfo: a server entry with its name and last ping.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public long field_3758;
    private class_9083 status;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
    }

    public class_9083 method_55825() {
        return status;
    }

    public enum class_8678 {
        field_45611
    }

    public enum class_9083 {
        field_47883,
        field_47884
    }
}
