// Stand-in for Fabric API's connection events (not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.network.ClientPlayNetworkHandler;

/**
 * Join and disconnect events; each invoker calls a copy of its listener list in registration
 * order.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>((List<Join> listeners) -> (handler, sender, client) -> {
        for (Join listener : List.copyOf(listeners)) listener.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>((List<Disconnect> listeners) -> (handler, client) -> {
        for (Disconnect listener : List.copyOf(listeners)) listener.onPlayDisconnect(handler, client);
    });

    private ClientPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPlayNetworkHandler handler, PacketSender sender, MinecraftClient client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPlayNetworkHandler handler, MinecraftClient client);
    }
}
