/*
 * Stand-in for the game's start (Minecraft and Fabric Loader cannot be had here): boots the
 * stand-in client, loads every mod through its fabric.mod.json as the loader does, joins the
 * stand-in server peer in the same process, and then reads one command a line, ticking the client
 * after each. Player input: key, type, click, render, tick, wait. Server console: open, update,
 * texture, media, disconnect.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.MinecraftClient;
import net.minecraft.client.gui.DrawContext;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.network.ClientPlayNetworkHandler;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.util.InputUtil;
import net.minecraft.client.util.Window;
import net.minecraft.util.Identifier;

public final class Launcher {
    private static final int KEY_LEFT_SHIFT = 340;
    private static final Map<String, Integer> KEYS = Map.ofEntries(
        Map.entry("SPACE", 32), Map.entry("ESCAPE", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258),
        Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263),
        Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("HOME", 268), Map.entry("END", 269),
        Map.entry("KP_ENTER", 335), Map.entry("LEFT_SHIFT", KEY_LEFT_SHIFT));

    public final MinecraftClient client;
    public final ServerPeer server;
    /** The last frame the server sent to the client, for replaying it. */
    public byte[] lastFrame;
    private final Consumer<String> out;
    private double mouseX;
    private double mouseY;

    /** Boots a fresh client with the given window, loads the mods and joins the server peer. */
    public Launcher(int width, int height, int guiScale, Path menus, Consumer<String> out) throws Exception {
        this.out = out;
        Event.clearAll();
        PayloadTypeRegistry.clearAll();
        ClientPlayNetworking.clearReceivers();
        KeyBinding.all().clear();
        this.client = new MinecraftClient(width, height, guiScale);
        loadMods();
        this.server = new ServerPeer(menus, out, (channel, bytes) -> {
            lastFrame = bytes;
            ClientPlayNetworking.receive(Identifier.of(channel), bytes);
        });
        join();
    }

    /** Fabric Loader's part: every fabric.mod.json on the classpath, client entrypoints in order. */
    private static void loadMods() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            // Only client entrypoints run, and each must be a plain class name; Fabric Loader also
            // runs main entrypoints before client ones and accepts object entries that give an
            // adapter and a value.
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                ClientModInitializer initializer = (ClientModInitializer) Class.forName(entry.getAsString(), true, loader).getDeclaredConstructor().newInstance();
                initializer.onInitializeClient();
            }
        }
    }

    public void join() {
        ClientPlayNetworkHandler handler = new ClientPlayNetworkHandler();
        ClientPlayNetworking.setConnection((channel, bytes) -> server.receive(channel.toString(), bytes));
        client.setNetworkHandler(handler);
        // The packet sender argument is null here, whereas Fabric API passes a PacketSender for
        // the connection to join listeners.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);
        client.tick();
    }

    public void disconnect() {
        ClientPlayNetworkHandler handler = client.getNetworkHandler();
        ClientPlayNetworking.setConnection(null);
        server.disconnect();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.setNetworkHandler(null);
        client.setScreen(null);
    }

    /** Runs one command line, then ticks the client until nothing is queued (at most 20 ticks). */
    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        Screen screen = client.currentScreen;
        switch (words[0]) {
            case "key" -> {
                int code = keyCode(words[1]);
                if (screen != null) {
                    screen.keyPressed(code, 0, 0);
                } else {
                    KeyBinding.onKeyPressed(InputUtil.Type.KEYSYM.createFromCode(code));
                    KeyBinding.onKeyReleased(InputUtil.Type.KEYSYM.createFromCode(code));
                }
            }
            case "type" -> {
                if (screen != null) {
                    line.trim().substring(4).trim().chars().forEach(c -> screen.charTyped((char) c, 0));
                }
            }
            case "click" -> click(words);
            case "render" -> render();
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 1; i--) client.tick();
            }
            case "wait" -> waitMs(Long.parseLong(words[1]));
            case "open" -> server.open(words[1]);
            case "update" -> server.update(words[1], line.trim().split("\\s+", 3)[2]);
            case "texture" -> server.texture(words[1], Path.of(words[2]));
            case "media" -> server.media(Path.of(words[1]), words[2], words.length > 3 ? Integer.parseInt(words[3]) : 16384, words.length > 4 ? Long.parseLong(words[4]) : 0L);
            case "disconnect" -> disconnect();
            default -> out.accept("[Launcher] Unknown command: " + words[0]);
        }
        client.tick();
        for (int i = 0; i < 20 && client.hasPendingTasks(); i++) {
            client.tick();
        }
    }

    private static int keyCode(String name) {
        String upper = name.toUpperCase();
        if (KEYS.containsKey(upper)) {
            return KEYS.get(upper);
        }
        if (upper.length() == 1) {
            return upper.charAt(0);
        }
        return Integer.parseInt(name);
    }

    /** click x y [left|right|middle] [shift] [hold ms], in window pixels mapped to GUI units. */
    private void click(String[] words) throws InterruptedException {
        Window window = client.getWindow();
        mouseX = Double.parseDouble(words[1]) * window.getScaledWidth() / window.getWidth();
        mouseY = Double.parseDouble(words[2]) * window.getScaledHeight() / window.getHeight();
        int button = 0;
        boolean shift = false;
        long hold = 0;
        for (int i = 3; i < words.length; i++) {
            switch (words[i]) {
                case "right" -> button = 1;
                case "middle" -> button = 2;
                case "shift" -> shift = true;
                case "hold" -> hold = Long.parseLong(words[++i]);
                default -> button = 0;
            }
        }
        InputUtil.setKeyHeld(KEY_LEFT_SHIFT, shift);
        try {
            Screen screen = client.currentScreen;
            if (screen == null) {
                return;
            }
            screen.mouseMoved(mouseX, mouseY);
            screen.mouseClicked(mouseX, mouseY, button);
            waitMs(hold);
            if (client.currentScreen == screen) {
                screen.mouseReleased(mouseX, mouseY, button);
            }
        } finally {
            InputUtil.setKeyHeld(KEY_LEFT_SHIFT, false);
        }
    }

    /** One frame: the HUD, then the screen, each draw call printed. */
    private void render() {
        RenderSystem.trace = out;
        try {
            DrawContext context = new DrawContext();
            // The HUD gets a tick delta fixed at 1, where the game passes the fraction of the
            // current tick that has elapsed at each frame.
            HudRenderCallback.EVENT.invoker().onHudRender(context, ignoreFreeze -> 1f);
            if (client.currentScreen != null) {
                client.currentScreen.render(context, (int) mouseX, (int) mouseY, 1f);
            }
        } finally {
            RenderSystem.trace = null;
        }
    }

    /** Keeps ticking for the given time, for downloads and held presses. */
    private void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            client.tick();
            Thread.sleep(5);
        }
    }

    public static void main(String[] args) throws Exception {
        int width = 1920;
        int height = 1080;
        int scale = 2;
        Path menus = Path.of("stubs/server/menus");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                case "--scale" -> scale = Integer.parseInt(args[i + 1]);
                case "--menus" -> menus = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Launcher launcher = new Launcher(width, height, scale, menus, System.out::println);
        System.out.println("[Launcher] Joined the stand-in server; window " + width + "x" + height + " at GUI scale " + scale);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("[Launcher] > " + line.trim());
            try {
                launcher.command(line);
            } catch (Exception e) {
                System.out.println("[Launcher] " + line.trim() + " failed: " + e);
            }
        }
    }
}
