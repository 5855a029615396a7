// Stand-in for the game's packet buffer (Minecraft is not served by any registry): bytes written
// at the end and read from the front.
package net.minecraft.network;

import java.util.Arrays;

public class RegistryByteBuf {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public RegistryByteBuf() {
        this(new byte[0]);
    }

    public RegistryByteBuf(byte[] contents) {
        this.bytes = contents.clone();
        this.writerIndex = contents.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public RegistryByteBuf readBytes(byte[] dst) {
        if (dst.length > readableBytes()) {
            throw new IndexOutOfBoundsException("readBytes(" + dst.length + ") past " + readableBytes() + " readable bytes");
        }
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    public RegistryByteBuf writeBytes(byte[] src) {
        if (writerIndex + src.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + src.length));
        }
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    /** Host side: the written bytes. */
    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, writerIndex);
    }
}
