// Stand-in for the game's NativeImageBackedTexture (Minecraft is not served by any registry).
package net.minecraft.client.texture;

public class NativeImageBackedTexture extends AbstractTexture {
    private NativeImage image;

    public NativeImageBackedTexture(NativeImage image) {
        this.image = image;
    }

    public NativeImage getImage() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
