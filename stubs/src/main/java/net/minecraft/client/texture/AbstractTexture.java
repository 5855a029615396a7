// Stand-in for the game's AbstractTexture (Minecraft is not served by any registry).
package net.minecraft.client.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
