// Stand-in for the game's BuiltBuffer (Minecraft is not served by any registry).
package net.minecraft.client.render;

import java.util.List;

public record BuiltBuffer(VertexFormat.DrawMode mode, List<float[]> vertices) {}
