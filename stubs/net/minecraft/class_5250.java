// Stand-in for Minecraft (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
// MutableText: a literal with an optional colour and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561, class_5481 {
    private final String text;
    private Integer color;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text, Integer color) {
        this.text = text;
        this.color = color;
    }

    public class_5250 method_27692(class_124 formatting) {
        if (formatting.rgb != null) color = formatting.rgb;
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public Integer color() {
        if (color != null) return color;
        for (class_2561 s : siblings) if (s.color() != null) return s.color();
        return null;
    }
}
