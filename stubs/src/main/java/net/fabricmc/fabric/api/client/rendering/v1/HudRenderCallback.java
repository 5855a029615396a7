// Stand-in for Fabric API's HUD render callback (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.render.RenderTickCounter;

/**
 * HUD callback; its invoker calls listeners in registration order.
 */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>((List<HudRenderCallback> listeners) -> (context, tickCounter) -> {
        for (HudRenderCallback listener : List.copyOf(listeners)) listener.onHudRender(context, tickCounter);
    });

    void onHudRender(DrawContext drawContext, RenderTickCounter tickCounter);
}
