// Stand-in for the game's ButtonTextures (Minecraft is not served by any registry).
package net.minecraft.client.gui.screen;

import net.minecraft.util.Identifier;

public record ButtonTextures(Identifier enabled, Identifier disabled, Identifier enabledFocused, Identifier disabledFocused) {
    public Identifier get(boolean enabled, boolean focused) {
        if (enabled) {
            return focused ? enabledFocused : this.enabled;
        }
        return focused ? disabledFocused : disabled;
    }
}
