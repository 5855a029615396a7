package com.talnero.securityclient;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.Launcher;

/**
 * The mod as the launcher joins it: stand-in client, mod loaded from fabric.mod.json, stand-in
 * server peer. Collects the server's printed lines and the draw calls of render.
 */
final class Session implements AutoCloseable {
    static final Path SAMPLE_MENUS = Path.of("../stubs/server/menus");

    final List<String> lines = new ArrayList<>();
    final Launcher launcher;

    Session() throws Exception {
        this(1920, 1080, 2, SAMPLE_MENUS);
    }

    Session(int width, int height, int scale, Path menus) throws Exception {
        launcher = new Launcher(width, height, scale, menus, lines::add);
    }

    /** Runs the commands; returns the lines they printed. */
    List<String> run(String... commands) throws Exception {
        int from = lines.size();
        for (String command : commands) {
            launcher.command(command);
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** The server's lines among those printed by the commands, without the "[Server] " prefix. */
    List<String> server(String... commands) throws Exception {
        return run(commands).stream().filter(l -> l.startsWith("[Server] "))
            .map(l -> l.substring(9)).collect(Collectors.toList());
    }

    /** Something done outside the commands, such as a raw server frame, then a tick. */
    interface Action {
        void run() throws Exception;
    }

    List<String> server(Action action) throws Exception {
        int from = lines.size();
        action.run();
        launcher.command("tick");
        return lines.subList(from, lines.size()).stream().filter(l -> l.startsWith("[Server] "))
            .map(l -> l.substring(9)).filter(l -> !l.startsWith("raw ")).collect(Collectors.toList());
    }

    List<String> render() throws Exception {
        return run("render").stream().filter(l -> l.startsWith("[draw] ")).map(l -> l.substring(7)).collect(Collectors.toList());
    }

    /** Writes a width x height image with varied pixels in the given format. */
    static Path image(Path dir, String name, String format, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x * 7919 + y * 104729);
            }
        }
        Path file = dir.resolve(name);
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    @Override
    public void close() {
        launcher.disconnect();
    }
}
