/*
 * Stand-in for the server-side plugin. That plugin is a game server's part, not this product, and
 * cannot be had here. This peer speaks the mod's protocol on ssavs:security and ssavs:media, written
 * only from what the mod's code reads and writes (ClientMenuManager, MediaStreamClient): a real key
 * exchange, AES-GCM with random IVs, gzip, HMAC-SHA256 and SHA-256 chunk checksums. It serves menus
 * from <id>.json files in a folder and prints every message it receives.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ServerPeer {
    public static final String SECURITY = "ssavs:security";
    public static final String MEDIA = "ssavs:media";

    /** MediaContent.MediaType, in ordinal order. */
    private static final String[] MEDIA_TYPES = {"IMAGE", "GIF", "VIDEO"};

    private final Path menus;
    private final Consumer<String> out;
    private final BiConsumer<String, byte[]> toClient;
    private final SecureRandom random = new SecureRandom();

    // All state below is guarded by "this"; no lock is held while a frame is sent.
    private SecretKey sessionKey;
    private byte[] lastClientNonce;
    private byte[] lastServerNonce;
    private final Map<String, Stream> streams = new HashMap<>();
    private int nextStream = 1;

    private static final class Stream {
        final String id;
        final byte[] data;
        final int chunkBytes;
        final int totalChunks;
        final BitSet sent = new BitSet();
        boolean completed;

        Stream(String id, byte[] data, int chunkBytes, int totalChunks) {
            this.id = id;
            this.data = data;
            this.chunkBytes = chunkBytes;
            this.totalChunks = totalChunks;
        }
    }

    /** menus: folder of <id>.json files; out: receives every printed line; toClient: (channel, bytes) sends a frame to the client. */
    public ServerPeer(Path menus, Consumer<String> out, BiConsumer<String, byte[]> toClient) {
        this.menus = menus.toAbsolutePath().normalize();
        this.out = out;
        this.toClient = toClient;
    }

    // ---------------------------------------------------------------- client -> server

    /** A frame the client sent on a channel. */
    public void receive(String channel, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (SECURITY.equals(channel)) {
                receiveSecurity(in);
            } else if (MEDIA.equals(channel)) {
                receiveMedia(in);
            } else {
                log("Frame on unknown channel " + channel + " (" + data.length + " bytes)");
            }
        } catch (IOException e) {
            log("Malformed frame on " + channel + ": " + e);
        } catch (Exception e) {
            log("Failed to handle frame on " + channel + ": " + e);
        }
    }

    private void receiveSecurity(DataInputStream in) throws Exception {
        String op = in.readUTF();
        switch (op) {
            case "Handshake" -> {
                byte[] clientNonce = new byte[16];
                in.readFully(clientNonce);
                log("Handshake");
                byte[] serverNonce;
                synchronized (this) {
                    // The client re-sends the same nonce while its handshake is pending; answering
                    // it with the same server nonce keeps both sides on one key.
                    if (lastClientNonce != null && Arrays.equals(lastClientNonce, clientNonce)) {
                        serverNonce = lastServerNonce;
                    } else {
                        serverNonce = new byte[16];
                        random.nextBytes(serverNonce);
                    }
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    sha.update(clientNonce);
                    sha.update(serverNonce);
                    sessionKey = new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES");
                    lastClientNonce = clientNonce;
                    lastServerNonce = serverNonce;
                }
                send(SECURITY, "Handshake", o -> o.write(serverNonce));
            }
            case "MenuRequest" -> {
                String id = in.readUTF();
                if (key() == null) {
                    log("MenuRequest " + line(id) + " (no session key, not answered)");
                    return;
                }
                log("MenuRequest " + line(id));
                sendMenuOpen(id);
            }
            case "MenuClick" -> {
                String menu = in.readUTF();
                int page = in.readInt();
                String action = in.readUTF();
                String type = in.readUTF();
                String state = in.readUTF();
                log("MenuClick menu=" + line(menu) + " page=" + page + " action=" + line(action)
                        + " type=" + line(type) + " state=" + line(state));
            }
            case "MenuChange" -> {
                String menu = in.readUTF();
                int page = in.readInt();
                String field = in.readUTF();
                String state = in.readUTF();
                log("MenuChange menu=" + line(menu) + " page=" + page + " field=" + line(field)
                        + " state=" + line(state));
            }
            case "MenuClose" -> log("MenuClose menu=" + line(in.readUTF()));
            default -> log("Unknown op on " + SECURITY + ": " + line(op));
        }
    }

    private void receiveMedia(DataInputStream in) throws Exception {
        String op = in.readUTF();
        if (!"CHUNK_REQUEST".equals(op)) {
            log("Unknown op on " + MEDIA + ": " + line(op));
            return;
        }
        String streamId = in.readUTF();
        int index = in.readInt();
        log("CHUNK_REQUEST " + line(streamId) + " " + index);
        Stream s;
        boolean complete = false;
        synchronized (this) {
            s = streams.get(streamId);
            if (s == null || index < 0 || index >= s.totalChunks) {
                s = null;
            } else {
                s.sent.set(index);
                if (!s.completed && s.sent.cardinality() == s.totalChunks) {
                    s.completed = true;
                    complete = true;
                }
            }
        }
        if (s == null) {
            log("CHUNK_REQUEST " + line(streamId) + " " + index + ": no such stream or chunk, not answered");
            return;
        }
        int from = index * s.chunkBytes;
        byte[] chunk = Arrays.copyOfRange(s.data, from, Math.min(s.data.length, from + s.chunkBytes));
        String checksum = sha256Hex(chunk);
        Stream stream = s;
        send(MEDIA, "MEDIA_CHUNK", o -> {
            o.writeUTF(stream.id);
            o.writeInt(index);
            o.writeInt(stream.totalChunks);
            o.writeInt(chunk.length);
            o.write(chunk);
            o.writeUTF(checksum);
        });
        if (complete) {
            sendMediaComplete(s.id);
        }
    }

    // ---------------------------------------------------------------- console sends

    /** MenuOpen of <menus>/<menuId>.json; missing file or no key yet -> printed line, nothing sent. */
    public void open(String menuId) {
        if (key() == null) {
            log("open " + line(menuId) + ": no session key yet, nothing sent");
            return;
        }
        sendMenuOpen(menuId);
    }

    /** MenuUpdate: menu id, then length and 12-byte IV + AES-GCM(gzip(json)). */
    public void update(String menuId, String json) {
        byte[] enc = seal(json.getBytes(StandardCharsets.UTF_8));
        if (enc == null) {
            log("update " + line(menuId) + ": no session key yet, nothing sent");
            return;
        }
        try {
            log("MenuUpdate " + line(menuId) + " (" + enc.length + " bytes)");
            send(SECURITY, "MenuUpdate", o -> {
                o.writeUTF(menuId);
                o.writeInt(enc.length);
                o.write(enc);
            });
        } catch (IOException e) {
            log("update " + line(menuId) + " failed: " + e);
        }
    }

    /** TextureData: name, 16-byte nonce, HMAC-SHA256(nonce + name + ciphertext), length, 12-byte IV + AES-GCM(file bytes). */
    public void texture(String name, Path file) {
        SecretKey key = key();
        if (key == null) {
            log("texture " + line(name) + ": no session key yet, nothing sent");
            return;
        }
        byte[] plain;
        try {
            plain = Files.readAllBytes(file);
        } catch (IOException e) {
            log("texture " + line(name) + ": cannot read " + file + ": " + e);
            return;
        }
        try {
            byte[] enc = encrypt(key, plain);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            mac.update(nonce);
            mac.update(name.getBytes(StandardCharsets.UTF_8));
            mac.update(enc);
            byte[] tag = mac.doFinal();
            log("TextureData " + line(name) + " (" + plain.length + " bytes from " + file.getFileName() + ")");
            send(SECURITY, "TextureData", o -> {
                o.writeUTF(name);
                o.write(nonce);
                o.write(tag);
                o.writeInt(enc.length);
                o.write(enc);
            });
        } catch (Exception e) {
            log("texture " + line(name) + " failed: " + e);
        }
    }

    /** Starts a media stream: MEDIA_START, then MEDIA_CHUNK for each CHUNK_REQUEST, then MEDIA_COMPLETE. */
    public void media(Path file, String type, int chunkBytes, long durationMs) {
        int ordinal = Arrays.asList(MEDIA_TYPES).indexOf(type == null ? "" : type.toUpperCase(Locale.ROOT));
        if (ordinal < 0) {
            log("media: unknown type " + line(String.valueOf(type)) + " (IMAGE, GIF or VIDEO), nothing sent");
            return;
        }
        if (chunkBytes <= 0) {
            log("media: chunk size must be positive, got " + chunkBytes + ", nothing sent");
            return;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException e) {
            log("media: cannot read " + file + ": " + e + ", nothing sent");
            return;
        }
        int width = 0;
        int height = 0;
        try {
            var img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                width = img.getWidth();
                height = img.getHeight();
            }
        } catch (Exception ignored) {
            // not an image: 0x0
        }
        int totalChunks = (int) ((data.length + (long) chunkBytes - 1) / chunkBytes);
        String mediaId = String.valueOf(file.getFileName());
        Stream s;
        synchronized (this) {
            s = new Stream("stream-" + nextStream++, data, chunkBytes, totalChunks);
            s.completed = totalChunks == 0;
            streams.put(s.id, s);
        }
        try {
            log("MEDIA_START " + s.id + " " + line(mediaId) + " " + MEDIA_TYPES[ordinal] + " " + width + "x" + height
                    + " " + data.length + " bytes in " + totalChunks + " chunks");
            int w = width;
            int h = height;
            send(MEDIA, "MEDIA_START", o -> {
                o.writeUTF(s.id);
                o.writeUTF(mediaId);
                o.writeByte(ordinal);
                o.writeInt(w);
                o.writeInt(h);
                o.writeLong(durationMs);
                o.writeLong(data.length);
                o.writeInt(totalChunks);
                o.writeByte(0);          // display mode OVERLAY
                o.writeBoolean(false);   // fullscreen
                o.writeBoolean(false);   // loop
                o.writeFloat(1f);        // volume
                o.writeBoolean(true);    // skippable
            });
            if (totalChunks == 0) {
                sendMediaComplete(s.id);
            }
        } catch (IOException e) {
            log("media " + line(mediaId) + " failed: " + e);
        }
    }

    /** Forgets the session key and streams. */
    public void disconnect() {
        synchronized (this) {
            sessionKey = null;
            lastClientNonce = null;
            lastServerNonce = null;
            streams.clear();
        }
        log("disconnect: session key and streams forgotten");
    }

    /** Sends raw bytes on a channel as the server would (for tests of malformed frames). */
    public void sendRaw(String channel, byte[] data) {
        log("raw " + line(channel) + " (" + data.length + " bytes)");
        send(channel, data);
    }

    /** Encrypts as MenuOpen/MenuUpdate do: 12-byte random IV + AES-GCM(gzip(data)) with the session key; null without a key. */
    public byte[] seal(byte[] plain) {
        SecretKey key = key();
        if (key == null) return null;
        try {
            return encrypt(key, gzip(plain));
        } catch (Exception e) {
            log("seal failed: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private void sendMenuOpen(String menuId) {
        Path file = menus.resolve(menuId + ".json");
        if (!Files.isRegularFile(file)) {
            log("MenuOpen " + line(menuId) + ": no menu file " + line(menuId) + ".json, nothing sent");
            return;
        }
        byte[] json;
        try {
            json = Files.readAllBytes(file);
        } catch (IOException e) {
            log("MenuOpen " + line(menuId) + ": cannot read " + file + ": " + e);
            return;
        }
        byte[] enc = seal(json);
        if (enc == null) {
            log("MenuOpen " + line(menuId) + ": no session key, nothing sent");
            return;
        }
        try {
            log("MenuOpen " + line(menuId) + " (" + json.length + " bytes of JSON)");
            send(SECURITY, "MenuOpen", o -> {
                o.writeInt(enc.length);
                o.write(enc);
            });
        } catch (IOException e) {
            log("MenuOpen " + line(menuId) + " failed: " + e);
        }
    }

    private void sendMediaComplete(String streamId) throws IOException {
        log("MEDIA_COMPLETE " + streamId);
        send(MEDIA, "MEDIA_COMPLETE", o -> o.writeUTF(streamId));
    }

    private synchronized SecretKey key() {
        return sessionKey;
    }

    private void send(String channel, byte[] data) {
        toClient.accept(channel, data);
    }

    /** The fields of a frame after its op. */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** Sends one frame: the op, then the body. */
    private void send(String channel, String op, Body body) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        o.writeUTF(op);
        body.write(o);
        send(channel, bos.toByteArray());
    }

    private byte[] encrypt(SecretKey key, byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plain);
        byte[] enc = Arrays.copyOf(iv, 12 + ct.length);
        System.arraycopy(ct, 0, enc, 12, ct.length);
        return enc;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private static String sha256Hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Keeps a received value on one printed line. */
    private static String line(String s) {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    private void log(String msg) {
        out.accept("[Server] " + msg);
    }
}
