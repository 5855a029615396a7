package com.talnero.securityclient;

import com.google.common.io.ByteArrayDataInput;
import com.talnero.securityclient.media.MediaPayload;
import com.talnero.securityclient.media.MediaPlayer;
import com.talnero.securityclient.media.MediaStreamClient;
import com.talnero.securityclient.menu.ClientMenuManager;
import com.talnero.securityclient.net.RawPluginPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.option.KeyBinding;

/**
 * Client entrypoint: registers both plugin channels, the open-menu key and the tick, connection
 * and HUD hooks.
 */
public final class SecurityClientMod implements ClientModInitializer {
    /**
     * Set while a menu with block_controls is shown; every end of client tick then releases all
     * held keys.
     */
    private static boolean movementFrozen = false;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playC2S().register(RawPluginPayload.ID, RawPluginPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RawPluginPayload.ID, RawPluginPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MediaPayload.ID, MediaPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MediaPayload.ID, MediaPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(RawPluginPayload.ID, (payload, context) -> {
            ByteArrayDataInput in = payload.asDataInput();
            switch (in.readUTF()) {
                case "Handshake" -> ClientMenuManager.handleHandshake(in);
                case "MenuOpen" -> ClientMenuManager.handleMenuOpen(in);
                case "MenuUpdate" -> ClientMenuManager.handleMenuUpdate(in);
                case "TextureData" -> ClientMenuManager.handleTextureData(in);
                default -> { }
            }
        });
        ClientMenuManager.init();
        MediaStreamClient.getInstance().register();

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientMenuManager.initiateHandshake());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientMenuManager.resetSession();
            MediaStreamClient.getInstance().cleanup();
            MediaPlayer.getInstance().stop();
        });
        HudRenderCallback.EVENT.register((context, tickCounter) -> MediaPlayer.getInstance().render(tickCounter.getTickDelta(true)));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (movementFrozen) {
                KeyBinding.unpressAll();
            }
        });
    }

    public static void freezeMovement() {
        movementFrozen = true;
    }

    public static void unfreeze() {
        movementFrozen = false;
    }
}
