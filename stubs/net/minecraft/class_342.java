// Stand-in for Minecraft's TextFieldWidget (class_342): a one-line field that takes typed
// characters and Backspace while focused, and tells its listener of each change.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private static final int BACKSPACE = 259;
    private String text = "";
    private Consumer<String> changedListener = changed -> {};

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder) {
        super(x, y, width, height, placeholder);
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public String method_1882() {
        return text;
    }

    private void setText(String newText) {
        text = newText;
        changedListener.accept(text);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || keyCode != BACKSPACE) return false;
        if (!text.isEmpty()) setText(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370()) return false;
        // The game inserts at the cursor, drops invalid characters and caps the text at 32 by
        // default, but this stub appends every character.
        setText(text + chr);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        // An empty field shows its placeholder in grey.
        if (text.isEmpty()) context.method_27535(textRenderer, message, x + 4, y + 6, 0xFF808080);
        else context.method_27535(textRenderer, class_2561.method_43470(text), x + 4, y + 6, 0xFFE0E0E0);
    }
}
