package com.talnero.securityclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talnero.securityclient.menu.ClientMenuManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.util.Identifier;

class ClientMenuManagerTest {
    private static final Identifier SECURITY = Identifier.of("ssavs", "security");

    @Test
    void serverTextureIsUsedByNameAndForgedOrReplayedFramesAreDropped(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("pic.json"), "{\"id\":\"pic\",\"images\":[{\"id\":\"logo\",\"x\":10,\"y\":20,\"texture\":\"logo\"}]}");
        try (Session s = new Session(1920, 1080, 2, dir)) {
            s.run("texture logo " + Session.image(dir, "a.png", "png", 8, 6));
            byte[] first = s.launcher.lastFrame;
            s.run("open pic");
            assertTrue(s.render().contains("texture securityclient:menu_img_pic_0_logo 10 20 8x6"));

            s.run("texture logo " + Session.image(dir, "b.png", "png", 3, 3));
            byte[] second = ClientMenuManager.getTextureData("logo");
            ClientPlayNetworking.receive(SECURITY, first);
            s.run("tick");
            assertSame(second, ClientMenuManager.getTextureData("logo"));

            // The frame waits for the client thread; one bit of its HMAC, after op, name and nonce, flipped on the way.
            s.launcher.server.texture("other", Session.image(dir, "c.png", "png", 2, 2));
            s.launcher.lastFrame[(2 + "TextureData".length()) + (2 + "other".length()) + 16] ^= 1;
            s.run("tick");
            assertNull(ClientMenuManager.getTextureData("other"));
        }
    }

    @Test
    void remoteTexturesAreDownloadedOnceCachedAndKeptAsPng(@TempDir Path dir) throws Exception {
        byte[] png = Files.readAllBytes(Session.image(dir, "a.png", "png", 5, 4));
        byte[] jpg = Files.readAllBytes(Session.image(dir, "b.jpg", "jpg", 7, 3));
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger pngRequests = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = switch (exchange.getRequestURI().getPath()) {
                case "/a.png" -> png;
                case "/b.jpg" -> jpg;
                default -> null;
            };
            if (body == png) {
                pngRequests.incrementAndGet();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            CompletableFuture<byte[]> a = ClientMenuManager.fetchRemoteTexture(base + "/a.png");
            assertSame(a, ClientMenuManager.fetchRemoteTexture(base + "/a.png"));
            release.countDown();
            assertArrayEquals(png, a.get());
            assertArrayEquals(png, ClientMenuManager.getTextureData(base + "/a.png"));
            assertArrayEquals(png, ClientMenuManager.fetchRemoteTexture(base + "/a.png").get());
            assertEquals(1, pngRequests.get());

            ClientMenuManager.registerRemoteTexture(base + "/b.jpg", "jpg");
            ClientMenuManager.registerRemoteTexture(base + "/b.jpg", null);
            byte[] kept = ClientMenuManager.fetchRemoteTexture(base + "/b.jpg").get();
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(kept, 4));
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(kept));
            assertEquals("7x3", decoded.getWidth() + "x" + decoded.getHeight());

            assertThrows(ExecutionException.class, () -> ClientMenuManager.fetchRemoteTexture(base + "/missing.png").get());
            assertNull(ClientMenuManager.getTextureData(base + "/missing.png"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void menuWithRemoteTexturesOpensAfterThePreload(@TempDir Path dir) throws Exception {
        byte[] png = Files.readAllBytes(Session.image(dir, "a.png", "png", 9, 9));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.png";
        Files.writeString(dir.resolve("remote.json"), "{\"id\":\"remote\",\"images\":[{\"id\":\"pic\",\"texture\":\"" + url + "\"}]}");
        try (Session s = new Session(1920, 1080, 2, dir)) {
            s.run("open remote");
            for (int i = 0; i < 200 && s.launcher.client.currentScreen == null; i++) {
                s.run("wait 10");
            }
            assertTrue(s.render().contains("texture securityclient:menu_img_remote_0_pic 0 0 9x9"));
        } finally {
            http.stop(0);
        }
    }
}
