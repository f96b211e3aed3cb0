/*
 * Mixin interface letting other code read ChunkMap's int-keyed entity map field.
 */
package dev.valnetro.skins.neo.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * With no name given, Mixin infers the field entityMap from the getter name.
     */
    @Accessor
    Int2ObjectMap<TrackedEntityAccessorInvoker> getEntityMap();
}
