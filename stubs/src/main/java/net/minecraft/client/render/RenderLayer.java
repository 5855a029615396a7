// Stand-in for the game's RenderLayer (Minecraft is not served by any registry): a named layer.
package net.minecraft.client.render;

import net.minecraft.util.Identifier;

public final class RenderLayer {
    private static final RenderLayer GUI_OVERLAY = new RenderLayer("gui_overlay");
    private final String name;

    private RenderLayer(String name) {
        this.name = name;
    }

    public static RenderLayer getGuiTextured(Identifier texture) {
        return new RenderLayer("gui_textured " + texture);
    }

    public static RenderLayer getGuiOverlay() {
        return GUI_OVERLAY;
    }

    @Override
    public String toString() {
        return name;
    }
}
