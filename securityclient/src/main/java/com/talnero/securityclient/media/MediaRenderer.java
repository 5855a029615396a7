package com.talnero.securityclient.media;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gl.ShaderProgramKeys;
import net.minecraft.client.render.BufferBuilder;
import net.minecraft.client.render.BufferRenderer;
import net.minecraft.client.render.Tessellator;
import net.minecraft.client.render.VertexFormat;
import net.minecraft.client.render.VertexFormats;
import net.minecraft.client.texture.NativeImage;
import net.minecraft.client.texture.NativeImageBackedTexture;
import net.minecraft.util.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders media content using Minecraft's rendering system
 * Supports images and GIFs (as textures); videos only get a placeholder
 */
public class MediaRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SSaVS-MediaRenderer");
    /**
     * Every prepared media is registered under this one id, so only one texture can be shown at a
     * time.
     */
    private static final Identifier TEXTURE_ID = Identifier.of("ssavs", "media/current");

    private MediaContent currentContent;
    private NativeImageBackedTexture texture;
    private int textureWidth;
    private int textureHeight;
    /**
     * render() draws nothing until this is true, and prepare() sets it only after the
     * type-specific step returns without throwing.
     */
    private boolean isReady = false;

    /**
     * Prepares media content for rendering
     */
    public synchronized void prepare(MediaContent content) throws IOException {
        // Release the previous texture first; cleanup() also clears currentContent
        if (texture != null) {
            cleanup();
        }

        this.currentContent = content;
        // Cleared before decoding so that a failing prepare leaves the renderer not ready; the
        // exception skips the assignment further down.
        this.isReady = false;

        switch (content.getType()) {
            case IMAGE:
            case GIF:
                prepareImageTexture(content.getData());
                break;
            // VIDEO still ends up ready but builds no texture, so render() returns at its
            // null-texture check.
            case VIDEO:
                LOGGER.warn("Video playback not fully implemented, showing placeholder");
                break;
            default:
                LOGGER.error("Unsupported media type: {}", content.getType());
                throw new IOException("Unsupported media type");
        }

        isReady = true;
        LOGGER.info("Media renderer prepared: {}x{}", textureWidth, textureHeight);
    }

    /**
     * Prepares an image texture from byte data
     */
    private void prepareImageTexture(byte[] data) throws IOException {
        try {
            // Read image from bytes
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(data));
            if (bufferedImage == null) {
                throw new IOException("Failed to decode image data");
            }

            textureWidth = bufferedImage.getWidth();
            textureHeight = bufferedImage.getHeight();

            // Convert to NativeImage
            NativeImage nativeImage;
            // Re-encoding hands NativeImage PNG bytes whatever format ImageIO decoded, such as
            // JPEG or GIF.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ImageIO.write(bufferedImage, "PNG", baos);
                baos.flush();
                nativeImage = NativeImage.read(new ByteArrayInputStream(baos.toByteArray()));
            }

            // Create texture
            texture = new NativeImageBackedTexture(nativeImage);

            // Register with Minecraft's texture manager on render thread; the task keeps its own
            // reference, since a later prepare or cleanup replaces the field before it runs.
            NativeImageBackedTexture prepared = texture;
            MinecraftClient.getInstance().execute(() -> {
                MinecraftClient.getInstance().getTextureManager().registerTexture(TEXTURE_ID, prepared);
            });

        } catch (Exception e) {
            // Every failure, including undecodable data, is rethrown as IOException so callers
            // handle a single type.
            LOGGER.error("Failed to prepare image texture", e);
            throw new IOException("Failed to prepare texture", e);
        }
    }

    /**
     * Renders the prepared media content
     */
    public void render(float tickDelta) {
        if (!isReady || currentContent == null || texture == null) {
            return;
        }

        MinecraftClient client = MinecraftClient.getInstance();
        if (client.world == null) {
            return;
        }

        MediaContent.DisplayOptions options = currentContent.getDisplayOptions();
        if (options == null) {
            return;
        }

        int screenWidth = client.getWindow().getScaledWidth();
        int screenHeight = client.getWindow().getScaledHeight();

        // Calculate position and size based on display mode
        int renderWidth, renderHeight;
        int renderX, renderY;

        if (options.isFullscreen()) {
            // Scale to fit screen while maintaining aspect ratio
            float aspectRatio = (float) textureWidth / textureHeight;
            float screenAspect = (float) screenWidth / screenHeight;

            if (aspectRatio > screenAspect) {
                // Image is wider - fit to width
                renderWidth = screenWidth;
                renderHeight = (int) (screenWidth / aspectRatio);
            } else {
                // Image is taller - fit to height
                renderHeight = screenHeight;
                renderWidth = (int) (screenHeight * aspectRatio);
            }

            // Center on screen
            renderX = (screenWidth - renderWidth) / 2;
            renderY = (screenHeight - renderHeight) / 2;
        } else {
            // Use specified position and size
            renderX = options.getX();
            renderY = options.getY();
            // Non-positive option sizes fall back to the native texture size; given sizes are used
            // as-is, without keeping the aspect ratio.
            renderWidth = options.getWidth() > 0 ? options.getWidth() : textureWidth;
            renderHeight = options.getHeight() > 0 ? options.getHeight() : textureHeight;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.setShaderTexture(0, TEXTURE_ID);

        // An UnsupportedOperationException from drawing is only logged
        try {
            drawTexture(renderX, renderY, renderWidth, renderHeight);
        } catch (UnsupportedOperationException e) {
            LOGGER.debug("Media rendering not yet fully implemented: {}", e.getMessage());
        }

        // Reached after drawing, and after an UnsupportedOperationException caught above.
        RenderSystem.disableBlend();
    }

    /**
     * Draws the texture bound as shader texture 0 as one quad over the given rectangle
     */
    private void drawTexture(int x, int y, int width, int height) {
        RenderSystem.setShader(ShaderProgramKeys.POSITION_TEX);
        BufferBuilder buffer = Tessellator.getInstance().begin(VertexFormat.DrawMode.QUADS, VertexFormats.POSITION_TEXTURE);
        buffer.vertex(x, y + height, 0).texture(0, 1);
        buffer.vertex(x + width, y + height, 0).texture(1, 1);
        buffer.vertex(x + width, y, 0).texture(1, 0);
        buffer.vertex(x, y, 0).texture(0, 0);
        BufferRenderer.drawWithGlobalProgram(buffer.end());
    }

    /**
     * Cleans up resources
     */
    public synchronized void cleanup() {
        if (texture != null) {
            // Destruction is queued to the render thread, while the fields below are reset at once
            // on the calling thread, so the task keeps its own reference.
            NativeImageBackedTexture released = texture;
            MinecraftClient.getInstance().execute(() -> {
                MinecraftClient.getInstance().getTextureManager().destroyTexture(TEXTURE_ID);
                released.close();
            });
            texture = null;
        }
        currentContent = null;
        isReady = false;
        LOGGER.info("Media renderer cleaned up");
    }

    /**
     * Checks if the renderer is ready to display content
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * Gets the native texture width
     */
    public int getTextureWidth() {
        return textureWidth;
    }

    /**
     * Gets the native texture height
     */
    public int getTextureHeight() {
        return textureHeight;
    }
}
