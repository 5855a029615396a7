// Stand-in for the game's DrawContext (Minecraft is not served by any registry). It draws nothing;
// with RenderSystem.trace set, each call prints one line in window pixels (the matrix scale applied;
// scissor rectangles, given in GUI units, also times the window's GUI scale).
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Function;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.render.RenderLayer;
import net.minecraft.client.util.math.MatrixStack;
import net.minecraft.text.OrderedText;
import net.minecraft.text.Text;
import net.minecraft.util.Identifier;

/**
 * Calls print trace lines instead of drawing; text and texture colour, shadow and render layer
 * never reach them, unlike the game's DrawContext, which draws with all of these.
 */
public class DrawContext {
    private final MatrixStack matrices = new MatrixStack();

    public MatrixStack getMatrices() {
        return matrices;
    }

    /**
     * Applies only the matrix scale, not its translation as the game does; at scale 2, fill(10, 5,
     * 30, 15) prints 20 10 40x20.
     */
    private String rect(int x, int y, int w, int h) {
        return Math.round(x * matrices.getScaleX()) + " " + Math.round(y * matrices.getScaleY()) + " "
            + Math.round(w * matrices.getScaleX()) + "x" + Math.round(h * matrices.getScaleY());
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        RenderSystem.trace("fill " + rect(x1, y1, x2 - x1, y2 - y1) + String.format(" #%08X", color));
    }

    public void fill(RenderLayer layer, int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    public void drawBorder(int x, int y, int width, int height, int color) {
        RenderSystem.trace("border " + rect(x, y, width, height) + String.format(" #%08X", color));
    }

    public void drawText(TextRenderer renderer, String text, int x, int y, int color, boolean shadow) {
        RenderSystem.trace("text \"" + text + "\" " + rect(x, y, renderer.getWidth(text), renderer.fontHeight));
    }

    public void drawText(TextRenderer renderer, Text text, int x, int y, int color, boolean shadow) {
        drawText(renderer, text.getString(), x, y, color, shadow);
    }

    public void drawText(TextRenderer renderer, OrderedText text, int x, int y, int color, boolean shadow) {
        drawText(renderer, text.getString(), x, y, color, shadow);
    }

    public void drawTextWithShadow(TextRenderer renderer, String text, int x, int y, int color) {
        drawText(renderer, text, x, y, color, true);
    }

    public void drawTextWithShadow(TextRenderer renderer, Text text, int x, int y, int color) {
        drawText(renderer, text.getString(), x, y, color, true);
    }

    public void drawTextWithShadow(TextRenderer renderer, OrderedText text, int x, int y, int color) {
        drawText(renderer, text.getString(), x, y, color, true);
    }

    public void drawTexture(Function<Identifier, RenderLayer> layers, Identifier texture, int x, int y, float u, float v,
                            int width, int height, int textureWidth, int textureHeight, int color) {
        drawTexture(layers, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    /** The region u, v, regionWidth x regionHeight of the texture is stretched over the rectangle. */
    public void drawTexture(Function<Identifier, RenderLayer> layers, Identifier texture, int x, int y, float u, float v,
                            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        boolean whole = u == 0 && v == 0 && regionWidth == textureWidth && regionHeight == textureHeight;
        RenderSystem.trace("texture " + texture + " " + rect(x, y, width, height)
            + (whole ? "" : " part " + regionWidth + "x" + regionHeight + " of " + textureWidth + "x" + textureHeight));
    }

    public void drawGuiTexture(Function<Identifier, RenderLayer> layers, Identifier sprite, int x, int y, int width, int height) {
        RenderSystem.trace("sprite " + sprite + " " + rect(x, y, width, height));
    }

    public void drawTooltip(TextRenderer renderer, Text text, int x, int y) {
        RenderSystem.trace("tooltip \"" + text.getString() + "\" " + rect(x, y, renderer.getWidth(text), renderer.fontHeight));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        double scale = MinecraftClient.getInstance().getWindow().getScaleFactor();
        RenderSystem.trace("scissor " + rect((int) (x1 * scale), (int) (y1 * scale), (int) ((x2 - x1) * scale), (int) ((y2 - y1) * scale)));
    }

    /**
     * Ignored here; the game pops the rectangle that enableScissor pushed.
     */
    public void disableScissor() {}
}
