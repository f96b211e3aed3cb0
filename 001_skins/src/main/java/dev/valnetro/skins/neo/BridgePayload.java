/*
 * Carries one UTF-8 string over the asm:bridge custom channel without a length prefix: encode
 * writes the raw bytes, and decode reads everything left in the buffer. Both directions throw
 * IllegalArgumentException above BridgeMessages.MAX_PACKET_BYTES.
 */
package dev.valnetro.skins.neo;

import dev.valnetro.skins.common.BridgeMessages;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BridgePayload(String json) implements CustomPacketPayload {
    public static final Type<BridgePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("asm", "bridge"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BridgePayload> CODEC = new StreamCodec<>() {
        // The limit counts bytes, not characters; for example "é" plus "a" is 3 bytes. Because
        // readableBytes is taken as the whole body, this payload must be the last content in its
        // buffer.
        @Override public BridgePayload decode(RegistryFriendlyByteBuf buffer) { int length = buffer.readableBytes(); if (length > BridgeMessages.MAX_PACKET_BYTES) throw new IllegalArgumentException("Payload too large"); return new BridgePayload(buffer.readCharSequence(length, StandardCharsets.UTF_8).toString()); }
        @Override public void encode(RegistryFriendlyByteBuf buffer, BridgePayload value) { byte[] bytes = value.json().getBytes(StandardCharsets.UTF_8); if (bytes.length > BridgeMessages.MAX_PACKET_BYTES) throw new IllegalArgumentException("Payload too large"); buffer.writeBytes(bytes); }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
