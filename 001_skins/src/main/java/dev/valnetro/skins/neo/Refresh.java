package dev.valnetro.skins.neo;

import dev.valnetro.skins.neo.mixin.ChunkMapAccessor;
import dev.valnetro.skins.neo.mixin.TrackedEntityAccessorInvoker;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;

final class Refresh {
    /**
     * Every player gets the tab entry again with the new profile, and every player that tracks
     * this one sees it removed and added back, so the new skin shows without logging out.
     */
    static void refreshPlayer(ServerPlayer player) {
        var remove = new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID()));
        var add = ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player));
        for (ServerPlayer other : player.level().getServer().getPlayerList().getPlayers()) { other.connection.send(remove); other.connection.send(add); }
        var tracked = (TrackedEntityAccessorInvoker) ((ChunkMapAccessor) player.level().getChunkSource().chunkMap).getEntityMap().get(player.getId());
        if (tracked == null) return;
        for (ServerPlayerConnection viewer : List.copyOf(tracked.getSeenBy())) { tracked.invokeRemovePlayer(viewer.getPlayer()); tracked.invokeUpdatePlayer(viewer.getPlayer()); }
    }
}
