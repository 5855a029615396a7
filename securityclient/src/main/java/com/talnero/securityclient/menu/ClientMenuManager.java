/*
 * Runs the client side of a plugin-channel menu protocol. A nonce handshake derives an AES session
 * key, and server messages carrying encrypted, gzipped menu JSON or HMAC-checked textures are
 * decrypted and handed to MenuScreen or cached. Outgoing messages are a UTF command name followed
 * by fields, sent as RawPluginPayload. All state is static and shared: sessionKey gates decryption
 * and menu requests, pendingNonce marks a handshake in flight, and requests made before the key
 * exists wait in pendingMenuRequests until handleHandshake replays them. Server textures and HTTP
 * downloads share one cache, keyed by id or url.
 */
package com.talnero.securityclient.menu;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.talnero.securityclient.net.RawPluginPayload;
import com.talnero.ssavs.menu.ClickType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.util.InputUtil;

import org.lwjgl.glfw.GLFW;

public final class ClientMenuManager {
    private static KeyBinding openMenuKey;
    /**
     * Null until handleHandshake derives it; initiateHandshake and resetSession set it back to
     * null.
     */
    private static SecretKey sessionKey;
    /**
     * The client's 16-byte half of the handshake. It is kept across resends so a reply to any
     * earlier send still matches, and it is cleared once the key is derived.
     */
    private static byte[] pendingNonce;
    private static final SecureRandom random = new SecureRandom();
    // Remote downloads store into it from another thread.
    private static final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private static final Map<String, String> remoteExtensions = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, touched only while holding the class lock, both in fetchRemoteTexture and
     * in its completion callback.
     */
    private static final Map<String, CompletableFuture<byte[]>> remoteDownloads = new HashMap<>();
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Hex strings of texture nonces accepted this session; a repeated nonce is dropped before its
     * MAC is checked.
     */
    private static final Set<String> seenNonces = new HashSet<>();
    private static final List<String> pendingMenuRequests = new ArrayList<>();

    private ClientMenuManager() {}

