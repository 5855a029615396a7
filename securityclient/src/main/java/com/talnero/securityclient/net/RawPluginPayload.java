/*
 * Carries a plugin-channel payload as raw bytes: the codec copies every readable byte on decode
 * and writes them back unchanged on encode, and asDataInput reads them as a Guava data stream.
 */
package com.talnero.securityclient.net;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import net.minecraft.network.RegistryByteBuf;
import net.minecraft.network.codec.PacketCodec;
import net.minecraft.network.packet.CustomPayload;
import net.minecraft.util.Identifier;

public record RawPluginPayload(byte[] data) implements CustomPayload {
    public static final Id<RawPluginPayload> ID = new Id<>(Identifier.of("ssavs", "security"));
    public static final PacketCodec<RegistryByteBuf, RawPluginPayload> CODEC = new PacketCodec<>() {
        @Override
        public RawPluginPayload decode(RegistryByteBuf buf) {
            // With no length prefix, everything left in the buffer becomes part of the payload.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return new RawPluginPayload(bytes);
        }

        @Override
        public void encode(RegistryByteBuf buf, RawPluginPayload value) {
            buf.writeBytes(value.data());
        }
    };

    /**
     * Each call starts a fresh reader at the first byte.
     */
    public ByteArrayDataInput asDataInput() {
        return ByteStreams.newDataInput(data);
    }

    @Override
    public Id<? extends CustomPayload> getId() {
        return ID;
    }
}
