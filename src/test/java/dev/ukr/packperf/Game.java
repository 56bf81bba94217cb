/*
 * Boots the client into a fresh directory under target/game, optionally writing the mod's config
 * and any other files first, then joins a world and keeps the instance in mc. The helpers drive
 * frames through runTick, read files relative to the game directory, and capture stderr so that
 * tests can assert on log lines.
 */
package dev.ukr.packperf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Starts the stand-in client the way its main does, in target/game/NAME. Surefire gives each test
 * class its own JVM, so each class starts once.
 */
final class Game {
    static Minecraft mc;
    static Path dir;
    /** What was logged to stderr while the game started. */
    static String bootLog;

    private Game() {}

    /** Starts with an optional config file (and other files, as path and text pairs) written first, then joins a world. */
    static Minecraft boot(String name, String config, String... files) throws Exception {
        dir = Path.of("target/game", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Paths are deleted in reverse order so children go before their directories,
                // since File.delete leaves a directory that is not empty; each run then starts
                // from no files.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir.resolve("config"));
        if (config != null) Files.writeString(dir.resolve("config/packperf-client.toml"), config);
        // files must hold an even number of strings, alternating path and text; an odd count makes
        // files[i + 1] throw.
        for (int i = 0; i < files.length; i += 2) Files.writeString(dir.resolve(files[i]), files[i + 1]);
        bootLog = captureErr(() -> mc = Main.start(dir));
        Main.joinWorld(mc);
        return mc;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) mc.runTick(true);
    }

    static String read(String relative) throws IOException {
        Path p = dir.resolve(relative);
        return Files.exists(p) ? Files.readString(p) : "";
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step and returns what it wrote to stderr, where slf4j-simple logs. */
    static synchronized String captureErr(Step step) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            step.run();
        } finally {
            System.setErr(old);
        }
        old.print(out);
        return out.toString();
    }
}
