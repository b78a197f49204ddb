// Stand-in for Minecraft's MutableText (class_5250): literal content, appended parts and a colour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_27692(class_124 formatting) {
        // Formattings without a colour, such as bold, are dropped here, while the game applies
        // them to the text.
        if (formatting.color != null) style = style.method_36139(formatting.color);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) method_27692(formatting);
        return this;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    @Override
    public Integer color() {
        return style.color();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(content);
        siblings.forEach(text::append);
        return text.toString();
    }
}
