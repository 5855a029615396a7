// Stand-in for the game's InputUtil (Minecraft is not served by any registry): key types and the
// keys the host holds down.
package net.minecraft.client.util;

import java.util.HashSet;
import java.util.Set;

public final class InputUtil {
    private static final Set<Integer> HELD = new HashSet<>();

    private InputUtil() {}

    /** Host side: records a key as held or released. */
    public static void setKeyHeld(int code, boolean held) {
        if (held) HELD.add(code);
        else HELD.remove(code);
    }

    public static boolean isKeyPressed(int code) {
        return HELD.contains(code);
    }

    public enum Type {
        KEYSYM,
        MOUSE;

        public Key createFromCode(int code) {
            return new Key(this, code);
        }
    }

    public record Key(Type type, int code) {}
}
