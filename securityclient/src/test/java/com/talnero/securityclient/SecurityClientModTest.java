/*
 * Boots the mod in a Session per test and checks the channels and key registered at start, the
 * menu key before a key exchange and after a rejoin, and a menu that releases held keys until it
 * is closed. Closing each Session disconnects the launcher.
 */
package com.talnero.securityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnero.securityclient.menu.ClientMenuManager;
import com.talnero.securityclient.menu.MenuScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.util.InputUtil;
import net.minecraft.util.Identifier;

class SecurityClientModTest {
    @Test
    void startRegistersBothChannelsAndTheMenuKey() throws Exception {
        try (Session s = new Session()) {
            assertTrue(ClientPlayNetworking.hasReceiver(Identifier.of("ssavs", "security")));
            assertTrue(ClientPlayNetworking.hasReceiver(Identifier.of("ssavs", "media")));
            KeyBinding key = KeyBinding.all().stream()
                .filter(k -> k.getTranslationKey().equals("key.securityclient.openmenu")).findFirst().orElseThrow();
            // The default open-menu binding is key code 77, the M key that the other tests press.
            assertEquals(InputUtil.Type.KEYSYM.createFromCode(77), key.getBoundKey());
            // At start the server has seen only a handshake; substring(9) drops the "[Server] "
            // prefix.
            assertEquals(List.of("Handshake"), s.lines.stream().map(l -> l.substring(9)).toList());
        }
    }

    @Test
    void menuKeyBeforeTheKeyExchangeQueuesTheRequest() throws Exception {
        try (Session s = new Session()) {
            // With the menu session reset, the key press comes before any key exchange, yet the
            // request still follows the handshake and a menu screen opens.
            ClientMenuManager.resetSession();
            assertEquals(List.of("Handshake", "MenuRequest main"), s.server("key M").subList(0, 2));
            assertInstanceOf(MenuScreen.class, s.launcher.client.currentScreen);
        }
    }

    @Test
    void leavingTheServerClearsTheSessionAndRejoiningExchangesANewKey(@TempDir Path dir) throws Exception {
        try (Session s = new Session()) {
            s.run("texture logo " + Session.image(dir, "logo.png", "png", 4, 4));
            assertTrue(ClientMenuManager.getTextureData("logo") != null);
            s.run("disconnect");
            assertNull(ClientMenuManager.getTextureData("logo"));
            // While disconnected, the key press reaches no server.
            assertEquals(List.of(), s.server("key M"));
            // Only lines printed after rejoining are compared.
            int from = s.lines.size();
            s.launcher.join();
            // One tick after joining yields a new handshake and then the menu request, although no
            // key was pressed since the rejoin.
            s.run("tick");
            assertEquals(List.of("[Server] Handshake", "[Server] MenuRequest main"), s.lines.subList(from, from + 2));
            assertInstanceOf(MenuScreen.class, s.launcher.client.currentScreen);
        }
    }

    @Test
    void blockedMenuReleasesHeldKeysEachTickUntilItCloses(@TempDir Path menus) throws Exception {
        // The menu folder holds only this file, and its block_controls flag is set.
        Files.writeString(menus.resolve("locked.json"), "{\"id\":\"locked\",\"block_controls\":true,\"texts\":[{\"text\":\"Wait\"}]}");
        try (Session s = new Session(1920, 1080, 2, menus)) {
            KeyBinding forward = new KeyBinding("key.forward", InputUtil.Type.KEYSYM, 87, "key.categories.movement");
            s.run("open locked");
            forward.setPressed(true);
            s.run("tick");
            // A tick with the blocking menu open unpresses the held forward key.
            assertFalse(forward.isPressed());
            assertEquals(List.of("MenuClose menu=locked"), s.server("key ESCAPE"));
            forward.setPressed(true);
            s.run("tick");
            // Once Escape has closed the menu, a held key survives the tick.
            assertTrue(forward.isPressed());
        }
    }
}
