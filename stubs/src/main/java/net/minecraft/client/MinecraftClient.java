// Stand-in for the game client (Minecraft is not served by any registry): a window, the shown
// screen, a texture manager and a task queue for the client thread, run at each tick before the
// end-of-tick events.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.font.TextRenderer;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.network.ClientPlayNetworkHandler;
import net.minecraft.client.sound.SoundManager;
import net.minecraft.client.texture.TextureManager;
import net.minecraft.client.util.Window;
import net.minecraft.client.world.ClientWorld;

public class MinecraftClient {
    private static MinecraftClient instance;

    public Screen currentScreen;
    public ClientWorld world;
    public final TextRenderer textRenderer = new TextRenderer();
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPlayNetworkHandler networkHandler;

    /** Host side: boots the client with a window of the given pixel size and GUI scale. */
    public MinecraftClient(int width, int height, int guiScale) {
        this.window = new Window(width, height, guiScale);
        instance = this;
    }

    public static MinecraftClient getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPlayNetworkHandler getNetworkHandler() {
        return networkHandler;
    }

    /** Host side: the connection while joined, null otherwise. */
    public void setNetworkHandler(ClientPlayNetworkHandler networkHandler) {
        this.networkHandler = networkHandler;
        this.world = networkHandler == null ? null : new ClientWorld();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: whether work is queued for the next tick. */
    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }

    public void setScreen(Screen screen) {
        Screen old = currentScreen;
        currentScreen = screen;
        if (old != null) {
            old.removed();
        }
        if (screen != null) {
            screen.init(this, window.getScaledWidth(), window.getScaledHeight());
        }
    }

    /** Host side: one client tick, running the queued tasks, then the end-of-tick events. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
