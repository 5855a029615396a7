// Stand-in for Fabric API's KeyBindingHelper (not served by any registry); a KeyBinding is live
// as soon as it exists, so registering only hands it back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.option.KeyBinding;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    public static KeyBinding registerKeyBinding(KeyBinding keyBinding) {
        return keyBinding;
    }
}
