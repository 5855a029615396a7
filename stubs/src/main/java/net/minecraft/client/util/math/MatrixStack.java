// Stand-in for the game's MatrixStack (Minecraft is not served by any registry): only scaling,
// which the stand-in DrawContext applies to the coordinates it prints.
package net.minecraft.client.util.math;

import java.util.ArrayDeque;
import java.util.Deque;

public class MatrixStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float scaleX = 1f;
    private float scaleY = 1f;

    public void push() {
        stack.push(new float[] {scaleX, scaleY});
    }

    public void pop() {
        float[] top = stack.pop();
        scaleX = top[0];
        scaleY = top[1];
    }

    public void scale(float x, float y, float z) {
        scaleX *= x;
        scaleY *= y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }
}
