// Stand-in for the game's Window (Minecraft is not served by any registry): a framebuffer size in
// pixels and a GUI scale.
package net.minecraft.client.util;

public class Window {
    private final int width;
    private final int height;
    private final int scale;

    public Window(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = Math.max(1, scale);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getScaleFactor() {
        return scale;
    }

    public int getScaledWidth() {
        return (width + scale - 1) / scale;
    }

    public int getScaledHeight() {
        return (height + scale - 1) / scale;
    }
}
