/*
 * Checks that content is fitted by one uniform scale and centred in the leftover pixels, and that
 * a viewport captured from the client window maps GUI units to pixels by its scale factor.
 */
package com.talnero.securityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnero.securityclient.render.PixelPerfectUiRenderer;
import com.talnero.securityclient.render.PixelPerfectUiRenderer.Layout;
import com.talnero.securityclient.render.PixelPerfectUiRenderer.Viewport;

import org.junit.jupiter.api.Test;

import net.minecraft.client.MinecraftClient;

class PixelPerfectUiRendererTest {
    private final PixelPerfectUiRenderer renderer = PixelPerfectUiRenderer.getInstance();

    @Test
    void layoutScalesUniformlyAndCentresTheLeftover() {
        Viewport wide = new Viewport(2560, 1080, 1280, 540, 2.0, 2.0);
        // 2560 minus 1920 leaves 640 spare pixels, and half of them, 320, go on the left.
        assertEquals(new Layout(1920, 1080, 1f, 1f, 320, 0), renderer.layoutFor(wide, 1920, 1080));
        // 1000x1000 into 1921x1080: scale 1.08, the odd leftover pixel goes right.
        Layout square = renderer.layoutFor(new Viewport(1921, 1080, 961, 540, 2.0, 2.0), 1000, 1000);
        assertEquals(1080, square.scaledWidth());
        assertEquals(420, square.offsetX());
        // A zero width gives scale 1 and zero offsets.
        assertEquals(new Layout(0, 5, 1f, 1f, 0, 0), renderer.layoutFor(wide, 0, 5));
    }

    @Test
    void viewportComesFromTheWindowAndMapsGuiUnitsToPixels() {
        // The new client becomes the one MinecraftClient.getInstance returns.
        new MinecraftClient(1920, 1080, 3);
        Viewport viewport = renderer.captureViewport();
        assertEquals(new Viewport(1920, 1080, 640, 360, 3.0, 3.0), viewport);
        assertEquals(300.0, viewport.toPixelX(100));
        assertEquals(150.0, viewport.toPixelY(50));
        assertEquals(7.0, new Viewport(1, 1, 0, 0, 1.0, 1.0).toPixelX(7));
    }
}
