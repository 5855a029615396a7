// Stand-in for Fabric API's payload type registry (not served by any registry): the codec of each
// channel, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryByteBuf;
import net.minecraft.network.codec.PacketCodec;
import net.minecraft.network.packet.CustomPayload;
import net.minecraft.util.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryByteBuf> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryByteBuf> PLAY_S2C = new PayloadTypeRegistry<>();
    private final Map<Identifier, PacketCodec<? super B, ? extends CustomPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryByteBuf> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<RegistryByteBuf> playS2C() {
        return PLAY_S2C;
    }

    public <T extends CustomPayload> void register(CustomPayload.Id<T> id, PacketCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
        }
    }

    /** Host side: the codec of a channel, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPayload> PacketCodec<? super B, T> codec(Identifier channel) {
        return (PacketCodec<? super B, T>) codecs.get(channel);
    }

    /** Host side: forgets every codec of both directions, for a fresh boot. */
    public static void clearAll() {
        PLAY_C2S.codecs.clear();
        PLAY_S2C.codecs.clear();
    }
}
