// Stand-in for the game's KeyBinding (Minecraft is not served by any registry): counts presses
// of its key and tracks whether it is held.
package net.minecraft.client.option;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.util.InputUtil;

public class KeyBinding {
    private static final List<KeyBinding> ALL = new ArrayList<>();
    private final String translationKey;
    private final InputUtil.Key boundKey;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public KeyBinding(String translationKey, InputUtil.Type type, int code, String category) {
        this.translationKey = translationKey;
        this.boundKey = type.createFromCode(code);
        this.category = category;
        ALL.add(this);
    }

    public static List<KeyBinding> all() {
        return ALL;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public InputUtil.Key getBoundKey() {
        return boundKey;
    }

    public String getCategory() {
        return category;
    }

    public boolean wasPressed() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    /** Host side: a key went down; every binding on it counts a press and is held. */
    public static void onKeyPressed(InputUtil.Key key) {
        for (KeyBinding binding : ALL) {
            if (binding.boundKey.equals(key)) {
                binding.timesPressed++;
                binding.pressed = true;
            }
        }
    }

    /** Host side: a key went up. */
    public static void onKeyReleased(InputUtil.Key key) {
        for (KeyBinding binding : ALL) {
            if (binding.boundKey.equals(key)) {
                binding.pressed = false;
            }
        }
    }

    public static void unpressAll() {
        for (KeyBinding binding : ALL) {
            binding.pressed = false;
        }
    }
}
