package com.talnero.securityclient.media;

import com.talnero.securityclient.net.RawPluginPayload;

import net.minecraft.network.RegistryByteBuf;
import net.minecraft.network.codec.PacketCodec;
import net.minecraft.network.packet.CustomPayload;
import net.minecraft.util.Identifier;

/**
 * Frame on the media channel; encoded like RawPluginPayload, as the bare bytes.
 */
public record MediaPayload(byte[] data) implements CustomPayload {
    public static final Id<MediaPayload> ID = new Id<>(Identifier.of("ssavs", "media"));
    public static final PacketCodec<RegistryByteBuf, MediaPayload> CODEC = new PacketCodec<>() {
        @Override
        public MediaPayload decode(RegistryByteBuf buf) {
            return new MediaPayload(RawPluginPayload.CODEC.decode(buf).data());
        }

        @Override
        public void encode(RegistryByteBuf buf, MediaPayload value) {
            RawPluginPayload.CODEC.encode(buf, new RawPluginPayload(value.data()));
        }
    };

    @Override
    public Id<? extends CustomPayload> getId() {
        return ID;
    }
}
