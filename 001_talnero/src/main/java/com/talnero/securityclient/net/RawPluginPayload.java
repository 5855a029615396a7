/*
 * Wraps an opaque byte array as a network payload. CODEC copies every readable byte of the buffer
 * into the record when decoding and writes the array back unchanged when encoding. ID ties the
 * record to the "ssavs"/"security" identifier, which method_56479 reports.
 */
package com.talnero.securityclient.net;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RawPluginPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<RawPluginPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("ssavs", "security"));

    public static final class_9139<class_9129, RawPluginPayload> CODEC = new class_9139<>() {
        @Override
        public RawPluginPayload decode(class_9129 buf) {
            // The payload has no length prefix: the whole remaining buffer is the body, so
            // decoding consumes everything readable.
            int remaining = buf.readableBytes();
            byte[] bytes = new byte[remaining];
            buf.method_52979(bytes);
            return new RawPluginPayload(bytes);
        }

        @Override
        public void encode(class_9129 buf, RawPluginPayload value) {
            buf.method_52983(value.data());
        }
    };

    /**
     * Each call returns a new reader positioned at byte 0, so repeated calls don't share a read
     * position.
     */
    public ByteArrayDataInput asDataInput() {
        return ByteStreams.newDataInput(data);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
