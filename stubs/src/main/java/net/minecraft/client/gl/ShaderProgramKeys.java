// Stand-in for the game's shader program keys (Minecraft is not served by any registry).
package net.minecraft.client.gl;

public final class ShaderProgramKeys {
    public static final String POSITION_TEX = "position_tex";

    private ShaderProgramKeys() {}
}
