// Stand-in for NeoForge's PayloadRegistrar: records each side's payload types, codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** The channels one side registered. */
    public static final class Registry {
        private final Map<CustomPacketPayload.Type<?>, Registration<?>> channels = new ConcurrentHashMap<>();

        public Registration<?> get(CustomPacketPayload.Type<?> type) { return channels.get(type); }

        public <T extends CustomPacketPayload> void put(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            channels.put(type, new Registration<>(codec, handler));
        }
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private final Registry registry;
    private final Dist side;

    public PayloadRegistrar(Registry registry, Dist side) {
        this.registry = registry;
        this.side = side;
    }

    /**
     * Returns this unchanged, whereas NeoForge's optional marks the registrations so a peer
     * lacking them can still connect.
     */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return playBidirectional(type, codec, handler, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        registry.put(type, codec, side == Dist.CLIENT ? clientHandler : serverHandler);
        return this;
    }
}
