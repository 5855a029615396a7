// Stand-in for the game's Util (Minecraft is not served by any registry).
package net.minecraft.util;

public final class Util {
    private Util() {}

    public static long getMeasuringTimeMs() {
        return System.nanoTime() / 1_000_000L;
    }
}
