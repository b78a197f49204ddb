// Stand-in for Minecraft's Text (class_2561): prints as its plain string through toString().
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_2561 method_30163(String text) {
        return new class_5250(text);
    }

    /** RGB of the text's own colour, or null when it has none. */
    Integer color();
}
