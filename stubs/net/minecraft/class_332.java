// Stand-in for Minecraft's DrawContext (class_332): records each thing drawn as a line of text,
// in screen pixels, for the stand-in client to print.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private String clip = "";

    public class_4587 method_51448() {
        return matrices;
    }

    private int at(int coordinate) {
        return (int) (coordinate * matrices.scale());
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %d %d %d %d #%08X", at(x1), at(y1), at(x2), at(y2), color));
    }

    /**
     * The shadow flag is ignored here, while the game draws a drop shadow when it is true.
     */
    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // The text's own colour replaces the RGB of the colour it is drawn with.
        if (text.color() != null) color = (color & 0xFF000000) | text.color();
        // As in the game, text drawn with next to no alpha is drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        drawn.add(String.format("text \"%s\" %d %d #%08X", text, at(x), at(y), color));
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        method_51439(textRenderer, class_2561.method_43470(text), x, y, color, shadow);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        method_51439(textRenderer, text, x, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_27535(textRenderer, text, centerX - textRenderer.method_1727(text.toString()) / 2, y, color);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_27534(textRenderer, class_2561.method_43470(text), centerX, y, color);
    }

    /**
     * The u, v and texture size are ignored, so the whole texture is recorded rather than a region
     * of it.
     */
    public void method_25290(Function<class_2960, class_1921> layers, class_2960 texture, int x, int y,
                             float u, float v, int width, int height, int textureWidth, int textureHeight) {
        String path = layers.apply(texture).texture().assetPath();
        boolean exists = class_332.class.getClassLoader().getResource(path) != null;
        drawn.add(String.format("texture %s %d %d %d %d%s%s", path, at(x), at(y), at(width), at(height),
                clip, exists ? "" : " (missing)"));
    }

    /**
     * The game moves a tooltip beside the point and inside the screen, but this stub records x and
     * y as given, unscaled.
     */
    public void method_64038(class_327 textRenderer, List<class_2561> lines, Optional<?> data, int x, int y) {
        drawn.add(String.format("tooltip %d %d: %s", x, y,
                lines.stream().map(Object::toString).collect(Collectors.joining(" | "))));
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        clip = String.format(" clip %d %d %d %d", at(x1), at(y1), at(x2), at(y2));
    }

    public void method_44380() {
        clip = "";
    }
}
