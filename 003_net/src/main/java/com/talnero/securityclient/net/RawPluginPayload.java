/*
 * Wraps an opaque byte array as a payload tied to the "ssavs"/"security" identifier, with a static
 * ID and a byte codec that do no parsing of the contents.
 */
package com.talnero.securityclient.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RawPluginPayload(byte[] data) implements class_8710 {

    public static final class_8710.class_9154<RawPluginPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("ssavs", "security"));

    // Carries the payload as raw bytes: reads whatever is left in the buffer, writes the array unframed
    public static final class_9139<class_9129, RawPluginPayload> CODEC =
            new class_9139<>() {
                @Override
                public RawPluginPayload decode(class_9129 buf) {
                    // Decode takes every remaining readable byte, so the payload must end its
                    // buffer; 12 readable bytes give a 12-byte array, and none give an empty one.
                    int i = buf.readableBytes();
                    byte[] bytes = new byte[i];
                    buf.method_52979(bytes);
                    return new RawPluginPayload(bytes);
                }

                @Override
                public void encode(class_9129 buf, RawPluginPayload value) {
                    // No length prefix is written, so decode can only recover the array by
                    // consuming the rest of the buffer.
                    buf.method_52983(value.data());
                }
            };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        // Returns the shared static ID, so every instance reports the same identifier.
        return ID;
    }
}
