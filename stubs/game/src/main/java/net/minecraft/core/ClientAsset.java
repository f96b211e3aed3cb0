// Stand-in for Minecraft's ClientAsset: textures named by identifier.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            // Unlike the game, which builds the texture path under textures/ with a .png suffix,
            // this keeps the id unchanged.
            this(id, id);
        }
    }
}
