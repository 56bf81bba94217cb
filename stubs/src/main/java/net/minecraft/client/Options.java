/* Stand-in for Minecraft's Options: hideGui and the frame-rate limit, read from options.txt ("maxFps:60") as the game reads it. */
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Options {
    public boolean hideGui;
    /** 260 and above means unlimited. */
    public int framerateLimit = 120;

    public Options(Path gameDir) {
        Path file = gameDir.resolve("options.txt");
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    // Any integer is kept here; the game's maxFps option only takes 10 to 260.
                    if (line.startsWith("maxFps:")) framerateLimit = Integer.parseInt(line.substring(7).trim());
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // the game keeps its defaults for an unreadable options file
        }
    }
}
