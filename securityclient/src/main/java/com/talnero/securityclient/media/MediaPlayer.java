package com.talnero.securityclient.media;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.MinecraftClient;
import net.minecraft.util.Util;

/**
 * Shows one media item at a time on the HUD through its MediaRenderer.
 */
public class MediaPlayer {
    private static MediaPlayer instance;

    private final MediaRenderer renderer = new MediaRenderer();
    /**
     * The item being shown, or null; set only once its renderer is prepared.
     */
    private MediaContent current;
    private long startedAt;

    public static MediaPlayer getInstance() {
        if (instance == null) {
            instance = new MediaPlayer();
        }
        return instance;
    }

    /**
     * Prepares the renderer on the client thread; a failure completes the future exceptionally
     * and shows nothing.
     */
    public CompletableFuture<Void> play(MediaContent content) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        MinecraftClient.getInstance().execute(() -> {
            try {
                current = null;
                renderer.prepare(content);
                current = content;
                startedAt = Util.getMeasuringTimeMs();
                done.complete(null);
            } catch (Exception e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /**
     * Called by the HUD hook. Showing ends once a positive duration has passed, unless it loops.
     */
    public void render(float tickDelta) {
        if (current == null) {
            return;
        }
        long durationMs = current.getMetadata().getDurationMs();
        if (durationMs > 0 && !current.getDisplayOptions().isLoop() && Util.getMeasuringTimeMs() - startedAt >= durationMs) {
            stop();
            return;
        }
        renderer.render(tickDelta);
    }

    public void stop() {
        if (current != null) {
            current = null;
            renderer.cleanup();
        }
    }
}
