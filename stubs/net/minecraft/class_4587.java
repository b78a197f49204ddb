// Stand-in for Minecraft's MatrixStack (class_4587): a stack of scales for what is drawn.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<Float> scales = new ArrayDeque<>();
    private float scale = 1.0f;

    public void method_22903() {
        scales.push(scale);
    }

    public void method_22905(float x, float y, float z) {
        // Only the x factor is kept; the game scales each axis by its own factor.
        scale *= x;
    }

    public void method_22909() {
        scale = scales.pop();
    }

    public float scale() {
        return scale;
    }
}
