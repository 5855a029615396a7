// Stand-in for the game's frame timing (Minecraft is not served by any registry).
package net.minecraft.client.render;

public interface RenderTickCounter {
    float getTickDelta(boolean ignoreFreeze);
}
