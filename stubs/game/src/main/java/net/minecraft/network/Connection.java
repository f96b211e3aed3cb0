// Stand-in for Minecraft's Connection: an in-memory pipe to the other side, coding payloads with the registered codecs.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    private final PayloadRegistrar.Registry channels;
    private final Executor executor;
    private final Supplier<Player> player;
    private PacketListener listener;
    private Connection peer;

    public Connection(PayloadRegistrar.Registry channels, Executor executor, Supplier<Player> player) {
        this.channels = channels;
        this.executor = executor;
        this.player = player;
    }

    public static void pair(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public void setListener(PacketListener listener) { this.listener = listener; }

    public void disconnect() {
        if (peer != null) peer.peer = null;
        peer = null;
    }

    /** True only where both sides registered the payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return peer != null && channels.get(type) != null && peer.channels.get(type) != null;
    }

    public void send(Packet<?> packet) {
        Connection target = peer;
        if (target != null) target.executor.execute(() -> target.listener.handle(packet));
    }

    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        Connection target = peer;
        if (!hasChannel(payload.type())) return;
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((PayloadRegistrar.Registration<CustomPacketPayload>) channels.get(payload.type())).codec().encode(buffer, payload);
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) target.channels.get(payload.type());
        CustomPacketPayload decoded = registration.codec().decode(buffer);
        // Unlike a real connection, which goes through netty, this calls the receiver's handler at
        // once on the sending thread, and only enqueueWork moves work onto the receiver's
        // executor.
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable task) { return java.util.concurrent.CompletableFuture.runAsync(task, target.executor); }
            @Override public Player player() { return target.player.get(); }
            @Override public PacketListener listener() { return target.listener; }
        });
    }
}
