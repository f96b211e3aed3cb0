// Stand-in for NeoForge's IPayloadContext: the receiving side's thread, player and listener.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.PacketListener;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();

    PacketListener listener();
}
