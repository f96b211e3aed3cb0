// Stand-in for Minecraft's TextureManager: registered textures, and images under assets/ on the class path.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        // A missing or unreadable file still caches a texture without an image; Minecraft
        // substitutes its missing texture.
        return textures.computeIfAbsent(id, key -> new AbstractTexture(resource(key)));
    }

    private static BufferedImage resource(Identifier id) {
        try (InputStream input = TextureManager.class.getClassLoader().getResourceAsStream("assets/" + id.namespace() + "/" + id.path())) {
            return input == null ? null : ImageIO.read(input);
        } catch (Exception missing) {
            return null;
        }
    }
}
