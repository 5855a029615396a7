// Stand-in for the game's MathHelper (Minecraft is not served by any registry).
package net.minecraft.util.math;

public final class MathHelper {
    private MathHelper() {}

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
