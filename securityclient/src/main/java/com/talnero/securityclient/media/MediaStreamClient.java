/*
 * Reassembles media that the server sends in numbered chunks and passes the finished bytes to the
 * media player. One global receiver reads each packet's operation name and queues the matching
 * handler on the client thread. A start packet stores a StreamState under its stream id and asks
 * for chunk 0. Each chunk that passes its checks is stored, and its arrival triggers a request for
 * the lowest missing index. A complete packet removes the state, joins the chunks in index order
 * and starts playback. The transfer is pulled by the client, one request for each chunk it
 * receives.
 */
package com.talnero.securityclient.media;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side network handler for receiving chunked media streams
 * Handles reassembly of media chunks and integration with MediaPlayer
 */
public class MediaStreamClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("SSaVS-MediaStreamClient");

    private static final String OP_MEDIA_START = "MEDIA_START";
    private static final String OP_MEDIA_CHUNK = "MEDIA_CHUNK";
    private static final String OP_MEDIA_COMPLETE = "MEDIA_COMPLETE";
    private static final String OP_CHUNK_REQUEST = "CHUNK_REQUEST";

    private static MediaStreamClient instance;

    /**
     * Keyed by stream id. A second MEDIA_START with the same id replaces the earlier state and
     * drops any chunks already stored for it.
     */
    private final Map<String, StreamState> activeStreams = new HashMap<>();
    private final MediaPlayer mediaPlayer;

    private MediaStreamClient() {
        this.mediaPlayer = MediaPlayer.getInstance();
    }

    public static MediaStreamClient getInstance() {
        if (instance == null) {
            instance = new MediaStreamClient();
        }
        return instance;
    }

    /**
     * Registers network handler for media packets
     */
    public void register() {
        ClientPlayNetworking.registerGlobalReceiver(MediaPayload.ID, (payload, context) -> {
            // The payload bytes are taken here and parsing is queued with execute, so the handlers
            // and activeStreams are reached from the client thread.
            byte[] data = payload.data();
            context.client().execute(() -> {
                try {
                    ByteArrayDataInput in = ByteStreams.newDataInput(data);
                    // Every packet starts with a UTF operation name. Names other than the three
                    // handled, CHUNK_REQUEST included since this client only sends it, are logged
                    // at debug and dropped.
                    String op = in.readUTF();

                    switch (op) {
                        case OP_MEDIA_START:
                            handleMediaStart(in);
                            break;
                        case OP_MEDIA_CHUNK:
                            handleMediaChunk(in);
                            break;
                        case OP_MEDIA_COMPLETE:
                            handleMediaComplete(in);
                            break;
                        default:
                            LOGGER.debug("Ignoring unknown media operation: {}", op);
                            break;
                    }
                } catch (Exception e) {
                    // Catches failures in reading the operation name, such as an empty packet.
                    // Each handler also catches its own exceptions, so one bad packet does not
                    // stop the packets that follow.
                    LOGGER.error("Error processing media packet", e);
                }
            });
        });

        LOGGER.info("Media stream client registered");
    }

    /**
     * Handles MEDIA_START packet
     * Format: OP_MEDIA_START, streamId, mediaId, type, width, height, duration, totalSize, totalChunks,
     *         displayOptions(mode, fullscreen, loop, volume, skippable)
     */
    private void handleMediaStart(ByteArrayDataInput in) {
        try {
            String streamId = in.readUTF();
            String mediaId = in.readUTF();

            // Validate enum ordinals before using them
            int typeOrdinal = in.readByte();
            if (typeOrdinal < 0 || typeOrdinal >= MediaContent.MediaType.values().length) {
                throw new IllegalArgumentException("Invalid media type ordinal: " + typeOrdinal);
            }
            MediaContent.MediaType type = MediaContent.MediaType.values()[typeOrdinal];

            int width = in.readInt();
            int height = in.readInt();
            long durationMs = in.readLong();
            long totalSize = in.readLong();
            int totalChunks = in.readInt();
            // totalSize must fit in an int because assembleData casts it for the buffer capacity.
            // For example, 3,000,000,000 would cast to -1,294,967,296, and ByteArrayOutputStream
            // rejects a negative size.
            if (totalSize < 0 || totalSize > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid media size: " + totalSize);
            }
            // Zero chunks is accepted. Such a stream counts as complete at once, because
            // isComplete tests 0 >= 0, yet chunk 0 is still requested below.
            if (totalChunks < 0) {
                throw new IllegalArgumentException("Invalid chunk count: " + totalChunks);
            }

            // Validate display mode ordinal before using it
            int modeOrdinal = in.readByte();
            if (modeOrdinal < 0 || modeOrdinal >= MediaContent.DisplayOptions.DisplayMode.values().length) {
                throw new IllegalArgumentException("Invalid display mode ordinal: " + modeOrdinal);
            }
            MediaContent.DisplayOptions.DisplayMode mode = MediaContent.DisplayOptions.DisplayMode.values()[modeOrdinal];

            boolean fullscreen = in.readBoolean();
            boolean loop = in.readBoolean();
            float volume = in.readFloat();
            boolean skippable = in.readBoolean();

            LOGGER.info("Received media start: streamId={}, mediaId={}, type={}, size={}, chunks={}",
                        streamId, mediaId, type, totalSize, totalChunks);

            // Create stream state
            StreamState state = new StreamState(streamId, mediaId, type, totalChunks, totalSize);
            // The packet carries none of the string fields, so they are left empty. The media
            // width and height also set the display size, placed at 0,0.
            state.metadata = new MediaContent.MediaMetadata("", "", durationMs, width, height, "");
            state.displayOptions = new MediaContent.DisplayOptions(mode, 0, 0, width, height, fullscreen, loop, volume, skippable, true);

            activeStreams.put(streamId, state);

            // Request first chunk
            requestChunk(streamId, 0);

        } catch (Exception e) {
            LOGGER.error("Error handling media start", e);
        }
    }

    /**
     * Handles MEDIA_CHUNK packet
     * Format: OP_MEDIA_CHUNK, streamId, chunkIndex, totalChunks, chunkData(length, bytes), checksum
     */
    private void handleMediaChunk(ByteArrayDataInput in) {
        try {
            String streamId = in.readUTF();
            int chunkIndex = in.readInt();
            // This count comes from the chunk packet and is used only for logging and the
            // next-request test. The bounds checks below use the count from MEDIA_START.
            int totalChunks = in.readInt();

            int chunkLength = in.readInt();

            StreamState state = activeStreams.get(streamId);
            if (state == null) {
                LOGGER.warn("Received chunk for unknown stream: {}", streamId);
                return;
            }

            if (chunkIndex < 0 || chunkIndex >= state.totalChunks) {
                LOGGER.error("Invalid chunk index {} for stream {} ({} chunks)", chunkIndex, streamId, state.totalChunks);
                return;
            }
            // The length may not be negative or larger than the whole media. A chunk whose index
            // is not yet stored may also not exceed the bytes still expected: with totalSize 1000
            // and 800 bytes received, a new chunk may hold at most 200. A repeated index only has
            // to fit totalSize, because receiveChunk discards it.
            if (chunkLength < 0 || chunkLength > state.totalSize
                    || (!state.chunks.containsKey(chunkIndex) && chunkLength > state.totalSize - state.bytesReceived)) {
                LOGGER.error("Invalid chunk length {} for chunk {} of stream {}", chunkLength, chunkIndex, streamId);
                return;
            }

            // The buffer is allocated only after the length checks, so its size never exceeds
            // totalSize.
            byte[] chunkData = new byte[chunkLength];
            in.readFully(chunkData);

            // The checksum is compared exactly against calculateChecksum's lowercase hex output.
            String checksum = in.readUTF();

            // Validate checksum
            String calculatedChecksum = calculateChecksum(chunkData);
            if (!checksum.equals(calculatedChecksum)) {
                LOGGER.error("Checksum mismatch for chunk {}: expected={}, got={}", chunkIndex, checksum, calculatedChecksum);
                return;
            }

            // Store chunk
            state.receiveChunk(chunkIndex, chunkData);

            LOGGER.debug("Received chunk {}/{} for stream {}", chunkIndex + 1, totalChunks, streamId);

            // Request next chunk if not complete
            if (state.chunksReceived < totalChunks) {
                int nextChunk = state.getNextMissingChunk();
                if (nextChunk >= 0) {
                    requestChunk(streamId, nextChunk);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Error handling media chunk", e);
        }
    }

    /**
     * Handles MEDIA_COMPLETE packet
     * Format: OP_MEDIA_COMPLETE, streamId
     */
    private void handleMediaComplete(ByteArrayDataInput in) {
        try {
            String streamId = in.readUTF();

            // The state is removed before the checks. An incomplete stream is therefore discarded,
            // not kept for more chunks.
            StreamState state = activeStreams.remove(streamId);
            if (state == null) {
                LOGGER.warn("Received complete for unknown stream: {}", streamId);
                return;
            }

            // receiveChunk ignores duplicates and every index was bounds-checked on arrival.
            // Reaching totalChunks therefore means each index from 0 to totalChunks - 1 is
            // present.
            if (!state.isComplete()) {
                LOGGER.error("Stream marked complete but chunks missing: {}/{}",
                             state.chunksReceived, state.totalChunks);
                return;
            }

            LOGGER.info("Media stream complete: {} ({} bytes)", streamId, state.totalSize);

            // Assemble complete media data
            byte[] mediaData = state.assembleData();

            // Create MediaContent
            MediaContent content = new MediaContent(
                state.mediaId,
                state.type,
                mediaData,
                state.metadata,
                state.displayOptions
            );

            // Play media
            mediaPlayer.play(content).exceptionally(ex -> {
                LOGGER.error("Failed to play media", ex);
                return null;
            });

        } catch (Exception e) {
            LOGGER.error("Error handling media complete", e);
        }
    }

    /**
     * Requests a specific chunk from the server
     */
    private void requestChunk(String streamId, int chunkIndex) {
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            // The request is written as the operation name, the stream id and the chunk index, and
            // is sent as a MediaPayload, the same type as incoming packets.
            out.writeUTF(OP_CHUNK_REQUEST);
            out.writeUTF(streamId);
            out.writeInt(chunkIndex);

            ClientPlayNetworking.send(new MediaPayload(out.toByteArray()));

            LOGGER.debug("Requested chunk {} for stream {}", chunkIndex, streamId);
        } catch (Exception e) {
            LOGGER.error("Error requesting chunk", e);
        }
    }

    /**
     * Calculates SHA-256 checksum for data integrity verification
     */
    private String calculateChecksum(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        // Each hash byte becomes two hex digits. toHexString gives "a" for 0x0a, which is padded
        // to "0a", so the 32-byte digest yields 64 characters.
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff maps the signed byte to 0 to 255. Without it, a negative byte
            // would sign-extend to "ffffff..".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Clears all active streams
     */
    public void cleanup() {
        // Partial streams are dropped, and chunks arriving afterward are logged as belonging to an
        // unknown stream.
        activeStreams.clear();
        LOGGER.info("Media stream client cleaned up");
    }

    /**
     * Internal class to track stream state
     */
    private static class StreamState {
        final String streamId;
        final String mediaId;
        final MediaContent.MediaType type;
        final int totalChunks;
        final long totalSize;
        /**
         * Maps each chunk index to its bytes, holding only the first copy received for each index.
         */
        final Map<Integer, byte[]> chunks;
        int chunksReceived;
        /**
         * Counts the bytes of first copies only. handleMediaChunk uses it to limit the length of
         * new chunks.
         */
        long bytesReceived;
        MediaContent.MediaMetadata metadata;
        MediaContent.DisplayOptions displayOptions;

        StreamState(String streamId, String mediaId, MediaContent.MediaType type, int totalChunks, long totalSize) {
            this.streamId = streamId;
            this.mediaId = mediaId;
            this.type = type;
            this.totalChunks = totalChunks;
            this.totalSize = totalSize;
            this.chunks = new HashMap<>();
            this.chunksReceived = 0;
        }

        void receiveChunk(int index, byte[] data) {
            // A duplicate index keeps the data stored first and leaves both counters unchanged.
            if (!chunks.containsKey(index)) {
                chunks.put(index, data);
                chunksReceived++;
                bytesReceived += data.length;
            }
        }

        int getNextMissingChunk() {
            for (int i = 0; i < totalChunks; i++) {
                if (!chunks.containsKey(i)) {
                    return i;
                }
            }
            return -1;
        }

        boolean isComplete() {
            // chunksReceived counts distinct stored indices, so this compares distinct chunks
            // against the count announced at start.
            return chunksReceived >= totalChunks;
        }

        byte[] assembleData() throws IOException {
            // The length checks keep the stored chunks' total at or below totalSize, so this
            // initial capacity holds the whole result without the buffer growing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) totalSize);
            // Chunks are written strictly in index order, whatever order they arrived in.
            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk == null) {
                    throw new IOException("Missing chunk: " + i);
                }
                baos.write(chunk);
            }
            return baos.toByteArray();
        }
    }
}
