// Stand-in for the game's TextureManager (Minecraft is not served by any registry): keeps what is registered.
package net.minecraft.client.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void registerTexture(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public void destroyTexture(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
