// Stand-in for Minecraft's client launcher (not the real one): loads the game and the mods through its own class loader, starts a singleplayer game and reads the console.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Main {
    /** The game as the launcher drives it: console lines, ticks, stop. */
    public interface Console {
        /** Runs one console line on the game thread. */
        void line(String line);

        /** One game tick: the server's, then the client's. */
        void tick();

        /** Stops the server (saved data written). */
        void stop();
    }

    /** The [[mixins]] entries of a mods.toml. */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static IMixinTransformer transformer;

    private Main() {}

    /** Starts the game in the run folder with the world named on the command line (default "world"); stdin is the console. */
    public static void main(String[] args) throws Exception {
        Console game = boot(new File("run"), args.length > 0 ? args[0] : "world");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException ignored) {
                // end of input
            }
            lines.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        long waitUntil = 0;
        while (true) {
            String line;
            while (System.nanoTime() >= waitUntil && (line = lines.poll()) != null) {
                line = line.strip();
                if (line.equals("quit")) {
                    game.stop();
                    return;
                }
                if (line.startsWith("wait ")) {
                    waitUntil = System.nanoTime() + (long) (Double.parseDouble(line.substring(5).strip()) * 1e9);
                    break;
                }
                if (!line.isEmpty()) game.line(line);
            }
            game.tick();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
        }
    }

    /**
     * Loads the game's and the mods' classes through a fresh GameLoader and starts the game. The Mixin library is
     * started once per process with the configs of every mods.toml; each GameLoader applies its transformer.
     */
    public static synchronized Console boot(File runDir, String world) throws Exception {
        ClassLoader parent = Main.class.getClassLoader();
        if (transformer == null) {
            HostMixinService.loader = new GameLoader(parent, null);
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (URL toml : Collections.list(parent.getResources("META-INF/mods.toml"))) {
                try (InputStream in = toml.openStream()) {
                    Matcher m = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) Mixins.addConfiguration(m.group(1));
                }
            }
            HostMixinService service = (HostMixinService) MixinService.getService();
            service.gotoDefaultPhase();
            transformer = service.transformer();
        }
        GameLoader loader = new GameLoader(parent, transformer);
        HostMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        return (Console) loader.loadClass("net.minecraft.client.host.Host").getConstructor(File.class, String.class)
                .newInstance(runDir, world);
    }

    /** Starts a game for a caller in this process (the tests): lines and ticks run at once, and what the game prints is kept. */
    public static Game start(File runDir, String world) throws Exception {
        Capture capture = Capture.install();
        int from = capture.length();
        Console console = boot(runDir, world);
        return new Game(console, capture, from);
    }

    /** A started game: each call returns what the game printed while it ran. */
    public static final class Game {
        private final Console console;
        private final Capture capture;
        private final int start;

        Game(Console console, Capture capture, int start) {
            this.console = console;
            this.capture = capture;
            this.start = start;
        }

        /** Runs console lines (a "wait S" line runs S seconds of ticks back to back). */
        public String run(String... lines) {
            int from = capture.length();
            for (String line : lines) {
                if (line.startsWith("wait ")) {
                    tick((int) Math.round(Double.parseDouble(line.substring(5).strip()) * 20));
                } else {
                    console.line(line);
                }
            }
            return capture.since(from);
        }

        /** Runs ticks back to back. */
        public String ticks(int count) {
            int from = capture.length();
            tick(count);
            return capture.since(from);
        }

        private void tick(int count) {
            for (int i = 0; i < count; i++) console.tick();
        }

        /** Everything printed since this game started. */
        public String output() { return capture.since(start); }

        /** Stops the game, as the quit line does. */
        public String quit() {
            int from = capture.length();
            console.stop();
            return capture.since(from);
        }
    }

    /** Keeps a copy of all that is printed on System.out. */
    private static final class Capture extends OutputStream {
        private static Capture installed;
        private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
        private final PrintStream original;

        private Capture(PrintStream original) {
            this.original = original;
        }

        static synchronized Capture install() {
            if (installed == null) {
                installed = new Capture(System.out);
                System.setOut(new PrintStream(installed, true, StandardCharsets.UTF_8));
            }
            return installed;
        }

        @Override
        public synchronized void write(int b) {
            kept.write(b);
            original.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            kept.write(b, off, len);
            original.write(b, off, len);
        }

        synchronized int length() { return kept.size(); }

        synchronized String since(int from) {
            byte[] all = kept.toByteArray();
            return new String(all, from, all.length - from, StandardCharsets.UTF_8);
        }
    }
}
