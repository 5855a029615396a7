// Stand-in for the game's NativeImage (Minecraft is not served by any registry): reads PNG only,
// decoded through javax.imageio.
package net.minecraft.client.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Holds only a decoded image for its width and height, with no pixel reads, writes or upload,
 * unlike Minecraft's NativeImage, which offers them.
 */
public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage decoded = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        return new NativeImage(decoded);
    }

    private BufferedImage image() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }

    public int getWidth() {
        return image().getWidth();
    }

    public int getHeight() {
        return image().getHeight();
    }

    @Override
    public void close() {
        image = null;
    }
}
