// Stand-in for the game's play connection handler (Minecraft is not served by any registry).
package net.minecraft.client.network;

import net.minecraft.registry.DynamicRegistryManager;

public class ClientPlayNetworkHandler {
    public DynamicRegistryManager getRegistryManager() {
        return DynamicRegistryManager.EMPTY;
    }
}
