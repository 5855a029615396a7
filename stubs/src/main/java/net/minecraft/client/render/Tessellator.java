// Stand-in for the game's Tessellator (Minecraft is not served by any registry): hands out buffers.
package net.minecraft.client.render;

public final class Tessellator {
    private static final Tessellator INSTANCE = new Tessellator();

    public static Tessellator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.DrawMode mode, VertexFormat format) {
        return new BufferBuilder(mode);
    }
}
