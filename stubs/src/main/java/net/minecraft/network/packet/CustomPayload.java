// Stand-in for the game's CustomPayload (Minecraft is not served by any registry).
package net.minecraft.network.packet;

import net.minecraft.util.Identifier;

public interface CustomPayload {
    Id<? extends CustomPayload> getId();

    record Id<T extends CustomPayload>(Identifier id) {}
}
