// Stand-in for Minecraft's MinecraftClient (class_310): the one client, its player, world and screen.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_638 field_1687;
    /** The open screen, null when none is. */
    public class_437 field_1755;
    private final class_1041 window;

    public class_310(int scaledWidth, int scaledHeight) {
        this.window = new class_1041(scaledWidth, scaledHeight);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public void method_1507(class_437 screen) {
        // Prints the change and does not call the old screen's removed(), which the game does.
        field_1755 = screen;
        System.out.println("[screen] " + (screen == null ? "closed" : screen.field_22785));
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }
}
