package dev.valnetro.skins.neo.mixin;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityAccessorInvoker {
    @Accessor
    Set<ServerPlayerConnection> getSeenBy();

    /**
     * Hides the entity from the viewer; updatePlayer shows it again with what it looks like now.
     */
    @Invoker
    void invokeRemovePlayer(ServerPlayer viewer);

    @Invoker
    void invokeUpdatePlayer(ServerPlayer viewer);
}
