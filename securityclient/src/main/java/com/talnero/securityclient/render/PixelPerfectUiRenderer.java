package com.talnero.securityclient.render;

import com.mojang.blaze3d.systems.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.util.Window;

import org.joml.Matrix4f;

/**
 * Rendersystem bound helper that exposes a consistent full grid across the entire screen.
 */
public final class PixelPerfectUiRenderer {

    private static final PixelPerfectUiRenderer INSTANCE = new PixelPerfectUiRenderer();

    private PixelPerfectUiRenderer() {
    }

    public static PixelPerfectUiRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Captures the current viewport information from Minecraft's window.
     */
    public Viewport captureViewport() {
        MinecraftClient client = MinecraftClient.getInstance();
        if (client == null) {
            return Viewport.EMPTY;
        }
        Window window = client.getWindow();
        if (window == null) {
            return Viewport.EMPTY;
        }

        int pixelWidth = Math.max(1, window.getWidth());
        int pixelHeight = Math.max(1, window.getHeight());
        int scaledWidth = Math.max(1, window.getScaledWidth());
        int scaledHeight = Math.max(1, window.getScaledHeight());
        // Kept as monitorScale; guiScale is derived from the sizes instead, e.g. 1920 px over 640
        // scaled gives 3.0.
        double scaleFactor = window.getScaleFactor();

        // Minecraft GUI scale (e.g. 3 for GUI Scale 3)
        double guiScale = (double) pixelWidth / scaledWidth;

        return new Viewport(pixelWidth, pixelHeight, scaledWidth, scaledHeight, guiScale, scaleFactor);
    }

    /**
     * Prepare rendering state for the entire frame (full-screen context).
     * Caller must invoke {@link RenderSession#close()} once drawing is complete.
     */
    public RenderSession begin(DrawContext context) {
        Viewport viewport = captureViewport();
        // Preserve the regular GUI projection so it can be restored on close.
        Matrix4f fallbackMatrix = createProjectionMatrix(viewport.scaledWidth(), viewport.scaledHeight());
        
        // Use the final screen pixel resolution so drawing helpers can operate on a full grid
        // across the whole viewport.
        Matrix4f projection = createProjectionMatrix(viewport.pixelWidth(), viewport.pixelHeight());
        // From here until close, draw coordinates are backbuffer pixels, not scaled GUI units.
        RenderSystem.setProjectionMatrix(projection, ProjectionType.ORTHOGRAPHIC);
        return new RenderSession(context, viewport, fallbackMatrix);
    }

    private static Matrix4f createProjectionMatrix(int width, int height) {
        float safeWidth = Math.max(1, width);
        float safeHeight = Math.max(1, height);
        // Bottom and top are swapped so y grows downward from a top-left origin.
        return new Matrix4f().setOrtho(0.0f, safeWidth, safeHeight, 0.0f, 1000f, 21000f);
    }

    /**
     * Compute the transform needed so that a destination of size {@code contentWidth x contentHeight}
     * fits the viewport centered while maintaining aspect ratio.
     */
    public Layout layoutFor(Viewport viewport, int contentWidth, int contentHeight) {
        // Non-positive content sizes get an identity layout with no offset instead of dividing by
        // zero.
        if (contentWidth <= 0 || contentHeight <= 0) {
            return new Layout(contentWidth, contentHeight, 1f, 1f, 0, 0);
        }

        // The session projection uses the full screen pixel resolution.
        float projScaleX = (float) viewport.pixelWidth() / contentWidth;
        float projScaleY = (float) viewport.pixelHeight() / contentHeight;
        // Use a uniform scale (min) so we don't stretch the content if the viewport aspect differs.
        float scale = Math.min(projScaleX, projScaleY);
        
        // Fall back to unit scale for non-finite or non-positive values
        if (!Float.isFinite(scale) || scale <= 0f) {
            scale = 1f;
        }

        // Center using the rounded scaled width/height.
        int contentScaledWidth = Math.max(1, Math.round(contentWidth * scale));
        int contentScaledHeight = Math.max(1, Math.round(contentHeight * scale));
        // Integer division truncates, so an odd leftover puts the extra pixel on the right or
        // bottom.
        int offsetX = (viewport.pixelWidth() - contentScaledWidth) / 2;
        int offsetY = (viewport.pixelHeight() - contentScaledHeight) / 2;

        return new Layout(contentWidth, contentHeight, scale, scale, offsetX, offsetY);
    }

    /**
     * Meant for try-with-resources around begin so the projection is restored even if drawing
     * throws.
     */
    public final class RenderSession implements AutoCloseable {
        private final DrawContext context;
        private final Viewport viewport;
        private final Matrix4f fallbackProjection;
        private boolean closed;

        private RenderSession(DrawContext context, Viewport viewport, Matrix4f fallbackProjection) {
            this.context = context;
            this.viewport = viewport;
            this.fallbackProjection = fallbackProjection;
        }

        public Viewport viewport() {
            return viewport;
        }

        public Layout layoutFor(int contentWidth, int contentHeight) {
            return PixelPerfectUiRenderer.this.layoutFor(viewport, contentWidth, contentHeight);
        }

        @Override
        public void close() {
            // Close is idempotent; a second call does not reset the projection again.
            if (closed) {
                return;
            }
            RenderSystem.setProjectionMatrix(fallbackProjection, ProjectionType.ORTHOGRAPHIC);
            closed = true;
        }
    }

    public record Viewport(
        int pixelWidth,
        int pixelHeight,
        int scaledWidth,
        int scaledHeight,
        double guiScale,
        double monitorScale
    ) {
        /**
         * All ones so ratios and projections built from it stay finite.
         */
        public static final Viewport EMPTY = new Viewport(1, 1, 1, 1, 1.0, 1.0);

        public double toPixelX(double scaledX) {
            // Captured viewports are clamped to at least 1, so this guard only matters for
            // hand-built values.
            if (scaledWidth <= 0) return scaledX;
            // Map logical GUI coords to backbuffer pixels. Use the backbuffer aspect because
            // the projection fills the full screen using the backbuffer size.
            return scaledX * ((double) pixelWidth / scaledWidth);
        }

        public double toPixelY(double scaledY) {
            if (scaledHeight <= 0) return scaledY;
            return scaledY * ((double) pixelHeight / scaledHeight);
        }
    }

    public record Layout(int contentWidth, int contentHeight, float scaleX, float scaleY, int offsetX, int offsetY) {
        /**
         * Uses the same rounding and minimum of 1 as layoutFor, so offsets and sizes agree.
         */
        public int scaledWidth() {
            return Math.max(1, Math.round(contentWidth * scaleX));
        }

        public int scaledHeight() {
            return Math.max(1, Math.round(contentHeight * scaleY));
        }

        public float uniformScale() {
            return Math.min(scaleX, scaleY);
        }
    }
}
