// Stand-in for the game's RenderSystem (Minecraft is not served by any registry). It draws nothing;
// with a trace stream set, every draw call of DrawContext and BufferRenderer prints one line.
package com.mojang.blaze3d.systems;

import java.util.function.Consumer;

import net.minecraft.util.Identifier;

import org.joml.Matrix4f;

public final class RenderSystem {
    /** Host setting: where draw calls are printed, or null to stay silent. */
    public static Consumer<String> trace;
    private static Identifier shaderTexture;
    private static Matrix4f projection = new Matrix4f();

    private RenderSystem() {}

    public static void trace(String line) {
        if (trace != null) trace.accept("[draw] " + line);
    }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShader(String program) {}

    public static void setShaderTexture(int unit, Identifier texture) {
        shaderTexture = texture;
    }

    public static Identifier getShaderTexture() {
        return shaderTexture;
    }

    public static void setProjectionMatrix(Matrix4f matrix, ProjectionType type) {
        projection = matrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projection;
    }
}