    public static void init() {
        openMenuKey = KeyBindingHelper.registerKeyBinding(new KeyBinding(
                "key.securityclient.openmenu",
                InputUtil.Type.KEYSYM,
                GLFW.GLFW_KEY_M,
                "key.categories.misc"));

        // The loop drains wasPressed, so several presses within one tick each send a request for
        // "main".
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openMenuKey.wasPressed()) {
                requestMenu("main");
            }
        });
    }

    public static void initiateHandshake() {
        // Clearing the key first makes requestMenu queue requests until a new key is derived.
        sessionKey = null;
        try {
            // Reusing an existing nonce means repeated calls, such as one per queued requestMenu,
            // all send the same bytes, so whichever server reply arrives derives the same key.
            if (pendingNonce == null) {
                pendingNonce = new byte[16];
                random.nextBytes(pendingNonce);
                log("Generated handshake nonce");
            } else {
                log("Re-sending handshake with pending nonce");
            }
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("Handshake");
            out.write(pendingNonce);
            ClientPlayNetworking.send(new RawPluginPayload(out.toByteArray()));
            log("Sent Handshake");
        } catch (Exception e) {
            log("Failed to send Handshake: " + e.getMessage());
        }
    }

    /**
     * remoteExtensions and remoteDownloads are left as they are.
     */
    public static void resetSession() {
        sessionKey = null;
        pendingNonce = null;
        pendingMenuRequests.clear();
        textures.clear();
        seenNonces.clear();
    }

    public static void handleMenuOpen(ByteArrayDataInput in) {
        try {
            // Layout: an int length, then that many bytes, which are a 12-byte IV and AES-GCM
            // ciphertext whose plaintext is gzip-compressed UTF-8 JSON.
            int len = in.readInt();
            byte[] enc = readBytes(in, len);
            byte[] dec = decrypt(enc);
            // Null means there is no key or the blob is too short, and the message is dropped
            // without a log. A failed GCM tag check throws instead and is logged below.
            if (dec == null) return;
            String json = new String(decompress(dec), StandardCharsets.UTF_8);
            MenuScreen.open(json);
        } catch (Exception e) {
            log("Failed to handle MenuOpen: " + e.getMessage());
        }
    }

    public static void handleMenuUpdate(ByteArrayDataInput in) {
        String id = safeReadUTF(in);
        if (id == null) return;
        try {
            int len = in.readInt();
            byte[] enc = readBytes(in, len);
            byte[] dec = decrypt(enc);
            if (dec == null) return;
            String json = new String(decompress(dec), StandardCharsets.UTF_8);
            MinecraftClient mc = MinecraftClient.getInstance();
            // An update is applied only when the open screen is a MenuScreen showing the same id;
            // otherwise it is discarded.
            if (mc.currentScreen instanceof MenuScreen ms && ms.getMenuId().equals(id)) {
                ms.applyUpdate(json);
            }
        } catch (Exception e) {
            log("Failed to handle MenuUpdate: " + e.getMessage());
        }
    }

    public static void handleTextureData(ByteArrayDataInput in) {
        String id = safeReadUTF(in);
        if (id == null || sessionKey == null) return;
        try {
            // Layout after the UTF id: a 16-byte nonce, a 32-byte HMAC, an int length and the
            // encrypted blob.
            byte[] nonce = new byte[16];
            in.readFully(nonce);
            byte[] macBytes = new byte[32];
            in.readFully(macBytes);
            int len = in.readInt();
            byte[] enc = readBytes(in, len);
            String nonceKey = HexFormat.of().formatHex(nonce);
            // The nonce is recorded before the MAC check, so a message with a bad MAC still uses
            // up its nonce.
            if (!seenNonces.add(nonceKey)) {
                log("Duplicate texture nonce, dropping");
                return;
            }
            // HMAC-SHA256 keyed with the raw AES key bytes over nonce, id as UTF-8 and the
            // encrypted blob, in that order; isEqual compares the tags in constant time.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sessionKey.getEncoded(), "HmacSHA256"));
            mac.update(nonce);
            mac.update(id.getBytes(StandardCharsets.UTF_8));
            mac.update(enc);
            byte[] expect = mac.doFinal();
            if (!MessageDigest.isEqual(expect, macBytes)) {
                log("Texture HMAC mismatch");
                return;
            }
            // Unlike menu JSON, texture bytes are stored as decrypted, without gunzipping.
            byte[] data = decrypt(enc);
            if (data != null) {
                textures.put(id, data);
            }
        } catch (Exception e) {
            log("Failed to handle TextureData: " + e.getMessage());
        }
    }

    /**
     * Returns null until the texture arrives. Server ids and remote urls share this map.
     */
    public static byte[] getTextureData(String id) {
        return textures.get(id);
    }

    /**
     * Records the image format of a remote texture; a null extension keeps the one registered.
     */
    public static void registerRemoteTexture(String url, String extension) {
        if (extension != null) {
            remoteExtensions.put(url, extension);
        }
    }

    /**
     * Downloads a remote texture once and caches it under its url. Callers asking while the
     * download runs share it; a failed download completes exceptionally and caches nothing.
     */
    public static synchronized CompletableFuture<byte[]> fetchRemoteTexture(String url) {
        // The cache is checked first, so after one successful download later calls complete at
        // once.
        byte[] cached = textures.get(url);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        CompletableFuture<byte[]> running = remoteDownloads.get(url);
        if (running == null) {
            // supplyAsync runs the blocking download on the common pool, off the calling thread.
            running = CompletableFuture.supplyAsync(() -> downloadTexture(url));
            remoteDownloads.put(url, running);
            // Removing the entry on success or failure lets a later call start a fresh download
            // after an error. If the future has already finished, the callback runs here, and the
            // reentrant class lock lets it proceed.
            running.whenComplete((bytes, error) -> {
                synchronized (ClientMenuManager.class) {
                    remoteDownloads.remove(url);
                }
            });
        }
        return running;
    }

    /**
     * NativeImage reads PNG only, so an image registered with another extension is decoded and
     * kept as PNG.
     */
    private static byte[] downloadTexture(String url) {
        try {
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status outside 200–299 is turned into an exception, so an error page is never
            // cached as an image.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw new IOException("HTTP " + response.statusCode());
            }
            byte[] bytes = response.body();
            // The extension is read when the download runs, so registerRemoteTexture must come
            // first for a conversion to happen.
            String ext = remoteExtensions.get(url);
            if (ext != null && !ext.equalsIgnoreCase("png")) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO.read returns null when no installed reader recognises the bytes.
                if (image == null) {
                    throw new IOException("Undecodable " + ext + " image");
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "PNG", png);
                bytes = png.toByteArray();
            }
            // Caching before returning is what lets fetchRemoteTexture answer later calls from
            // textures.
            textures.put(url, bytes);
            log("Downloaded remote texture " + url + " (" + bytes.length + " bytes)");
            return bytes;
        } catch (Exception e) {
            log("Failed to download remote texture " + url + ": " + e.getMessage());
            // Wrapping in CompletionException makes the future complete exceptionally with e as
            // the cause.
            throw new CompletionException(e);
        }
    }

    public static void sendMenuClick(String menuId, int pageIndex, String actionId, ClickType type, JsonObject state) {
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("MenuClick");
            out.writeUTF(menuId);
            out.writeInt(pageIndex);
            out.writeUTF(actionId);
            // The enum constant's name is sent, for example "SHIFT_LEFT". A null state is sent as
            // an empty string.
            out.writeUTF(type.name());
            out.writeUTF(state == null ? "" : state.toString());
            ClientPlayNetworking.send(new RawPluginPayload(out.toByteArray()));
            log("Sent MenuClick for " + menuId + " page=" + pageIndex + " action=" + actionId + " type=" + type);
        } catch (Exception e) {
            log("Failed to send MenuClick: " + e.getMessage());
        }
    }

    public static void sendMenuChange(String menuId, int pageIndex, String fieldId, JsonObject state) {
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("MenuChange");
            out.writeUTF(menuId);
            out.writeInt(pageIndex);
            out.writeUTF(fieldId);
            // Same layout as MenuClick without the click type: menu id, page index, field id,
            // state JSON.
            out.writeUTF(state == null ? "" : state.toString());
            ClientPlayNetworking.send(new RawPluginPayload(out.toByteArray()));
            log("Sent MenuChange for " + menuId + " page=" + pageIndex + " field=" + fieldId);
        } catch (Exception e) {
            log("Failed to send MenuChange: " + e.getMessage());
        }
    }

    public static void sendMenuClose(String menuId) {
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("MenuClose");
            out.writeUTF(menuId);
            ClientPlayNetworking.send(new RawPluginPayload(out.toByteArray()));
            log("Sent MenuClose for " + menuId);
        } catch (Exception e) {
            log("Failed to send MenuClose: " + e.getMessage());
        }
    }

    public static void requestMenu(String menuId) {
        // Each call without a key re-sends the handshake with the same nonce and appends the id,
        // so an id requested twice is queued and later sent twice.
        if (sessionKey == null) {
            // queue the request until the handshake completes.
            initiateHandshake();
            pendingMenuRequests.add(menuId);
            log("Queued MenuRequest for " + menuId + " pending handshake");
            return;
        }
        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("MenuRequest");
            out.writeUTF(menuId);
            ClientPlayNetworking.send(new RawPluginPayload(out.toByteArray()));
            log("Sent MenuRequest for " + menuId);
        } catch (Exception e) {
            log("Failed to send MenuRequest: " + e.getMessage());
        }
    }

    private static byte[] readBytes(ByteArrayDataInput in, int len) {
        if (len < 0) throw new IllegalArgumentException("Negative length: " + len);
        // The initial buffer is capped at 8192 bytes so a large declared length doesn't allocate
        // up front. For example, len 20000 is read as 8192, 8192, then 3616, and readFully throws
        // if the input runs short.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            in.readFully(buf, 0, n);
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Returns null on short or malformed input, so callers can return early instead of catching.
     */
    private static String safeReadUTF(ByteArrayDataInput in) {
        try {
            return in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public static void handleHandshake(ByteArrayDataInput in) {
        // A reply is ignored unless a handshake is pending, and clearing pendingNonce below makes
        // any second reply ignored too.
        if (pendingNonce == null) return;
        byte[] serverNonce = new byte[16];
        try {
            in.readFully(serverNonce);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(pendingNonce);
            sha.update(serverNonce);
            byte[] digest = sha.digest();
            // The key is the first 16 bytes of SHA-256(client nonce ‖ server nonce), giving
            // AES-128. A reply shorter than 16 bytes throws in readFully, which leaves the key
            // null and the nonce pending.
            sessionKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            pendingNonce = null;
            log("Handshake completed");
            // once the shared key is derived, dispatch any MenuRequests
            // that were postponed during the handshake.
            if (!pendingMenuRequests.isEmpty()) {
                // With sessionKey now set, each call sends the request directly instead of
                // queueing it again.
                for (String id : new ArrayList<>(pendingMenuRequests)) {
                    requestMenu(id);
                }
                pendingMenuRequests.clear();
            }
        } catch (Exception e) {
            log("Failed to process handshake: " + e.getMessage());
        }
    }

    private static byte[] decrypt(byte[] enc) throws Exception {
        // 13 bytes is a 12-byte IV plus at least one byte. With a 128-bit tag, anything shorter
        // than the 16-byte tag after the IV fails in doFinal with an exception.
        if (sessionKey == null || enc.length < 13) return null;
        byte[] iv = Arrays.copyOfRange(enc, 0, 12);
        byte[] cipherText = Arrays.copyOfRange(enc, 12, enc.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, iv));
        return cipher.doFinal(cipherText);
    }

    private static byte[] decompress(byte[] data) throws Exception {
        // The whole decompressed stream is held in memory.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            gis.transferTo(bos);
            return bos.toByteArray();
        }
    }

    private static void log(String msg) {
        System.out.println("[SecurityClient] " + msg);
    }
}
