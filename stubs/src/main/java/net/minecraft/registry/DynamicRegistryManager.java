// Stand-in for the game's registry manager (Minecraft is not served by any registry); the
// stand-in text reader needs no registries.
package net.minecraft.registry;

public class DynamicRegistryManager {
    public static final DynamicRegistryManager EMPTY = new DynamicRegistryManager();
}
