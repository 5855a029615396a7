// Stand-in for the game's PacketCodec (Minecraft is not served by any registry).
package net.minecraft.network.codec;

public interface PacketCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
