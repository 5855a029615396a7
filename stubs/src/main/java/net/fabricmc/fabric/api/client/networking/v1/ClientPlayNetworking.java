// Stand-in for Fabric API's client play networking (not served by any registry). send encodes
// through the codec registered for the payload's channel and hands the bytes to the connection the
// host set; bytes from the server are decoded with the registered codec and given to the
// receiver on the client thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.MinecraftClient;
import net.minecraft.network.RegistryByteBuf;
import net.minecraft.network.codec.PacketCodec;
import net.minecraft.network.packet.CustomPayload;
import net.minecraft.util.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static BiConsumer<Identifier, byte[]> connection;

    private ClientPlayNetworking() {}

    public static <T extends CustomPayload> boolean registerGlobalReceiver(CustomPayload.Id<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPayload payload) {
        Identifier channel = payload.getId().id();
        PacketCodec<? super RegistryByteBuf, CustomPayload> codec = PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + channel + " is not registered for sending");
        }
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        RegistryByteBuf buf = new RegistryByteBuf();
        codec.encode(buf, payload);
        connection.accept(channel, buf.toByteArray());
    }

    /** Host side: where sent bytes go while joined, or null when not. */
    public static void setConnection(BiConsumer<Identifier, byte[]> connection) {
        ClientPlayNetworking.connection = connection;
    }

    /** Host side: forgets every receiver, for a fresh boot. */
    public static void clearReceivers() {
        RECEIVERS.clear();
    }

    public static boolean hasReceiver(Identifier channel) {
        return RECEIVERS.containsKey(channel);
    }

    /** Host side: bytes the server sent on a channel, handled on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] bytes) {
        MinecraftClient client = MinecraftClient.getInstance();
        client.execute(() -> {
            PacketCodec<? super RegistryByteBuf, CustomPayload> codec = PayloadTypeRegistry.playS2C().codec(channel);
            PlayPayloadHandler<CustomPayload> handler = (PlayPayloadHandler<CustomPayload>) RECEIVERS.get(channel);
            if (codec == null || handler == null) {
                System.out.println("[Client] Dropped payload on unregistered channel " + channel);
                return;
            }
            handler.receive(codec.decode(new RegistryByteBuf(bytes)), () -> client);
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        MinecraftClient client();
    }
}
