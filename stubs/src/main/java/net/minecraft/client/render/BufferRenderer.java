// Stand-in for the game's BufferRenderer (Minecraft is not served by any registry): draws nothing,
// but traces the bounding rectangle of the buffer with the bound shader texture.
package net.minecraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferRenderer {
    private BufferRenderer() {}

    public static void drawWithGlobalProgram(BuiltBuffer buffer) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] v : buffer.vertices()) {
            minX = Math.min(minX, v[0]);
            minY = Math.min(minY, v[1]);
            maxX = Math.max(maxX, v[0]);
            maxY = Math.max(maxY, v[1]);
        }
        RenderSystem.trace(buffer.mode().name().toLowerCase() + " " + RenderSystem.getShaderTexture() + " "
            + Math.round(minX) + " " + Math.round(minY) + " " + Math.round(maxX - minX) + "x" + Math.round(maxY - minY));
    }
}
