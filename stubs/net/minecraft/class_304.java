// Stand-in for Minecraft's KeyBinding (class_304): a key code whose presses queue until taken.
package net.minecraft;

public class class_304 {
    private final int keyCode;
    private int timesPressed;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, String category) {
        // The translation key, type and category are dropped here; the game keeps them.
        this.keyCode = keyCode;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    public int keyCode() {
        return keyCode;
    }

    /** The host's key event: a press is queued and the key held until released. */
    public void setPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }
}
