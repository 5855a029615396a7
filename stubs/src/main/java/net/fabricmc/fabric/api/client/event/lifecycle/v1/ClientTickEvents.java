// Stand-in for Fabric API's client tick events (not served by any registry).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.MinecraftClient;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>((List<EndTick> listeners) -> client -> {
        for (EndTick listener : List.copyOf(listeners)) listener.onEndTick(client);
    });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftClient client);
    }
}
