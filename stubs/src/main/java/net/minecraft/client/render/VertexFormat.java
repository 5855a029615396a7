// Stand-in for the game's VertexFormat (Minecraft is not served by any registry).
package net.minecraft.client.render;

public final class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum DrawMode {
        QUADS
    }
}
