// Stand-in for the game's vertex formats (Minecraft is not served by any registry).
package net.minecraft.client.render;

public final class VertexFormats {
    public static final VertexFormat POSITION_TEXTURE = new VertexFormat("position_texture");

    private VertexFormats() {}
}
