// Stand-in for the game's BufferBuilder (Minecraft is not served by any registry): collects vertex
// positions so the stand-in BufferRenderer can print the drawn rectangle.
package net.minecraft.client.render;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
    private final VertexFormat.DrawMode mode;
    private final List<float[]> vertices = new ArrayList<>();

    BufferBuilder(VertexFormat.DrawMode mode) {
        this.mode = mode;
    }

    public BufferBuilder vertex(float x, float y, float z) {
        vertices.add(new float[] {x, y});
        return this;
    }

    public BufferBuilder texture(float u, float v) {
        return this;
    }

    public BuiltBuffer end() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new BuiltBuffer(mode, List.copyOf(vertices));
    }
}
